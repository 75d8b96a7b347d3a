/*
 * Changes the Black Flash mastery value kept in the jujutsucraft player variables, and grants two
 * jujutsucraft mastery advancements once that value reaches their thresholds. The player variables
 * are reached by reflection through the jujutsucraft capability, and the JUJUTSU_GAIN_FAME game
 * rule is read the same way. Both public entry points return early when that rule is off or the
 * capability is absent. Any reflection failure is logged only on the first occurrence.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CullingMasterySystem {
	// Mastery the native Black Flash grants, replaced by BLACK_FLASH_MASTERY or nothing.
	private static final double NATIVE_BLACK_FLASH_MASTERY = 2500.0D;

	private static final double BLACK_FLASH_MASTERY = 600.0D;
	/**
	 * Fixed threshold for the simple domain advancement; the domain expansion threshold is asked
	 * of PotentialManPerkSystem per player on each check.
	 */
	private static final double SIMPLE_DOMAIN_MASTERY_THRESHOLD = 1500.0D;
	/**
	 * Static and shared by all players, so a reflection failure that repeats every tick writes one
	 * log entry for the whole run.
	 */
	private static boolean warningPrinted;

	/**
	 * Assumes the native 2500 has already been added, removes it, and adds 600 only when awarded,
	 * clamping at zero: 3000 awarded gives 3000 - 2500 + 600 = 1100, and 2000 not awarded gives
	 * max(0, -500) = 0.
	 */
	public static void adjustNativeBlackFlashMastery(ServerPlayer player, boolean awarded) {
		try {
			if (!masteryGainEnabled(player))
				return;
			Object variables = getVariables(player);
			if (variables == null)
				return;
			Field field = variables.getClass().getField("PlayerTechniqueUsedNumber");
			double changedMastery = awarded ? BLACK_FLASH_MASTERY : 0.0D;
			double updatedMastery = Math.max(0.0D, field.getDouble(variables) - NATIVE_BLACK_FLASH_MASTERY + changedMastery);
			field.setDouble(variables, updatedMastery);
			// Runs only after the write, so the reflected syncPlayerVariables call sees the
			// updated value.
			variables.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(variables, player);
		} catch (ReflectiveOperationException exception) {
			warnOnce(exception);
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Acts once per tick (END phase), only for server-side players, and only when the m_6084_
		// check passes.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !player.m_6084_())
			return;
		try {
			if (!masteryGainEnabled(player))
				return;

			Object variables = getVariables(player);
			if (variables == null)
				return;

			double mastery = variables.getClass().getField("PlayerTechniqueUsedNumber").getDouble(variables);
			// A non-finite value is skipped, so an infinite value cannot pass both thresholds.
			if (!Double.isFinite(mastery))
				return;

			// Both checks are independent and repeat every tick while the value stays high, so
			// repeats are stopped by the early return in grantMastery.
			if (mastery >= SIMPLE_DOMAIN_MASTERY_THRESHOLD)
				grantMastery(player, "mastery_simple_domain");
			if (mastery >= PotentialManPerkSystem.domainMasteryRequired(player))
				grantMastery(player, "mastery_domain_expansion");
		} catch (ReflectiveOperationException exception) {
			warnOnce(exception);
		}
	}

	/**
	 * Awards every criterion key of the advancement jujutsucraft:<advancementPath> and returns
	 * without effect when that advancement is not found.
	 */
	private static void grantMastery(ServerPlayer player, String advancementPath) {
		Advancement advancement = player.m_20194_().m_129889_().m_136041_(new ResourceLocation("jujutsucraft", advancementPath));
		if (advancement == null || player.m_8960_().m_135996_(advancement).m_8193_())
			return;

		for (String criterion : advancement.m_138325_().keySet())
			player.m_8960_().m_135988_(advancement, criterion);
	}

	private static Object getVariables(ServerPlayer player) throws ReflectiveOperationException {
		Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
		Capability<Object> capability = (Capability<Object>) variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
		// Yields null when the player has no such capability, and callers then return without
		// changes.
		return player.getCapability(capability).resolve().orElse(null);
	}

	private static boolean masteryGainEnabled(ServerPlayer player) throws ReflectiveOperationException {
		Class<?> rulesClass = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModGameRules");
		GameRules.Key<GameRules.BooleanValue> key = (GameRules.Key<GameRules.BooleanValue>) rulesClass.getField("JUJUTSU_GAIN_FAME").get(null);
		return player.m_284548_().m_46469_().m_46207_(key);
	}

	private static void warnOnce(Exception exception) {
		if (!warningPrinted) {
			warningPrinted = true;
			LogUtils.getLogger().error("Could not apply Culling mastery settings.", exception);
		}
	}
}
