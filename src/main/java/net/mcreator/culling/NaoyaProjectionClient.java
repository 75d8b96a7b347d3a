/*
 * Client side of the projection effect: it keeps the latest Snapshot from the server, draws it,
 * and reports the local player's input back. accept stores the snapshot and its arrival time, and
 * valid gates every use of it on a loaded level and player, a matching dimension and an age under
 * two seconds. The tick and movement handlers send movement intents under one shared three-tick
 * throttle, attack reports attacks without a throttle, and all three hold back a frozen player's
 * input. render and hud draw challenge checkpoints, per-target meters and a progress line from the
 * same snapshot, and render reuses the entities cached in VISUALS.
 */
package net.mcreator.culling;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NaoyaProjectionClient {
	/**
	 * Latest snapshot from the server; null until the first one arrives, and reset to null by tick
	 * once no level is loaded.
	 */
	private static NaoyaProjectionNetwork.Snapshot state;
	/**
	 * System.nanoTime() at receipt, used by valid for the age limit and by render to count ticks
	 * elapsed since the snapshot.
	 */
	private static long receivedAt;
	/**
	 * Game tick of the last intent sent by tick or movement; Long.MIN_VALUE means none yet, so the
	 * next qualifying input sends at once instead of subtracting from the sentinel.
	 */
	private static long lastMovementSent = Long.MIN_VALUE;
	/**
	 * Entities used only for drawing, keyed like "qte:3" for the checkpoint at index 3.
	 */
	private static final Map<String, Entity> VISUALS = new HashMap<>();
	/**
	 * Level the VISUALS entries were created for; render clears the cache when mc.f_91073_ no
	 * longer matches it.
	 */
	private static ClientLevel visualLevel;
	/**
	 * Keeps the reflection failure in visual to a single printed line, although visual is retried
	 * every frame.
	 */
	private static boolean warnedVisual;

	public static void accept(NaoyaProjectionNetwork.Snapshot message) {
		state = message;
		receivedAt = System.nanoTime();
	}

	/**
	 * Example: a snapshot received 2.1 seconds ago, or one naming a different dimension from the
	 * current level's, is ignored, so effects lapse on their own if the server stops sending.
	 */
	private static boolean valid() {
		Minecraft mc = Minecraft.m_91087_();
		return state != null && mc.f_91073_ != null && mc.f_91074_ != null
				&& mc.f_91073_.m_46472_().m_135782_().toString().equals(state.dimension())
				&& System.nanoTime() - receivedAt < 2_000_000_000L;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent e) {
		// Sits before the phase check but tests END itself, so leaving a world drops the snapshot,
		// the throttle and the cached visuals.
		if (e.phase == TickEvent.Phase.END && Minecraft.m_91087_().f_91073_ == null) {
			state = null;
			lastMovementSent = Long.MIN_VALUE;
			VISUALS.clear();
			visualLevel = null;
		}
		if (e.phase != TickEvent.Phase.END)
			return;

		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null)
			return;
		// A frozen player sends no intent at all.
		if (valid() && state.frozen().contains(mc.f_91074_.m_20148_()))
			return;

		// Any of these five key mappings counts as moving; movement below covers the same case
		// from the computed input.
		boolean moving = mc.f_91066_.f_92085_.m_90857_() || mc.f_91066_.f_92087_.m_90857_()
				|| mc.f_91066_.f_92086_.m_90857_() || mc.f_91066_.f_92088_.m_90857_()
				|| mc.f_91066_.f_92089_.m_90857_();
		boolean attacking = mc.f_91066_.f_92096_.m_90857_();
		long now = mc.f_91073_.m_46467_();
		// Throttle example: with the last send at tick 100, keys held at ticks 101 and 102 send
		// nothing and tick 103 sends again.
		if ((moving || attacking) && (lastMovementSent == Long.MIN_VALUE || now - lastMovementSent >= 3L)) {
			lastMovementSent = now;
			NaoyaProjectionNetwork.intent(moving, attacking);
		}
	}

	@SubscribeEvent
	public static void movement(MovementInputUpdateEvent e) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null)
			return;
		Input input = e.getInput();
		// While frozen, every impulse and flag in this update's input is zeroed or cleared, and no
		// intent is sent.
		if (valid() && state.frozen().contains(mc.f_91074_.m_20148_())) {
			input.f_108567_ = 0.0F;
			input.f_108566_ = 0.0F;
			input.f_108572_ = false;
			input.f_108568_ = false;
			input.f_108569_ = false;
			input.f_108570_ = false;
			input.f_108571_ = false;
			return;
		}
		// Uses the same lastMovementSent and three-tick gap as tick, so the two handlers together
		// send at most one movement intent per three ticks.
		boolean moving = input.f_108567_ != 0.0F || input.f_108566_ != 0.0F || input.f_108572_;
		long tick = mc.f_91073_.m_46467_();
		if (moving && (lastMovementSent == Long.MIN_VALUE || tick - lastMovementSent >= 3L)) {
			lastMovementSent = tick;
			NaoyaProjectionNetwork.intent(true, false);
		}
	}

	@SubscribeEvent
	public static void attack(InputEvent.InteractionKeyMappingTriggered e) {
		Minecraft mc = Minecraft.m_91087_();
		// Attacks are reported without the throttle and even while frozen; only the local action
		// and swing are suppressed below.
		if (e.isAttack() && mc.f_91074_ != null && mc.f_91080_ == null)
			NaoyaProjectionNetwork.intent(false, true);
		// valid() already requires mc.f_91074_ to be non-null, so the contains call cannot run on
		// a missing player.
		if (valid() && state.frozen().contains(mc.f_91074_.m_20148_())) {
			e.setCanceled(true);
			e.setSwingHand(false);
		}
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent e) {
		// Draws only at the AFTER_PARTICLES stage and only while the snapshot is valid.
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !valid())
			return;
		Minecraft mc = Minecraft.m_91087_();
		PoseStack pose = e.getPoseStack();
		Vec3 camera = e.getCamera().m_90583_();
		MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
		// Cached entities were created for one level, so a changed level discards them.
		if (visualLevel != mc.f_91073_) {
			VISUALS.clear();
			visualLevel = mc.f_91073_;
		}
		java.util.Set<String> used = new java.util.HashSet<>();

		// Starts at checkpoint, so points already reached are not drawn and their visuals are
		// dropped by retainAll below.
		for (int i = state.checkpoint(); i < state.challenge().size(); i++) {
			NaoyaSurfacePath.V p = state.challenge().get(i);
			String key = "qte:" + i;
			used.add(key);
			Entity visual = visual(key, "entity_projection_sorcery");
			if (visual != null) {
				// Each visual faces along the path: from the previous point to this one, or for
				// the first point toward the next. Example: previous (0,0,0), current (0,0,5)
				// gives atan2(5,0) = 90 degrees, so yaw 0; a one-point path compares the point
				// with itself and gets -90.
				NaoyaSurfacePath.V before = i > 0 ? state.challenge().get(i - 1) : p;
				NaoyaSurfacePath.V after = i > 0 ? p : state.challenge().get(Math.min(i + 1, state.challenge().size() - 1));
				float yaw = (float) Math.toDegrees(Math.atan2(after.z() - before.z(), after.x() - before.x())) - 90.0F;
				setVisualRotation(visual, yaw);
				renderVisual(visual, new Vec3(p.x(), p.y(), p.z()), e, buffers);
			}
			// Only the current checkpoint gets a box, 0.64 wide and 1.8 tall, raised 0.02 above
			// the point; coordinates are taken relative to the camera position.
			if (i == state.checkpoint()) {
				pose.m_85836_();
				pose.m_85837_(p.x() - camera.f_82479_, p.y() - camera.f_82480_ + .02, p.z() - camera.f_82481_);
				net.minecraft.client.renderer.LevelRenderer.m_109608_(pose, buffers.m_6299_(RenderType.m_110504_()),
						-.32, 0.0, -.32, .32, 1.8, .32, 1.0F, 1.0F, .45F, 1.0F);
				pose.m_85849_();
			}
		}
		// Drops visuals for checkpoints already passed or beyond a shortened path.
		VISUALS.keySet().retainAll(used);

		for (NaoyaProjectionNetwork.Meter meter : state.meters()) {
			Player player = mc.f_91073_.m_46003_(meter.target());
			// Skips targets missing from the level or whose m_20280_ from the local player is over
			// 4096.
			if (player == null || player.m_20280_(mc.f_91074_) > 4096.0)
				continue;
			pose.m_85836_();
			// Anchors the label 1.05 above the player's m_20206_ at the partial-tick position,
			// relative to the camera.
			Vec3 pos = player.m_20318_(e.getPartialTick()).m_82520_(0, player.m_20206_() + 1.05, 0).m_82546_(camera);
			pose.m_85837_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
			pose.m_252781_(e.getCamera().m_253121_());
			pose.m_85841_(-.025F, -.025F, .025F);
			// Ticks since receipt at 50 ms each, clamped to 0..40, so countdowns keep falling
			// between snapshots; 0.7 s after receipt gives 14.
			int elapsed = (int) Math.min(40, Math.max(0, (System.nanoTime() - receivedAt) / 50_000_000L));
			TargetStatus status = targetStatus(meter, elapsed);
			// First line shows the stack count out of STACK_LIMIT; the status line follows 11
			// units lower.
			String text = "FRAMES  " + meter.count() + '/' + NaoyaProjectionRules.STACK_LIMIT;
			mc.f_91062_.m_271703_(text, -mc.f_91062_.m_92895_(text) / 2.0F, 0, 0xD9B3FF, false,
					pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0x60000000, 15728880);
			mc.f_91062_.m_271703_(status.text(), -mc.f_91062_.m_92895_(status.text()) / 2.0F, 11, status.color(),
					false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0x60000000, 15728880);
			pose.m_85849_();
		}
		buffers.m_109911_();
	}

	private record TargetStatus(String text, int color) {}

	/**
	 * Turns remaining ticks into seconds with one decimal and never shows less than 0.1s; 80 ticks
	 * with 14 elapsed leaves 66, shown as "3.3s", while 10 ticks with 14 elapsed is held at 1 tick
	 * and shows "0.1s".
	 */
	private static String remaining(int ticks, int elapsed) {
		int left = Math.max(1, ticks - Math.max(0, elapsed));
		return String.format(Locale.ROOT, "%.1fs", Math.max(.1, left / 20.0));
	}

	/**
	 * Fixed priority: a frozen target shows FRAMED even when other timers also run, then immune,
	 * in challenge, cooldown, and otherwise ready.
	 */
	private static TargetStatus targetStatus(NaoyaProjectionNetwork.Meter meter, int elapsed) {
		if (meter.freezeTicks() > 0)
			return new TargetStatus("FRAMED  " + remaining(meter.freezeTicks(), elapsed), 0xD9B3FF);
		if (meter.immuneTicks() > 0)
			return new TargetStatus("IMMUNE  " + remaining(meter.immuneTicks(), elapsed), 0xAAAAAA);
		if (meter.challengeTicks() > 0)
			return new TargetStatus("IN CHALLENGE  " + remaining(meter.challengeTicks(), elapsed), 0xFFD54F);
		if (meter.cooldownTicks() > 0)
			return new TargetStatus("FRAME COOLDOWN  " + remaining(meter.cooldownTicks(), elapsed), 0xAAAAAA);
		return new TargetStatus("TARGET READY", 0x88FFAA);
	}

	/**
	 * Returns the cached entity for key or creates one of the given jujutsucraft type; gives null
	 * when the type is not registered, no level exists or setup fails, and null results are not
	 * cached, so creation is retried on later frames.
	 */
	private static Entity visual(String key, String type) {
		Entity existing = VISUALS.get(key);
		if (existing != null)
			return existing;
		Minecraft mc = Minecraft.m_91087_();
		EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft", type));
		if (entityType == null || mc.f_91073_ == null)
			return null;
		Entity entity = entityType.m_20615_(mc.f_91073_);
		if (entity == null)
			return null;
		entity.m_20242_(true);
		// This type is configured by reflection, through setTexture and the static DATA_cnt_skin
		// accessor set to 3; any missing member drops the visual.
		if (type.equals("entity_projection_sorcery")) {
			try {
				entity.getClass().getMethod("setTexture", String.class).invoke(entity, "entity_projection_sorcery");
				java.lang.reflect.Field field = entity.getClass().getField("DATA_cnt_skin");
				entity.m_20088_().m_135381_((EntityDataAccessor) field.get(null), 3);
			} catch (ReflectiveOperationException ex) {
				if (!warnedVisual) {
					warnedVisual = true;
					System.err.println("[Culling Naoya] Native frame visual lookup failed: " + ex);
				}
				return null;
			}
		}
		VISUALS.put(key, entity);
		return entity;
	}

	/**
	 * Writes the yaw both through the setter and into the paired field, and zeroes pitch the same
	 * way, so both stored values agree; living entities also get two more setter and field pairs.
	 */
	private static void setVisualRotation(Entity visual, float yaw) {
		visual.m_146922_(yaw);
		visual.f_19859_ = yaw;
		visual.m_146926_(0.0F);
		visual.f_19860_ = 0.0F;
		if (visual instanceof net.minecraft.world.entity.LivingEntity living) {
			living.m_5618_(yaw);
			living.f_20884_ = yaw;
			living.m_5616_(yaw);
			living.f_20886_ = yaw;
		}
	}

	/**
	 * Called every frame for cached entities: moves the visual to position, copies the local
	 * player's f_19797_, sets f_19854_ to f_19856_ to the same position, then renders at the
	 * camera-relative offset.
	 */
	private static void renderVisual(Entity visual, Vec3 position, RenderLevelStageEvent event,
			MultiBufferSource buffers) {
		Minecraft mc = Minecraft.m_91087_();
		Vec3 camera = event.getCamera().m_90583_();
		visual.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
		visual.f_19797_ = mc.f_91074_.f_19797_;
		visual.f_19854_ = position.f_82479_;
		visual.f_19855_ = position.f_82480_;
		visual.f_19856_ = position.f_82481_;

		mc.m_91290_().m_114384_(visual, position.f_82479_ - camera.f_82479_, position.f_82480_ - camera.f_82480_,
				position.f_82481_ - camera.f_82481_, visual.m_146908_(), event.getPartialTick(), event.getPoseStack(),
				buffers, 15728880);
	}

	@SubscribeEvent
	public static void hud(RenderGuiEvent.Post e) {
		// Hidden when there is no challenge path. With checkpoint 2 of 5 and 50 challenge ticks it
		// reads "FOLLOW YOUR FRAMES  2/5  2.5s", 35 pixels below the screen centre; the time
		// changes only when a new snapshot arrives.
		if (!valid() || state.challenge().isEmpty())
			return;
		Minecraft mc = Minecraft.m_91087_();
		String text = "FOLLOW YOUR FRAMES  " + state.checkpoint() + '/' + state.challenge().size() + "  "
				+ String.format(Locale.ROOT, "%.1fs", state.challengeTicks() / 20.0);
		e.getGuiGraphics().m_280137_(mc.f_91062_, text, mc.m_91268_().m_85445_() / 2, mc.m_91268_().m_85446_() / 2 + 35,
				0x88FFAA);
	}

	private NaoyaProjectionClient() {}
}
