/*
 * Finds the entity whose m_5446_ text equals the T1M2 world variable and moves the caller to that
 * entity's coordinates. The move happens only if the caller is a different entity, the caller is
 * not flagged InCombat, and the target is out of combat and passes a SURVIVAL game-mode check.
 * After a move, TEAM_TELEPORT and 400 are passed to m_41524_; otherwise a fixed message may be
 * sent. Every path returns false.
 */
package net.mcreator.culling.procedures;

import java.util.ArrayList;

import net.mcreator.culling.init.CullingModItems;
import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelAccessor;

public class T1m2TPProcedure {
	public static boolean execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return false;
		Entity T1M2 = null;
		{
			// Loops over a copy of the list, so changes to the underlying list cannot disturb the
			// loop. There is no break, so with duplicate names the last match wins; a null world
			// variable never matches.
			for (Entity entityiterator : new ArrayList<>(world.m_6907_())) {
				if (entityiterator.m_5446_().getString().equals((CullingModVariables.WorldVariables.get(world).T1M2))) {
					T1M2 = entityiterator;
				}
			}
		}
		// No matching entity ends the call without a message.
		if (T1M2 == null)
			return false;
		// Branches are tried in order: self-target, caller in combat, eligible target, target in
		// combat. A target that is out of combat but fails the game-mode check matches none of
		// them, so nothing happens.
		if (T1M2 == entity) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("thats you bro"), (false));
		} else if ((entity.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat) {
			if (entity instanceof Player _player)
				_player.m_6915_();
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("You're in Combat!"), (true));
		} else if (!(((CullingModVariables.PlayerVariables) T1M2.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat)
				&& (new Object() {
					// True only for a ServerPlayer whose f_8941_ reports SURVIVAL, or, when
					// m_5776_ is true, for a Player whose m_104949_ entry exists and reports
					// SURVIVAL. Any non-player target gives false.
					public boolean checkGamemode(Entity _ent) {
						if (_ent instanceof ServerPlayer _serverPlayer) {
							return _serverPlayer.f_8941_.m_9290_() == GameType.SURVIVAL;
						} else if (_ent.m_9236_().m_5776_() && _ent instanceof Player _player) {
							return Minecraft.m_91087_().m_91403_().m_104949_(_player.m_36316_().getId()) != null
									&& Minecraft.m_91087_().m_91403_().m_104949_(_player.m_36316_().getId()).m_105325_() == GameType.SURVIVAL;
						}
						return false;
					}
				}.checkGamemode(T1M2))) {
			{
				Entity _ent = entity;
				// The target's three m_20185_/m_20186_/m_20189_ values go to m_6021_; a
				// ServerPlayer also gets them through f_8906_ along with its own m_146908_ and
				// m_146909_.
				_ent.m_6021_(T1M2.m_20185_(), T1M2.m_20186_(), T1M2.m_20189_());
				if (_ent instanceof ServerPlayer _serverPlayer)
					_serverPlayer.f_8906_.m_9774_(T1M2.m_20185_(), T1M2.m_20186_(), T1M2.m_20189_(), _ent.m_146908_(), _ent.m_146909_());
			}
			if (entity instanceof Player _player)
				_player.m_36335_().m_41524_(CullingModItems.TEAM_TELEPORT.get(), 400);
		} else if ((T1M2.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Cannot TP to player thats in combat!"), (true));
		}
		return false;
	}
}
