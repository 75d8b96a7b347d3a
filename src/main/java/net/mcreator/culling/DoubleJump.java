/*
 * Manages jujutsucraft's double_jump_effect on server players at the end of each tick, choosing
 * whether they hold it and at what amplifier. The base amplifier comes from sorcerer-grade
 * advancements and AwakenedSystem, and extra air jumps from SpaceBenderPerkSystem and
 * PhysicalGiftPerkSystem are added on top. The added bonus and the resulting amplifier are stored
 * in the player's persistent data, so getUnboostedJumpAmplifier can later subtract the bonus
 * instead of stacking it again. The removal listener decides whether that tracking survives the
 * effect being removed.
 */
package net.mcreator.culling;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DoubleJump {
	private static final String SPACE_BONUS = "CullingSpaceBenderJumpBonus";
	private static final String SPACE_AMPLIFIER = "CullingSpaceBenderJumpAmplifier";
	/**
	 * Used on effect removal to inspect the call stack.
	 */
	private static final StackWalker JUMP_CALLERS = StackWalker.getInstance();
	
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		if (event.player instanceof ServerPlayer player) {
			MobEffect doubleJump = getEffect("jujutsucraft", "double_jump_effect");
			if (doubleJump == null) {
				return;
			}
			int extraJumps = SpaceBenderPerkSystem.extraAirJumps(player) + PhysicalGiftPerkSystem.extraAirJumps(player);
			// With no perk jumps left, any recorded bonus is stripped from the current effect.
			if(extraJumps == 0)
				removeSpaceBenderJumpBonus(player);

            if (player.m_6084_() && !player.m_5833_()) {
				MobEffect airJumpCooldown = getEffect("culling", "air_jump_cooldown");
				boolean halfHealth = player.m_21223_() <= player.m_21233_() * 0.5F;
                // While halfHealth holds, a 10-tick cooldown is reapplied every tick, so the next
                // check removes the jump effect; it returns once halfHealth ends and the cooldown
                // runs out.
                if (halfHealth && airJumpCooldown != null)
                    player.m_7292_(new MobEffectInstance(airJumpCooldown, 10, 0, false, false, true));

                if (airJumpCooldown != null && player.m_21023_(airJumpCooldown)) {
					player.m_21195_(doubleJump);
					clearSpaceBenderJumpTracking(player);
					return;
				}

                MinecraftServer server = player.m_20194_();
                if (server == null)
                    return;

                boolean hasSpecialGrade = hasAdvancement(player, server, "jujutsucraft", "sorcerer_grade_special");
                boolean hasGradeOne = hasAdvancement(player, server, "jujutsucraft", "sorcerer_grade_1");
                boolean awakened = AwakenedSystem.isAwakened(player);
				if (!halfHealth && (hasGradeOne || hasSpecialGrade || awakened || extraJumps != 0)) {
					boolean touchingBlock = !player.m_9236_().m_45756_(player, player.m_20191_().m_82400_(0.03));
					if (!touchingBlock)
						return;

					// A special-grade player needs amplifier 1, grade one needs 0, and -1 means no
					// advancement source; AwakenedSystem then gets the final say.
					int normalRequiredAmplifier = hasSpecialGrade ? 1 : (hasGradeOne ? 0 : -1);
					int requiredAmplifier = AwakenedSystem.getRequiredDoubleJumpAmplifier(player, normalRequiredAmplifier);
					if (requiredAmplifier < 0 && extraJumps == 0)
						return;

						MobEffectInstance currentEffect = player.m_21124_(doubleJump);
						// An existing higher amplifier is kept, so an effect granted elsewhere is
						// not downgraded.
						int amplifierToApply = currentEffect == null ? requiredAmplifier : Math.max(requiredAmplifier, currentEffect.m_19564_());
						if(extraJumps > 0) {
							// Example: required 0, extraJumps 2, current effect at 3 with bonus 2
							// recorded at 3 gives native 1, so max(0,1)+2 = 3 and nothing is
							// reapplied; without the subtraction it would climb to 5.
							int nativeAmplifier = currentEffect == null ? -1 : getUnboostedJumpAmplifier(player, currentEffect.m_19564_());
							amplifierToApply = Math.max(requiredAmplifier, nativeAmplifier) + extraJumps;
						}

						// Reapplied when missing, at another amplifier, or not the near-endless
						// Integer.MAX_VALUE duration this code sets.
						if (currentEffect == null || currentEffect.m_19564_() != amplifierToApply
								|| currentEffect.m_19557_() < 1_000_000_000) {
							player.m_21195_(doubleJump);
							player.m_7292_(new MobEffectInstance(doubleJump, Integer.MAX_VALUE, amplifierToApply, false, false, true));
						}

						if (extraJumps > 0) {
							// Tracking is recorded only when the effect actually holds at least
							// the target amplifier.
							MobEffectInstance applied = player.m_21124_(doubleJump);
							if (applied != null && applied.m_19564_() >= amplifierToApply) {
								player.getPersistentData().m_128405_(SPACE_BONUS, extraJumps);
								player.getPersistentData().m_128405_(SPACE_AMPLIFIER, applied.m_19564_());
							}
						}
						return;
					} else {
						// Reached at halfHealth or when no grade, awakening or perk qualifies.
						player.m_21195_(doubleJump);
						clearSpaceBenderJumpTracking(player);
					}
				}
				return;
		}
	}

	public static int getUnboostedJumpAmplifier(ServerPlayer player, int currentAmplifier) {
		CompoundTag data = player.getPersistentData();
		int bonus = Math.max(0, data.m_128451_(SPACE_BONUS));
		// An amplifier above the recorded one is returned as is, since it didn't come from this
		// bonus.
		if (bonus == 0 || currentAmplifier > data.m_128451_(SPACE_AMPLIFIER))
			return currentAmplifier;
		// Example: bonus 2 at current 3 gives 1; bonus 2 at current 0 gives 0 - min(2,1) = -1,
		// meaning nothing remains beneath the bonus.
		return currentAmplifier - Math.min(bonus, Math.max(0, currentAmplifier + 1));
	}

	public static void removeSpaceBenderJumpBonus(ServerPlayer player) {
		if (player.getPersistentData().m_128451_(SPACE_BONUS) <= 0)
			return;

		MobEffect effect = getEffect("jujutsucraft", "double_jump_effect");
		MobEffectInstance current = effect == null ? null : player.m_21124_(effect);
		if (current != null) {
			int amplifier = getUnboostedJumpAmplifier(player, current.m_19564_());
			if (amplifier != current.m_19564_()) {
				player.m_21195_(effect);
				// A negative unboosted amplifier leaves the effect removed; otherwise it comes
				// back with the old duration and flags.
				if (amplifier >= 0) {
					player.m_7292_(new MobEffectInstance(effect, current.m_19557_(), amplifier,
							current.m_19571_(), current.m_19572_(), current.m_19575_()));
				}
			}
		}
		clearSpaceBenderJumpTracking(player);
	}

	private static void clearSpaceBenderJumpTracking(ServerPlayer player) {
		player.getPersistentData().m_128473_(SPACE_BONUS);
		player.getPersistentData().m_128473_(SPACE_AMPLIFIER);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onJumpEffectRemoved(MobEffectEvent.Remove event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.getPersistentData().m_128451_(SPACE_BONUS) <= 0
				|| event.getEffect() != getEffect("jujutsucraft", "double_jump_effect"))
			return;

		MobEffectInstance current = player.m_21124_(event.getEffect());
		// Keep the tracking when the removal comes from jujutsucraft's jump key procedure
		boolean consuming = JUMP_CALLERS.walk(frames -> frames.anyMatch(frame -> frame.getClassName()
				.equals("net.mcreator.jujutsucraft.procedures.KeySpaceOnKeyPressedProcedure")));
		// Clearing the tracking here would make the next tick treat the whole amplifier as native,
		// so the bonus would be added again.
		if (consuming && current != null && current.m_19564_() >= 1)
			return;
		clearSpaceBenderJumpTracking(player);
	}

	private static boolean hasAdvancement(ServerPlayer player, MinecraftServer server, String namespace, String path) {
		Advancement advancement = server.m_129889_().m_136041_(new ResourceLocation(namespace, path));
		// An advancement id the server doesn't know counts as not earned.
		return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
	}

	private static MobEffect getEffect(String namespace, String path) {
		return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(namespace, path));
	}
}
