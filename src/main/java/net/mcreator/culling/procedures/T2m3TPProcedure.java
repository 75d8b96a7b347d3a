/*
 * Resolves the T2M3 world variable to an entity by m_5446_ name and moves the caller to it when
 * the rules allow. The checks run in order: not the caller itself, caller not InCombat, target not
 * InCombat and in SURVIVAL. Messages are sent only where m_5776_ is false. A move is followed by
 * m_41524_ with TEAM_TELEPORT_2 and 400, then m_6915_.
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

/**
 * Teleports the caller to the entity named by the T2M3 world variable. Every path
 * returns false.
 */
public class T2m3TPProcedure {
	public static boolean execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return false;
		Entity T2M3 = null;
		{
			// Iteration over a copy keeps the loop independent of the underlying list. With
			// duplicate names the last one wins, and a null variable never matches.
			for (Entity entityiterator : new ArrayList<>(world.m_6907_())) {
				if (entityiterator.m_5446_().getString().equals((CullingModVariables.WorldVariables.get(world).T2M3))) {
					T2M3 = entityiterator;
				}
			}
		}
		// No match returns silently.
		if (T2M3 == null)
			return false;
		if (T2M3 == entity) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("thats you bro"), (false));
		} else if ((entity.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat) {
			if (entity instanceof Player _player)
				_player.m_6915_();
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("You're in Combat!"), (true));
		} else if (!(((CullingModVariables.PlayerVariables) T2M3.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat)
				&& (new Object() {
					// SURVIVAL is read from f_8941_ for a ServerPlayer, or from a non-null
					// m_104949_ entry for a Player where m_5776_ holds. All other entities give
					// false.
					public boolean checkGamemode(Entity _ent) {
						if (_ent instanceof ServerPlayer _serverPlayer) {
							return _serverPlayer.f_8941_.m_9290_() == GameType.SURVIVAL;
						} else if (_ent.m_9236_().m_5776_() && _ent instanceof Player _player) {
							return Minecraft.m_91087_().m_91403_().m_104949_(_player.m_36316_().getId()) != null
									&& Minecraft.m_91087_().m_91403_().m_104949_(_player.m_36316_().getId()).m_105325_() == GameType.SURVIVAL;
						}
						return false;
					}
				}.checkGamemode(T2M3))) {
			{
				Entity _ent = entity;
				// The ServerPlayer branch repeats the target's coordinates through f_8906_,
				// keeping the caller's m_146908_ and m_146909_.
				_ent.m_6021_(T2M3.m_20185_(), T2M3.m_20186_(), T2M3.m_20189_());
				if (_ent instanceof ServerPlayer _serverPlayer)
					_serverPlayer.f_8906_.m_9774_(T2M3.m_20185_(), T2M3.m_20186_(), T2M3.m_20189_(), _ent.m_146908_(), _ent.m_146909_());
			}
			if (entity instanceof Player _player)
				_player.m_36335_().m_41524_(CullingModItems.TEAM_TELEPORT_2.get(), 400);
			if (entity instanceof Player _player)
				_player.m_6915_();
		} else if ((T2M3.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Cannot TP to player thats in combat!"), (true));
		}
		return false;
	}
}
