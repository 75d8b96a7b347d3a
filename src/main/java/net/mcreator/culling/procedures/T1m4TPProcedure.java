/*
 * Looks up the entity named by the T1M4 world variable and, when allowed, moves the caller to it.
 * Rules are applied in order: the caller must not be the target, the caller must not be InCombat,
 * and the target must be out of combat and in SURVIVAL. Failures in the first two produce a
 * message, and a target in combat also produces one. A target merely outside SURVIVAL produces
 * nothing. After a move, the caller gets TEAM_TELEPORT with 400 through m_41524_ and then m_6915_.
 * It returns false on every path.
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

public class T1m4TPProcedure {
	public static boolean execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return false;
		Entity T1M4 = null;
		{
			// Copies the list before iterating. Because the loop does not stop at the first hit,
			// two entities sharing the name leave the later one in T1M4.
			for (Entity entityiterator : new ArrayList<>(world.m_6907_())) {
				if (entityiterator.m_5446_().getString().equals((CullingModVariables.WorldVariables.get(world).T1M4))) {
					T1M4 = entityiterator;
				}
			}
		}
		// Also covers a null world variable, since equals(null) never matches.
		if (T1M4 == null)
			return false;
		if (T1M4 == entity) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("thats you bro"), (false));
		} else if ((entity.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat) {
			if (entity instanceof Player _player)
				_player.m_6915_();
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("You're in Combat!"), (true));
		} else if (!(((CullingModVariables.PlayerVariables) T1M4.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat)
				&& (new Object() {
					// A ServerPlayer is judged by f_8941_; otherwise only a Player on a level
					// where m_5776_ is true is judged, via its m_104949_ entry, which must be
					// non-null.
					public boolean checkGamemode(Entity _ent) {
						if (_ent instanceof ServerPlayer _serverPlayer) {
							return _serverPlayer.f_8941_.m_9290_() == GameType.SURVIVAL;
						} else if (_ent.m_9236_().m_5776_() && _ent instanceof Player _player) {
							return Minecraft.m_91087_().m_91403_().m_104949_(_player.m_36316_().getId()) != null
									&& Minecraft.m_91087_().m_91403_().m_104949_(_player.m_36316_().getId()).m_105325_() == GameType.SURVIVAL;
						}
						return false;
					}
				}.checkGamemode(T1M4))) {
			{
				Entity _ent = entity;
				// Moves the caller to the target's coordinates. The ServerPlayer branch sends the
				// same coordinates through f_8906_ with the caller's current m_146908_ and
				// m_146909_.
				_ent.m_6021_(T1M4.m_20185_(), T1M4.m_20186_(), T1M4.m_20189_());
				if (_ent instanceof ServerPlayer _serverPlayer)
					_serverPlayer.f_8906_.m_9774_(T1M4.m_20185_(), T1M4.m_20186_(), T1M4.m_20189_(), _ent.m_146908_(), _ent.m_146909_());
			}
			if (entity instanceof Player _player)
				_player.m_36335_().m_41524_(CullingModItems.TEAM_TELEPORT.get(), 400);
			if (entity instanceof Player _player)
				_player.m_6915_();
		} else if ((T1M4.getCapability(CullingModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new CullingModVariables.PlayerVariables())).InCombat) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Cannot TP to player thats in combat!"), (true));
		}
		return false;
	}
}
