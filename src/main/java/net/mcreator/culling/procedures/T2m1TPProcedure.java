/*
 * Matches entities by their m_5446_ string against the Team2Member1 world variable, keeping the
 * last match, and gates a move on who the caller is, combat flags on both sides, and the target's
 * game mode. Messages go out only when m_5776_ is false on the caller's level. An eligible move
 * first passes TEAM_TELEPORT_2 and 400 to m_41524_, then repositions the caller, then calls
 * m_6915_. Missing capabilities are replaced by a fresh PlayerVariables, so its default InCombat
 * decides.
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
 * Teleports the caller to the entity named by Team2Member1. It always returns false.
 */
public class T2m1TPProcedure {
	public static boolean execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return false;
		Entity Team2Member1 = null;
		{
			// Iterates a copy of the list. There is no early exit, so duplicate names resolve to
			// the last entity listed.
			for (Entity entityiterator : new ArrayList<>(world.m_6907_())) {
				if (entityiterator.m_5446_().getString().equals((CullingModVariables.WorldVariables.get(world).Team2Member1))) {
					Team2Member1 = entityiterator;
				}
			}
		}
		// Reached when nothing matched, including when Team2Member1 is null; no message is sent.
		if (Team2Member1 == null)
			return false;
		// Self-target is tested before any combat flag, so a caller in combat targeting itself
		// sees only this message.
		if (Team2Member1 == entity) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("thats you bro"), (false));
		} else if ((entity.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat) {
			if (entity instanceof Player _player)
				_player.m_6915_();
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("You're in Combat!"), (true));
		} else if (!(((CullingModVariables.PlayerVariables) Team2Member1.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat)
				&& (new Object() {
					// Yields true only for SURVIVAL, read from f_8941_ for a ServerPlayer or from
					// the m_104949_ entry for a client-side Player. It yields false for any other
					// entity.
					public boolean checkGamemode(Entity _ent) {
						if (_ent instanceof ServerPlayer _serverPlayer) {
							return _serverPlayer.f_8941_.m_9290_() == GameType.SURVIVAL;
						} else if (_ent.m_9236_().m_5776_() && _ent instanceof Player _player) {
							return Minecraft.m_91087_().m_91403_().m_104949_(_player.m_36316_().getId()) != null
									&& Minecraft.m_91087_().m_91403_().m_104949_(_player.m_36316_().getId()).m_105325_() == GameType.SURVIVAL;
						}
						return false;
					}
				}.checkGamemode(Team2Member1))) {
			// In this procedure, m_41524_ runs before the move rather than after.
			if (entity instanceof Player _player)
				_player.m_36335_().m_41524_(CullingModItems.TEAM_TELEPORT_2.get(), 400);
			{
				Entity _ent = entity;
				// Target coordinates are applied twice for a ServerPlayer: through m_6021_ and
				// through f_8906_ with the caller's own m_146908_ and m_146909_.
				_ent.m_6021_(Team2Member1.m_20185_(), Team2Member1.m_20186_(), Team2Member1.m_20189_());
				if (_ent instanceof ServerPlayer _serverPlayer)
					_serverPlayer.f_8906_.m_9774_(Team2Member1.m_20185_(), Team2Member1.m_20186_(), Team2Member1.m_20189_(), _ent.m_146908_(), _ent.m_146909_());
			}
			if (entity instanceof Player _player)
				_player.m_6915_();
		} else if ((Team2Member1.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Cannot TP to player thats in combat!"), (true));
		}
		return false;
	}
}
