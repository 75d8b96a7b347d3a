/*
 * Answers questions about a player's combat, danger, zone, team, domain and technique state for
 * binding vow logic. Culling's own systems and player variables, and the jujutsucraft player
 * variables, are all reached by class and field name through reflection. Every lookup falls back
 * to false, 0, "" or null when a class, field or capability is missing instead of throwing. Domain
 * and Black Flash window checks just forward to static methods named by string and accept only a
 * real Boolean true.
 */
package net.mcreator.culling;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reads combat, zone, team and technique state, invoking optional Culling
 * systems by name.
 */
public final class BindingVowContext {
	/**
	 * Mob effect id used by isInZone when BlackFlashZoneSystem gives no numeric answer.
	 */
	private static final ResourceLocation ZONE_ID = new ResourceLocation("jujutsucraft", "zone");

	private BindingVowContext() {
	}

	public static boolean isActive(ServerPlayer player) {
		return isInCombat(player) || isInDanger(player);
	}

	public static boolean isInCombat(net.minecraft.world.entity.player.Player player) {
		return readCullingBoolean(player, "InCombat");
	}

	public static boolean isInDanger(net.minecraft.world.entity.player.Player player) {
		// Danger is exclusive with combat: a player with both flags set counts as in combat and
		// not in danger.
		return !isInCombat(player) && readCullingBoolean(player, "InDanger");
	}

	public static boolean isInZone(net.minecraft.world.entity.player.Player player) {
		try {
			Class<?> system = Class.forName("net.mcreator.culling.BlackFlashZoneSystem");
			Object value = system.getMethod("getZoneLevel", net.minecraft.world.entity.player.Player.class)
					.invoke(null, player);
			// A numeric level decides on its own, so a level of 0 returns false without checking
			// the zone effect; only a missing system, an exception or a non-number result falls
			// through.
			if (value instanceof Number number) {
				return number.intValue() > 0;
			}
		} catch (Throwable ignored) {
		}
		var zone = ForgeRegistries.MOB_EFFECTS.getValue(ZONE_ID);
		return zone != null && player.m_21023_(zone);
	}

	/**
	 * Rounds the stored double, so 5.4 gives 5; any failure gives 0, unlike AwakeningMusicSystem's
	 * lookup, which gives Integer.MIN_VALUE.
	 */
	public static int getTechnique(Entity entity) {
		Object variables = getJjcVariables(entity);
		if (variables == null) {
			return 0;
		}
		try {
			return (int) Math.round(variables.getClass().getField("PlayerCurseTechnique").getDouble(variables));
		} catch (Throwable ignored) {
			return 0;
		}
	}

	public static int getSelectedSkill(Entity entity) {
		Object variables = getJjcVariables(entity);
		if (variables == null) {
			return 0;
		}
		try {
			return (int) Math.round(variables.getClass().getField("PlayerSelectCurseTechnique").getDouble(variables));
		} catch (Throwable ignored) {
			return 0;
		}
	}

	public static int getActiveSkillId(Entity entity) {
		// Reads the "skill" entry of the entity's persistent data and rounds it to the nearest
		// int.
		return (int) Math.round(entity.getPersistentData().m_128459_("skill"));
	}

	public static String getTeamName(Entity entity) {
		net.minecraft.world.scores.Team team = entity.m_5647_();
		return team == null ? "" : team.m_5758_();
	}

	public static boolean sameTeam(Entity first, Entity second) {
		String firstTeam = getTeamName(first);
		// Two entities with no team are not on the same team, because an empty first name returns
		// false.
		return !firstTeam.isEmpty() && firstTeam.equals(getTeamName(second));
	}

	public static boolean enemyTeams(Entity first, Entity second) {
		String firstTeam = getTeamName(first);
		String secondTeam = getTeamName(second);
		// Both entities need a team and the names must differ; an entity without a team is never
		// an enemy.
		return !firstTeam.isEmpty() && !secondTeam.isEmpty() && !firstTeam.equals(secondTeam);
	}

	public static boolean hasBlackFlashWindow(ServerPlayer player) {
		return invokeBoolean("net.mcreator.culling.BlackFlashWindowSystem", "hasWindow", player);
	}

	public static boolean consumeBlackFlashWindow(ServerPlayer player) {
		return invokeBoolean("net.mcreator.culling.BlackFlashWindowSystem", "consumeWindow", player);
	}

	public static boolean isAroundClosedDomain(ServerPlayer player) {
		return invokeBoolean("net.mcreator.culling.BindingVowDomainTracker", "isAroundClosedDomain", player);
	}

	public static boolean isInsideOwnDomain(ServerPlayer player) {
		return invokeBoolean("net.mcreator.culling.BindingVowDomainTracker", "isInsideOwnDomain", player);
	}

	public static boolean isInsideEnemyDomain(ServerPlayer player) {
		return invokeBoolean("net.mcreator.culling.BindingVowDomainTracker", "isInsideEnemyDomain", player);
	}

	private static boolean invokeBoolean(String className, String methodName, ServerPlayer player) {
		try {
			Class<?> system = Class.forName(className);
			Object result = system.getMethod(methodName, ServerPlayer.class).invoke(null, player);
			// Anything but a Boolean true, including null or another type, counts as false.
			return result instanceof Boolean value && value;
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static boolean readCullingBoolean(net.minecraft.world.entity.player.Player player, String fieldName) {
		try {
			Class<?> variablesType = Class.forName("net.mcreator.culling.network.CullingModVariables");
			Object capability = variablesType.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			@SuppressWarnings("unchecked")
			LazyOptional<Object> optional = player.getCapability((Capability<Object>) capability);
			Object variables = optional.resolve().orElse(null);
			// The named field must be a boolean on the Culling variables object; a missing field
			// or capability gives false.
			return variables != null && variables.getClass().getField(fieldName).getBoolean(variables);
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static Object getJjcVariables(Entity entity) {
		try {
			Class<?> variablesType = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
			Object capability = variablesType.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			@SuppressWarnings("unchecked")
			LazyOptional<Object> optional = entity.getCapability((Capability<Object>) capability);
			// Null when jujutsucraft's variables class or capability can't be found, or the entity
			// has no such capability.
			return optional.resolve().orElse(null);
		} catch (Throwable ignored) {
			return null;
		}
	}
}
