/*
 * Keeps a short, self-renewing speed pulse on server players whose JJC cursed energy is above half
 * its maximum, and marks in a persistent-data flag the pulse it placed. At the end of each tick,
 * maintainSpeed chooses between applySpeedTwo and removeOwnedSpeed, which treat a level II effect
 * with at most five ticks left as their own only while the flag is set.
 * releaseFloorForFastAcceleration runs at the start of even ticks and drops an owned pulse when
 * usesFastJjcAcceleration holds, so the effect is absent until maintainSpeed may re-add it at END.
 * CE and technique ids are read again by reflection on every call.
 */
package net.mcreator.culling;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Grants short Speed II pulses while cursed energy is above half of the maximum.
 *
 * Only speed that this system applied is tracked and removed; Physical Gifted
 * players and stronger speed effects are left alone.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CursedEnergySpeedSystem {
    /**
     * Amplifier 1 is level II; amplifier 0 would be level I.
     */
    private static final int SPEED_TWO_AMPLIFIER = 1;
    /**
     * Serves as both the length of each pulse and the threshold: an owned effect with more than
     * this many ticks left is not treated as a pulse.
     */
    private static final int SPEED_REFRESH_TICKS = 5;
    /**
     * Boolean in the player's persistent data, set while the current level II effect is one this
     * system added.
     */
    private static final String SPEED_OWNED = "CullingCursedEnergySpeedOwned";
    private static final ResourceLocation PHYSICAL_GIFTED_ID =
            new ResourceLocation("jujutsucraft", "physical_gifted_effect");

    private CursedEnergySpeedSystem() {
        /* static only */
    }

    /**
     * Drops an expiring owned Speed II pulse while a sprinting player uses fast
     * JJC acceleration.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void releaseFloorForFastAcceleration(TickEvent.PlayerTickEvent event) {
        // Runs only in the START phase when f_19797_ is even and m_20142_ is true, for players
        // holding an owned pulse who pass usesFastJjcAcceleration.
        if (event.phase != TickEvent.Phase.START
                || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 2 != 0
                || !player.m_20142_()
                || !player.getPersistentData().m_128471_(SPEED_OWNED)
                || !usesFastJjcAcceleration(player)) {
            return;
        }

        // A longer level II effect is not a pulse and stays here, with its flag kept.
        MobEffectInstance current = player.m_21124_(MobEffects.f_19596_);
        if (current != null
                && current.m_19564_() == SPEED_TWO_AMPLIFIER
                && current.m_19557_() <= SPEED_REFRESH_TICKS) {
            player.m_21195_(MobEffects.f_19596_);
            // maintainSpeed runs at END of the same tick and can add a new pulse then if CE is
            // still above half.
            player.getPersistentData().m_128473_(SPEED_OWNED);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void maintainSpeed(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // When m_6084_ is false, m_213877_ is true or the player is Physical Gifted, only the
        // pulse this system owns is dropped.
        if (!player.m_6084_() || player.m_213877_() || isPhysicalGifted(player)) {
            removeOwnedSpeed(player);
            return;
        }

        CurseEnergy energy = readCurseEnergy(player);
        // Example: a maximum of 200 needs current above 100, and exactly 100 removes the pulse; a
        // non-positive maximum or unreadable variables also remove it.
        if (energy == null || energy.maximum <= 0.0D || energy.current <= energy.maximum * 0.5D) {
            removeOwnedSpeed(player);
            return;
        }

        applySpeedTwo(player);
    }

    private static void applySpeedTwo(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        MobEffectInstance current = player.m_21124_(MobEffects.f_19596_);
        boolean ownedCurrent = current != null
                && current.m_19564_() == SPEED_TWO_AMPLIFIER
                && data.m_128471_(SPEED_OWNED);
        // An owned Speed II with more than 5 ticks left came from another source; it is kept and
        // no longer treated as owned.
        if (ownedCurrent && current.m_19557_() > SPEED_REFRESH_TICKS) {
            data.m_128473_(SPEED_OWNED);
            return;
        }

        // Amplifier 2 or higher is stronger than the pulse and is left alone with the flag
        // unchanged.
        if (current != null && current.m_19564_() > SPEED_TWO_AMPLIFIER) {
            return;
        }
        if (current != null
                && current.m_19564_() == SPEED_TWO_AMPLIFIER
                && !data.m_128471_(SPEED_OWNED)) {
            // Speed II that this system does not own is left untouched.
            return;
        }

        // Any level II effect reaching this point is owned with at most 5 ticks left, so it is
        // renewed only once below 5: at exactly 5 it is kept, at 4 it is replaced. An amplifier-0
        // effect also gets a new pulse.
        if (current == null
                || current.m_19564_() < SPEED_TWO_AMPLIFIER
                || current.m_19557_() < SPEED_REFRESH_TICKS) {
            // Lasts five ticks at amplifier 1; the two false flags and the true flag are the
            // constructor's ambient, visible and icon arguments.
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19596_,
                    SPEED_REFRESH_TICKS,
                    SPEED_TWO_AMPLIFIER,
                    false,
                    false,
                    true));
        }
        // The flag is set even when the existing pulse was kept unchanged.
        data.m_128379_(SPEED_OWNED, true);
    }

    private static void removeOwnedSpeed(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(SPEED_OWNED)) {
            return;
        }

        MobEffectInstance current = player.m_21124_(MobEffects.f_19596_);
        if (current == null) {
            data.m_128473_(SPEED_OWNED);
            return;
        }

        // An effect at another level is not touched and the flag stays set.
        if (current.m_19564_() != SPEED_TWO_AMPLIFIER) {
            return;
        }

        // Only a pulse-length effect is removed; a longer level II effect stays, but clearing the
        // flag stops it being treated as owned.
        if (current.m_19557_() <= SPEED_REFRESH_TICKS) {
            player.m_21195_(MobEffects.f_19596_);
        }
        data.m_128473_(SPEED_OWNED);
    }

    private static boolean isPhysicalGifted(ServerPlayer player) {
        // An unregistered effect counts as not Physical Gifted.
        MobEffect physicalGifted = ForgeRegistries.MOB_EFFECTS.getValue(PHYSICAL_GIFTED_ID);
        return physicalGifted != null && player.m_21023_(physicalGifted);
    }

    /**
     * True for Physical Gifted players, or for techniques 2 and 19 while no
     * effect blocks the technique passive.
     */
    private static boolean usesFastJjcAcceleration(ServerPlayer player) {
        if (isPhysicalGifted(player)) {
            return true;
        }

        CurseEnergy state = readCurseEnergy(player);
        // The technique ids are rounded values from readCurseEnergy, so a stored 1.6 counts as 2.
        return state != null
                && techniquePassiveAllowed(player)
                && (state.primaryTechnique == 2
                || state.secondaryTechnique == 2
                || state.primaryTechnique == 19
                || state.secondaryTechnique == 19);
    }

    private static boolean techniquePassiveAllowed(ServerPlayer player) {
        for (String path : new String[]{
                "simple_domain",
                "domain_amplification",
                "falling_blossom_emotion",
                "unstable"}) {
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(
                    new ResourceLocation("jujutsucraft", path));
            MobEffectInstance active = effect == null ? null : player.m_21124_(effect);
            // simple_domain blocks only at amplifier 1 or above, while any level of the other
            // three blocks; unregistered effects are skipped.
            if (active != null && (!"simple_domain".equals(path) || active.m_19564_() > 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads CE and technique ids from JJC's player variables by reflection;
     * returns null when they are unavailable.
     */
    private static CurseEnergy readCurseEnergy(ServerPlayer player) {
        // The class, capability and fields are looked up on every call, and any Throwable,
        // including a missing JJC class, yields null.
        try {
            Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            if (!(capabilityObject instanceof Capability<?> capability)) {
                return null;
            }

            Object variables = player.getCapability(capability).resolve().orElse(null);
            if (variables == null) {
                return null;
            }

            double current = variables.getClass().getField("PlayerCursePower").getDouble(variables);
            double maximum = variables.getClass().getField("PlayerCursePowerMAX").getDouble(variables);
            // Rounded to the nearest int, so 18.6 becomes 19.
            int primaryTechnique = (int) Math.round(
                    variables.getClass().getField("PlayerCurseTechnique").getDouble(variables));
            int secondaryTechnique = (int) Math.round(
                    variables.getClass().getField("PlayerCurseTechnique2").getDouble(variables));
            return new CurseEnergy(current, maximum, primaryTechnique, secondaryTechnique);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @SubscribeEvent
    public static void clearAfterClone(PlayerEvent.Clone event) {
        // Clears the flag on the new player entity so a level II effect it carries is not taken
        // for an owned pulse.
        event.getEntity().getPersistentData().m_128473_(SPEED_OWNED);
    }

    /**
     * Snapshot of one reflective read, with the techniques already rounded to ints.
     */
    private static final class CurseEnergy {
        private final double current;
        private final double maximum;
        private final int primaryTechnique;
        private final int secondaryTechnique;

        private CurseEnergy(double current, double maximum, int primaryTechnique, int secondaryTechnique) {
            this.current = current;
            this.maximum = maximum;
            this.primaryTechnique = primaryTechnique;
            this.secondaryTechnique = secondaryTechnique;
        }
    }
}
