/*
 * Resolves the T1M3 world variable to an entity by comparing each listed entity's m_5446_ string,
 * then decides whether the caller may join it. An unmatched name, or a target that is out of
 * combat but not in SURVIVAL, gives a silent no-op. Self-targeting and combat on either side
 * produce messages instead of a move. A successful move passes TEAM_TELEPORT and 400 to m_41524_
 * and then calls m_6915_. The result is false on every path.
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

public class T1m3TPProcedure {
	public static boolean execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return false;
		Entity T1M3 = null;
		{
			// Iterates a snapshot so the underlying list cannot change mid-loop. Without a break,
			// duplicate names resolve to the last match; a null variable matches nothing because
			// equals(null) is false.
			for (Entity entityiterator : new ArrayList<>(world.m_6907_())) {
				if (entityiterator.m_5446_().getString().equals((CullingModVariables.WorldVariables.get(world).T1M3))) {
					T1M3 = entityiterator;
				}
			}
		}
		if (T1M3 == null)
			return false;
		// Checked first, so a caller who is the target is never moved even when every other
		// condition would pass.
		if (T1M3 == entity) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("thats you bro"), (false));
		} else if ((entity.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat) {
			if (entity instanceof Player _player)
				_player.m_6915_();
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("You're in Combat!"), (true));
		} else if (!(((CullingModVariables.PlayerVariables) T1M3.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat)
				&& (new Object() {
					// Returns false for any entity that is not a Player, and for a client-side
					// Player with no m_104949_ entry. A non-player target is therefore never
					// teleported to.
					public boolean checkGamemode(Entity _ent) {
						if (_ent instanceof ServerPlayer _serverPlayer) {
							return _serverPlayer.f_8941_.m_9290_() == GameType.SURVIVAL;
						} else if (_ent.m_9236_().m_5776_() && _ent instanceof Player _player) {
							return Minecraft.m_91087_().m_91403_().m_104949_(_player.m_36316_().getId()) != null
									&& Minecraft.m_91087_().m_91403_().m_104949_(_player.m_36316_().getId()).m_105325_() == GameType.SURVIVAL;
						}
						return false;
					}
				}.checkGamemode(T1M3))) {
			{
				Entity _ent = entity;
				// Position comes from the target, while the ServerPlayer call keeps the caller's
				// own m_146908_ and m_146909_.
				_ent.m_6021_(T1M3.m_20185_(), T1M3.m_20186_(), T1M3.m_20189_());
				if (_ent instanceof ServerPlayer _serverPlayer)
					_serverPlayer.f_8906_.m_9774_(T1M3.m_20185_(), T1M3.m_20186_(), T1M3.m_20189_(), _ent.m_146908_(), _ent.m_146909_());
			}
			if (entity instanceof Player _player)
				_player.m_36335_().m_41524_(CullingModItems.TEAM_TELEPORT.get(), 400);
			if (entity instanceof Player _player)
				_player.m_6915_();
		} else if ((T1M3.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Cannot TP to player thats in combat!"), (true));
		}
		return false;
	}
}
