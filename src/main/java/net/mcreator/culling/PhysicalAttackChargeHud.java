/*
 * Tracks a charge state pushed in through updateCharge and draws it as a bar with a percentage
 * label near the bottom centre of the screen while charging is set. A client tick handler watches
 * the player's blocking state and forces the charge off while blocking and for a short buffer
 * afterwards. On the tick blocking starts or stops, it also zeroes several persistent-data
 * counters and flags, unless PhysicalAttackChargeSystem reports the mode as false.
 */
package net.mcreator.culling;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PhysicalAttackChargeHud {
    private static volatile boolean charging = false;
    private static volatile int percentage = 0;
    /**
     * Ticks left in which the charge is still forced off; refilled to BLOCK_RELEASE_BUFFER_TICKS
     * on every blocking tick.
     */
    private static int localBlockCancelTicks = 0;
    private static boolean wasBlocking = false;
    private static final int BLOCK_RELEASE_BUFFER_TICKS = 10;

    public static void updateCharge(boolean active, int value) {
        charging = active;
        percentage = Mth.m_14045_(value, 0, 100);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void cancelLocalChargeWhileBlocking(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without f_91074_ the edge tracking is cleared so a later player starts with no stale
        // blocking state.
        if (mc.f_91074_ == null) {
            localBlockCancelTicks = 0;
            wasBlocking = false;
            return;
        }
        boolean isBlocking = mc.f_91074_.m_6144_();
        boolean justStarted = isBlocking && !wasBlocking;
        boolean justReleased = !isBlocking && wasBlocking;
        wasBlocking = isBlocking;
        // Keep cancelling the charge for a few ticks after blocking ends
        if (isBlocking) {
            localBlockCancelTicks = BLOCK_RELEASE_BUFFER_TICKS;
        } else if (localBlockCancelTicks > 0) {
            localBlockCancelTicks--;
        }
        // Example: on the release tick the counter drops from 10 to 9, and it keeps cancelling at
        // 9 down to 1, so nine ticks after release are covered before this returns.
        if (localBlockCancelTicks <= 0) return;
        updateCharge(false, 0);
        // The counters are reset only on the start or release edge, not on every cancelled tick.
        if (!justStarted && !justReleased) return;
        Boolean physicalMode = PhysicalAttackChargeSystem.getJjcPhysicalAttackMode(mc.f_91074_);
        // A null mode still resets the data; only an explicit FALSE skips it.
        if (Boolean.FALSE.equals(physicalMode)) return;
        CompoundTag data = mc.f_91074_.getPersistentData();
        data.m_128347_("cnt1", 0.0);
        data.m_128347_("cnt2", 0.0);
        data.m_128347_("cnt3", 0.0);
        data.m_128347_("cnt6", 0.0);
        data.m_128379_("attack", false);
        data.m_128379_("PRESS_Z", false);
    }

    @SubscribeEvent
    public static void renderCharge(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!charging || mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_())
            return;
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();
        int centerX = screenWidth / 2;
        int barWidth = 92;
        int barHeight = 7;
        int x = centerX - barWidth / 2;
        int y = screenHeight - 88;
        // Fill covers the 90-pixel interior, so 50% gives round(90 * 0.5) = 45 pixels.
        int fillWidth = (int) Math.round((barWidth - 2) * (percentage / 100.0));
        int fillColor = percentage >= 100 ? 0xFFFF3B30 : 0xFFFFC107;
        event.getGuiGraphics().m_280509_(x, y, x + barWidth, y + barHeight, 0xB0000000);
        event.getGuiGraphics().m_280509_(x + 1, y + 1, x + 1 + fillWidth, y + barHeight - 1, fillColor);
        String text = "Attack Charge " + percentage + "%";
        event.getGuiGraphics().m_280653_(mc.f_91062_, Component.m_237113_(text), centerX, y - 10, percentage >= 100 ? 0xFFFF5555 : 0xFFFFD54F);
    }
}
