/*
 * Teleports the calling player to the player named by the world variable Team4Member1, using the
 * same combat and game-mode gates as the team 3 procedures but putting the cooldown on
 * TEAM_TELEPORT_4. The target is the last player whose name string matches. A caller in combat is
 * refused first. Next, a survival target out of combat is reached, and a target in combat is
 * refused. A caller who is the target gets a chat-style note. The method returns false on every
 * path.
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

public class T4m1TPProcedure {
	public static boolean execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return false;
		Entity Team4Member1 = null;
		// The name comparison is an exact, case-sensitive String.equals against the stored value.
		for (Entity entityiterator : new ArrayList<>(world.m_6907_())) {
			if (entityiterator.m_5446_().getString().equals((CullingModVariables.WorldVariables.get(world).Team4Member1))) {
				Team4Member1 = entityiterator;
			}
		}
		if (Team4Member1 == null)
			return false;
		if (!(Team4Member1 == entity)) {
			// The fallback PlayerVariables is only read for its InCombat flag; it is not attached
			// to the entity.
			if ((entity.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat == true) {
				{
					Entity _ent = entity;
					if (_ent instanceof Player _player)
						_player.m_6915_();
				}
				if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_("You're in Combat!"), (true));
			} else if (!((Team4Member1.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat == true)
					&& (new Object() {
						public boolean checkGamemode(Entity _ent) {
							if (_ent instanceof ServerPlayer _serverPlayer) {
								// A server-side target counts only when its mode is exactly
								// SURVIVAL, so creative, adventure and spectator targets are
								// skipped.
								return _serverPlayer.f_8941_.m_9290_() == GameType.SURVIVAL;
							} else if (_ent.m_9236_().m_5776_() && _ent instanceof Player _player) {
								return Minecraft.m_91087_().m_91403_().m_104949_(_player.m_36316_().getId()) != null
										&& Minecraft.m_91087_().m_91403_().m_104949_(_player.m_36316_().getId()).m_105325_() == GameType.SURVIVAL;
							}
							return false;
						}
					}.checkGamemode(Team4Member1))) {
				{
					Entity _ent = entity;
					_ent.m_6021_(Team4Member1.m_20185_(), Team4Member1.m_20186_(), Team4Member1.m_20189_());
					if (_ent instanceof ServerPlayer _serverPlayer)
						_serverPlayer.f_8906_.m_9774_(Team4Member1.m_20185_(), Team4Member1.m_20186_(), Team4Member1.m_20189_(), _ent.m_146908_(), _ent.m_146909_());
				}
				// The 400 cooldown is put on the team 4 item, so the team 3 cooldowns are
				// untouched.
				if (entity instanceof Player _player)
					_player.m_36335_().m_41524_(CullingModItems.TEAM_TELEPORT_4.get(), 400);
				{
					Entity _ent = entity;
					if (_ent instanceof Player _player)
						_player.m_6915_();
				}
			} else if ((Team4Member1.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat == true) {
				// With the target in combat, the caller gets this message and is not moved.
				if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_("Cannot TP to player thats in combat!"), (true));
			}
		} else {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("thats you bro"), (false));
		}
		// Returned even after a successful teleport.
		return false;
	}
}
