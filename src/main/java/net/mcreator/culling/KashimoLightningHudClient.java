/*
 * Keeps the latest charge snapshot from the server and draws a colored "CHARGE x/15" label above
 * each listed living entity once particles have rendered. Snapshots arrive through accept and are
 * dropped when the client leaves a world. They are ignored once older than two seconds, or when
 * their viewer UUID or dimension no longer matches the local player.
 */
package net.mcreator.culling;

import com.mojang.blaze3d.vertex.PoseStack;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
	modid = "culling",
	value = Dist.CLIENT,
	bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class KashimoLightningHudClient {
	/**
	 * Written by accept, which the network handler calls on the main thread, and read by render;
	 * receivedAt dates it for the staleness check.
	 */
	private static KashimoLightningHudNetwork.Snapshot state;
	private static long receivedAt;

	private KashimoLightningHudClient() {}

	public static void accept(KashimoLightningHudNetwork.Snapshot snapshot) {
		state = snapshot;
		receivedAt = System.nanoTime();
	}

	/**
	 * Thresholds are inclusive from the top, so 15 gives blue, 10 to under 15 green, 5 to under 10
	 * yellow and below 5 red; for example, 7.5 gives yellow.
	 */
	public static int chargeColor(float charge) {
		if (charge >= 15F)
			return 0xFF55AAFF;
		if (charge >= 10F)
			return 0xFF55FF55;
		if (charge >= 5F)
			return 0xFFFFFF55;
		return 0xFFFF5555;
	}

	private static String chargeText(float charge) {
		// Whole values print without decimals. Others are floored to one decimal from the float's
		// shortest decimal string, so 7.96 shows as 7.9 rather than 8.0.
		return charge == (int) charge ? Integer.toString((int) charge)
			: String.format(Locale.ROOT, "%.1f", new BigDecimal(Float.toString(charge)).setScale(1, RoundingMode.FLOOR));
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Clearing on disconnect keeps an old snapshot from appearing in the next world.
		if (event.phase == TickEvent.Phase.END && Minecraft.m_91087_().f_91073_ == null)
			state = null;
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
			return;

		Minecraft mc = Minecraft.m_91087_();
		if (state != null && mc.f_91073_ != null && mc.f_91074_ != null &&
			!mc.f_91066_.f_92062_ && !mc.f_91074_.m_5833_() &&
			state.viewer().equals(mc.f_91074_.m_20148_()) &&
			state.dimension().equals(mc.f_91073_.m_46472_().m_135782_().toString()) &&
			System.nanoTime() - receivedAt <= 2_000_000_000L) {
			PoseStack pose = event.getPoseStack();
			Vec3 camera = event.getCamera().m_90583_();
			MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
			for (KashimoLightningHudNetwork.Meter meter : state.meters()) {
				Entity entity = mc.f_91073_.m_6815_(meter.entityId());
				// The UUID comparison rejects an entity id that now resolves to a different
				// entity; the 64*64 bound compares squared distance, which is 64 blocks.
				if (!(entity instanceof LivingEntity target) || !target.m_20148_().equals(meter.target()) ||
					target == mc.f_91074_ || !target.m_6084_() || target.m_213877_() ||
					target.m_5833_() || target.m_20280_(mc.f_91074_) > 64D * 64D ||
					target.m_20177_(mc.f_91074_) || !mc.f_91074_.m_142582_(target))
					continue;

				// Interpolated position raised by the entity's height plus 1.05, then made
				// camera-relative because the pose stack is in camera space.
				Vec3 position = target.m_20318_(event.getPartialTick())
					.m_82520_(0D, target.m_20206_() + 1.05D, 0D).m_82546_(camera);
				String text = "CHARGE  " + chargeText(meter.charge()) + "/15";
				pose.m_85836_();
				pose.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
				// Rotating by the camera orientation makes the label face the viewer, and the
				// negative x and y scale turns the text upright at 0.025 units per pixel.
				pose.m_252781_(event.getCamera().m_253121_());
				pose.m_85841_(-0.025F, -0.025F, 0.025F);
				// Offsetting by half the text width centers it; 0x60000000 is a translucent black
				// background and 0xF000F0 is full-brightness packed light.
				mc.f_91062_.m_271703_(text, -mc.f_91062_.m_92895_(text) / 2F, 0F,
					chargeColor(meter.charge()), false, pose.m_85850_().m_252922_(), buffers,
					Font.DisplayMode.NORMAL, 0x60000000, 0xF000F0);
				pose.m_85849_();
			}
			// Draws the batched text once, after every label has been queued.
			buffers.m_109911_();
		}
	}
}
