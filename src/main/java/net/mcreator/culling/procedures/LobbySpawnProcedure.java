/*
 * Prepares the lobby before a match. It clears the shared gamestart flag and pastes the
 * culling:lobby structure above the entity. It then moves the entity and runs server commands that
 * set adventure mode, play the intro sound, show a title and gather every player to the nearest
 * one. Finally it queues four chat reminders that only fire while gamestart is still false.
 * StartGameProcedureProcedure sets that flag to true, which silences any reminder that has not yet
 * run.
 */
package net.mcreator.culling.procedures;

import net.mcreator.culling.CullingMod;
import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class LobbySpawnProcedure {

	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// The flag is cleared and synced before the reminders are queued, so that each reminder
		// sees false unless the game is started in the meantime.
		CullingModVariables.WorldVariables.get(world).gamestart = false;
		CullingModVariables.WorldVariables.get(world).syncData(world);
		if (world instanceof ServerLevel _level) {
			// A null template means the structure could not be found. In that case placement is
			// skipped, but the move, commands and reminders below still run.
			StructureTemplate retval = _level.m_215082_().m_230359_(new ResourceLocation("culling", "lobby"));
			if (retval != null) {
				// Both position arguments are the same point, 80 blocks above the entity, with no
				// rotation or mirroring and update flag 3. For example, an entity at y 64 gives an
				// origin at y 144.
				retval.m_230328_(_level, BlockPos.m_274561_(entity.m_20185_(), 80 + entity.m_20186_(), entity.m_20189_()),
						BlockPos.m_274561_(entity.m_20185_(), 80 + entity.m_20186_(), entity.m_20189_()),
						new StructurePlaceSettings().m_74379_(Rotation.NONE).m_74377_(Mirror.NONE).m_74392_(false), _level.f_46441_, 3);
			}
		}
		{
			Entity _ent = entity;
			// The target is offset by +4, +43 and +4 from the entity's current position, so (10,
			// 64, 10) becomes (14, 107, 14).
			_ent.m_6021_(4 + entity.m_20185_(), 43 + entity.m_20186_(), 4 + entity.m_20189_());
			// For a server player, the position is also sent through its connection, along with
			// its current rotation.
			if (_ent instanceof ServerPlayer _serverPlayer)
				_serverPlayer.f_8906_.m_9774_(4 + entity.m_20185_(), 43 + entity.m_20186_(), 4 + entity.m_20189_(), _ent.m_146908_(), _ent.m_146909_());
		}
		{
			Entity _ent = entity;
			// Commands run only on the server side. They use permission level 4 and a source at
			// the entity's current position, which is already the moved position.
			if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
				_ent.m_20194_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _ent.m_9236_() instanceof ServerLevel _la8 ? _la8 : null, 4,
						_ent.m_7755_().getString(), _ent.m_5446_(), _ent.m_9236_().m_7654_(), _ent), ("gamemode adventure @a"));
			}
		}
		{
			Entity _ent = entity;
			if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
				_ent.m_20194_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _ent.m_9236_() instanceof ServerLevel _la9 ? _la9 : null, 4,
						_ent.m_7755_().getString(), _ent.m_5446_(), _ent.m_9236_().m_7654_(), _ent), ("playsound culling:intro record @p ~ ~ ~ 0.5 1"));
			}
		}
		{
			Entity _ent = entity;
			if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
				_ent.m_20194_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _ent.m_9236_() instanceof ServerLevel _la10 ? _la10 : null, 4,
						_ent.m_7755_().getString(), _ent.m_5446_(), _ent.m_9236_().m_7654_(), _ent), ("title @a title {\"text\":\"Choose your team!\",\"color\":\"gold\",\"bold\":true}"));
			}
		}
		{
			Entity _ent = entity;
			if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
				// This runs after the move, so every player is sent to the player nearest the
				// entity's new position.
				_ent.m_20194_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _ent.m_9236_() instanceof ServerLevel _la11 ? _la11 : null, 4,
						_ent.m_7755_().getString(), _ent.m_5446_(), _ent.m_9236_().m_7654_(), _ent), ("tp @a @p"));
			}
		}
		// The gamestart check happens when the queued work runs, not when it is queued. The delays
		// 30, 497, 1210 and 1300 fix the order in which the messages appear.
		CullingMod.queueServerWork(30, () -> {
			if (!CullingModVariables.WorldVariables.get(world).gamestart) {
				Entity _ent = entity;
				if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
					_ent.m_20194_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _ent.m_9236_() instanceof ServerLevel _la13 ? _la13 : null, 4,
							_ent.m_7755_().getString(), _ent.m_5446_(), _ent.m_9236_().m_7654_(), _ent), ("tellraw @a {\"text\":\"Choose your teams, jujutsu sorcerers.\",\"color\":\"white\"}"));
				}
			}
		});
		CullingMod.queueServerWork(497, () -> {
			if (!CullingModVariables.WorldVariables.get(world).gamestart) {
				Entity _ent = entity;
				if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
					_ent.m_20194_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _ent.m_9236_() instanceof ServerLevel _la17 ? _la17 : null, 4,
							_ent.m_7755_().getString(), _ent.m_5446_(), _ent.m_9236_().m_7654_(), _ent), ("tellraw @a {\"text\":\"…Go on now. I have no intention of waiting any longer.\",\"color\":\"white\"}"));
				}
			}
		});
		CullingMod.queueServerWork(1210, () -> {
			if (!CullingModVariables.WorldVariables.get(world).gamestart) {
				Entity _ent = entity;
				if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
					_ent.m_20194_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _ent.m_9236_() instanceof ServerLevel _la20 ? _la20 : null, 4,
							_ent.m_7755_().getString(), _ent.m_5446_(), _ent.m_9236_().m_7654_(), _ent), ("tellraw @a {\"text\":\"Are you going to do this or not? Hurry up and start already.\",\"color\":\"white\"}"));
				}
			}
		});
		// This last reminder tells players which command must be run before the match can begin.
		CullingMod.queueServerWork(1300, () -> {
			if (!CullingModVariables.WorldVariables.get(world).gamestart) {
				Entity _ent = entity;
				if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
					_ent.m_20194_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _ent.m_9236_() instanceof ServerLevel _la21 ? _la21 : null, 4,
							_ent.m_7755_().getString(), _ent.m_5446_(), _ent.m_9236_().m_7654_(), _ent),
							("tellraw @a {\"text\":\"[psss... The server admin has to do /CCcharacterselect for the game to start!]\",\"color\":\"gray\",\"italic\":true}"));
				}
			}
		});
	}
}
