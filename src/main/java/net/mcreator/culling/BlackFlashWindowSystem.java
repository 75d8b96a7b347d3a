/*
 * Opens a 300-tick window after a confirmed black flash. The window is kept as an absolute
 * game-time expiry in persistent data and shown through the culling:black_flash effect when that
 * effect is registered. onConfirmedBlackFlash opens the window and notifies the Mahoraga and
 * Megumi vow systems. hasWindow tests the window and consumeWindow closes it while reporting
 * whether it was open. A player tick handler keeps the effect in step with the stored expiry and
 * clears both once the time has run out or m_6084_() is false; death also clears them.
 */
package net.mcreator.culling;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlackFlashWindowSystem {
    public static final int WINDOW_TICKS = 300;

    private static final String EXPIRES_AT = "CullingBlackFlashWindowExpiresAt";
    private static final ResourceLocation EFFECT_ID = new ResourceLocation("culling", "black_flash");

    private BlackFlashWindowSystem() {
    }

    public static void onConfirmedBlackFlash(ServerPlayer player) {
        // The expiry is absolute: at game time 1000 it is 1300. A new black flash overwrites it,
        // which restarts the window.
        long expiresAt = player.m_284548_().m_46467_() + WINDOW_TICKS;
        player.getPersistentData().m_128356_(EXPIRES_AT, expiresAt);

        MobEffect effect = getEffect();
        if (effect != null) {
            // The effect is removed and added again so its duration starts over at WINDOW_TICKS.
            player.m_21195_(effect);
            player.m_7292_(new MobEffectInstance(effect, WINDOW_TICKS, 0, false, false, true));
        }

        MahoragaBindingVowSystem.onConfirmedBlackFlash(player);
        MegumiBindingVowSystem.onConfirmedBlackFlash(player);
    }

    public static boolean hasWindow(ServerPlayer player) {
        // The window is open only while the remaining time is positive; an expiry of 1300 at time
        // 1299 leaves 1.
        long remaining = player.getPersistentData().m_128454_(EXPIRES_AT) - player.m_284548_().m_46467_();
        return remaining > 0L;
    }

    /**
     * The window is cleared in both branches, so after this call it is closed. The method returns
     * true only if the window was open.
     */
    public static boolean consumeWindow(ServerPlayer player) {
        if (!hasWindow(player)) {
            clearWindow(player);
            return false;
        }

        clearWindow(player);
        return true;
    }

    @SubscribeEvent
    public static void maintainEffect(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        long remaining = player.getPersistentData().m_128454_(EXPIRES_AT) - player.m_284548_().m_46467_();
        MobEffect effect = getEffect();
        if (remaining <= 0L || !player.m_6084_()) {
            clearWindow(player);
            return;
        }

        // The effect is re-applied when it is missing or when its m_19557_() is below
        // min(remaining, 20). With 150 ticks remaining and the effect at 10, it is re-applied with
        // 150.
        if (effect != null && (player.m_21124_(effect) == null
                || player.m_21124_(effect).m_19557_() < Math.min(remaining, 20L))) {
            player.m_7292_(new MobEffectInstance(effect, (int) Math.min(Integer.MAX_VALUE, remaining),
                    0, false, false, true));
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearWindow(player);
        }
    }

    /**
     * Removes the stored expiry, and the effect when the player has it.
     */
    private static void clearWindow(ServerPlayer player) {
        player.getPersistentData().m_128473_(EXPIRES_AT);

        MobEffect effect = getEffect();
        if (effect != null && player.m_21023_(effect)) {
            player.m_21195_(effect);
        }
    }

    private static MobEffect getEffect() {
        return ForgeRegistries.MOB_EFFECTS.getValue(EFFECT_ID);
    }
}
