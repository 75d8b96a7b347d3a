/*
 * Finds the entity whose m_5446_ text equals the T2M2 world variable and, if permitted, moves the
 * caller there. Permission requires the caller not to be the target, neither side to be flagged
 * InCombat, and the target to pass a SURVIVAL check. A successful move passes TEAM_TELEPORT_2 and
 * 400 to m_41524_ and calls m_6915_. Blocked cases send one of three fixed messages or none at
 * all.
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
 * Teleports the caller to the entity named by the T2M2 world variable. It always returns false.
 */
public class T2m2TPProcedure {
	public static boolean execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return false;
		Entity T2M2 = null;
		{
			// The loop reads WorldVariables.get(world) on each pass and walks a copied list. A
			// later match overwrites an earlier one.
			for (Entity entityiterator : new ArrayList<>(world.m_6907_())) {
				if (entityiterator.m_5446_().getString().equals((CullingModVariables.WorldVariables.get(world).T2M2))) {
					T2M2 = entityiterator;
				}
			}
		}
		// A null T2M2 variable or an absent name stops here with no message.
		if (T2M2 == null)
			return false;
		// Self-target wins over the combat checks below because it is evaluated first.
		if (T2M2 == entity) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("thats you bro"), (false));
		} else if ((entity.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat) {
			if (entity instanceof Player _player)
				_player.m_6915_();
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("You're in Combat!"), (true));
		} else if (!(((CullingModVariables.PlayerVariables) T2M2.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat)
				&& (new Object() {
					// Any non-Player target returns false, as does a client-side Player whose
					// m_104949_ lookup is null. Either case falls through to the final branch.
					public boolean checkGamemode(Entity _ent) {
						if (_ent instanceof ServerPlayer _serverPlayer) {
							return _serverPlayer.f_8941_.m_9290_() == GameType.SURVIVAL;
						} else if (_ent.m_9236_().m_5776_() && _ent instanceof Player _player) {
							return Minecraft.m_91087_().m_91403_().m_104949_(_player.m_36316_().getId()) != null
									&& Minecraft.m_91087_().m_91403_().m_104949_(_player.m_36316_().getId()).m_105325_() == GameType.SURVIVAL;
						}
						return false;
					}
				}.checkGamemode(T2M2))) {
			{
				Entity _ent = entity;
				// Only the position is taken from the target; the ServerPlayer path passes the
				// caller's own m_146908_ and m_146909_.
				_ent.m_6021_(T2M2.m_20185_(), T2M2.m_20186_(), T2M2.m_20189_());
				if (_ent instanceof ServerPlayer _serverPlayer)
					_serverPlayer.f_8906_.m_9774_(T2M2.m_20185_(), T2M2.m_20186_(), T2M2.m_20189_(), _ent.m_146908_(), _ent.m_146909_());
			}
			if (entity instanceof Player _player)
				_player.m_36335_().m_41524_(CullingModItems.TEAM_TELEPORT_2.get(), 400);
			if (entity instanceof Player _player)
				_player.m_6915_();
		} else if ((T2M2.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Cannot TP to player thats in combat!"), (true));
		}
		return false;
	}
}
