/*
 * Hooks into the neat health-bar mod, when it is loaded, by swapping its static config instance
 * for a dynamic proxy, and draws player health bars itself. At the end of each client tick,
 * onClientTick wraps each new config instance it sees. It then reads the real option values from
 * the unwrapped object into an immutable Settings snapshot held in a static field. After each
 * living entity renders, renderPlayerBar reads that snapshot and draws a bar and text above
 * qualifying players. Any reflective, runtime or linkage failure latches failed, puts the
 * unwrapped config back and leaves settings null, which stops both paths.
 */
package net.mcreator.culling;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.scores.Team;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Registers the static SubscribeEvent methods on the Forge event bus, on the client side only.
 */
@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CullingNeatCompatibility {
	// Entity ids that never get a Neat health bar, added to the user's configured blacklist
	private static final List<String> PROPS = List.of(
			"jujutsucraft:domain_expansion_entity", "jujutsucraft:rock_fragment",
			"jujutsucraft:entity_sand_stone", "jujutsucraft:entity_jinichi_domain_1",
			"jujutsucraft:entity_jinichi_domain_2", "jujutsucraft:entity_domain_kugisaki",
			"jujutsucraft:entity_domain_inumaki", "jujutsucraft:entity_rozetsu_domain",
			"jujutsucraft:entity_domain_uro", "jujutsucraft:entity_domain_ishigori",
			"jujutsucraft:entity_malevolent_shrine", "jujutsucraft:entity_malevolent_shrine_2",
			"jujutsucraft:entity_unlimited_void", "jujutsucraft:entity_womb_profusion",
			"jujutsucraft:entity_chimera_shadow_garden", "jujutsucraft:entity_time_cell_moon_palace",
			"jujutsucraft:entity_witness_stand", "jujutsucraft:entity_guillotine");
	/**
	 * Handles to NeatConfig's static fields instance and draw, resolved once on the first tick
	 * that finds the mod.
	 */
	private static Field configField;
	private static Field drawField;
	/**
	 * Declared type of instance; the proxy implements it and read() looks up getters on it.
	 */
	private static Class<?> access;
	/**
	 * original is the unwrapped config that every read goes to; wrapper is the installed proxy,
	 * compared by identity to detect when the static field has been reassigned.
	 */
	private static Object original;
	private static Object wrapper;
	/**
	 * Set by any failure and never cleared, so integration stays off for the rest of the session.
	 */
	private static boolean failed;
	/**
	 * Snapshot for the renderer; null means draw nothing, whether draw is off, no tick has
	 * completed yet, or integration failed.
	 */
	private static Settings settings;
	/**
	 * lastBlacklist copies the last configured list and mergedBlacklist holds its merged result,
	 * so repeated equal lists reuse one merged copy.
	 */
	private static List<?> lastBlacklist;
	private static List<?> mergedBlacklist;

	private CullingNeatCompatibility() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Only the end phase runs, so the snapshot is rebuilt once per tick; a failed state or an
		// absent mod skips all reflection.
		if (event.phase != TickEvent.Phase.END || failed || !ModList.get().isLoaded("neat"))
			return;
		try {
			if (configField == null) {
				Class<?> config = Class.forName("vazkii.neat.NeatConfig");
				configField = config.getField("instance");
				drawField = config.getField("draw");
				access = configField.getType();
			}
			Object live = configField.get(null);
			// A null instance means there is nothing to wrap yet; the next tick retries and
			// settings keeps its previous value.
			if (live == null)
				return;
			// An identity mismatch means either the first run or a freshly assigned config, which
			// is then wrapped in turn; delegate pins that instance inside the handler.
			// Proxy.newProxyInstance accepts only interfaces, so a class-typed field throws
			// IllegalArgumentException here and lands in the catch.
			if (live != wrapper) {
				original = live;
				Object delegate = live;
				// Wrap Neat's config so it skips players (drawn here instead) and blacklists the prop entities
				wrapper = Proxy.newProxyInstance(access.getClassLoader(), new Class<?>[] { access }, (proxy, method, arguments) -> {
					// Returning false hides Neat's own player bars, while read() still sees the
					// real value through original, so settings.players keeps the user's choice.
					if (method.getName().equals("showOnPlayers"))
						return false;
					try {
						// Every other call goes to the pinned delegate; a blacklist result that is
						// a List comes back merged.
						Object result = method.invoke(delegate, arguments);
						return method.getName().equals("blacklist") && result instanceof List<?> list
								? mergeBlacklist(list)
								: result;
					} catch (InvocationTargetException invocation) {
						// Rethrows the target's own exception rather than the reflective wrapper.
						throw invocation.getCause();
					}
				});
				configField.set(null, wrapper);
			}
			// With draw off, clearing settings also hides the bars drawn here; the wrapper stays
			// installed.
			if (!drawField.getBoolean(null)) {
				settings = null;
				return;
			}
			// Each getter must return the boxed type cast here; a missing method or another type
			// throws and ends in the catch below.
			settings = new Settings(flag("showOnPlayers"), flag("renderInF1"), flag("showFullHealth"),
					flag("showOnlyFocused"), integer("maxDistance"), integer("maxDistanceWithoutLineOfSight"),
					(Double) read("heightAbove"), flag("showCurrentHP"), flag("showMaxHP"), flag("showPercentage"),
					flag("drawBackground"), integer("plateSize"), integer("barHeight"));
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
			settings = null;
			failed = true;
			// Restores only while our proxy is still the installed value, so a config assigned
			// since then is not overwritten.
			if (configField != null && wrapper != null) {
				try {
					if (configField.get(null) == wrapper)
						configField.set(null, original);
				} catch (ReflectiveOperationException | RuntimeException restoreFailure) {
					// A failed restore is attached to the main failure so the single warning shows
					// both.
					failure.addSuppressed(restoreFailure);
				}
			}
			LogUtils.getLogger().warn("Culling could not integrate with this Neat build", failure);
		}
	}

	private static List<?> mergeBlacklist(List<?> configured) {
		// Example: configured ["a", the rock_fragment id] yields 19 ids in order a, rock_fragment,
		// then the other 17 PROPS, because LinkedHashSet keeps first insertion order and drops the
		// duplicate.
		if (!configured.equals(lastBlacklist)) {
			LinkedHashSet<Object> ids = new LinkedHashSet<>(configured);
			ids.addAll(PROPS);
			// List.copyOf rejects null elements, so a configured list holding null makes this
			// throw out of the proxy call.
			mergedBlacklist = List.copyOf(ids);
			lastBlacklist = List.copyOf(configured);
		}
		return mergedBlacklist;
	}

	private static Object read(String name) throws ReflectiveOperationException {
		// Invokes on original, never the proxy, so showOnPlayers reports the real setting.
		return access.getMethod(name).invoke(original);
	}

	private static boolean flag(String name) throws ReflectiveOperationException {
		return (Boolean) read(name);
	}

	private static int integer(String name) throws ReflectiveOperationException {
		return (Integer) read(name);
	}

	@SubscribeEvent
	public static void renderPlayerBar(RenderLivingEvent.Post<?, ?> event) {
		// Reads the field once so a whole frame uses one snapshot even if a tick replaces it.
		Settings cfg = settings;
		if (cfg == null || !cfg.players() || !(event.getEntity() instanceof Player target)
				|| !target.m_6084_() || target.m_20145_() || target.m_5833_())
			return;
		Minecraft mc = Minecraft.m_91087_();
		Entity camera = mc.m_91288_();
		// Also skips when there is no camera entity, the camera is the target, the options flag is
		// set while renderInF1 is off, or the team rule rejects the viewer.
		if (camera == null || camera == target || mc.f_91066_.f_92062_ && !cfg.showInF1()
				|| !teamAllowsBar(target, camera.m_5647_()))
			return;
		// Past maxDistance nothing is drawn; between maxDistanceWithoutLineOfSight and maxDistance
		// the camera must also be a living entity whose check on the target passes.
		float distance = target.m_20270_(camera);
		if (distance > cfg.distance())
			return;
		if (distance > cfg.throughWalls() && !(camera instanceof LivingEntity viewer && viewer.m_142582_(target)))
			return;
		// With showOnlyFocused, the crosshair hit must be exactly this player.
		if (cfg.focused() && (!(mc.f_91077_ instanceof EntityHitResult hit) || hit.m_82443_() != target))
			return;
		float max = target.m_21233_();
		float health = target.m_21223_();
		// A non-positive maximum is rejected before the division below; with showFullHealth off,
		// players at or above max are skipped.
		if (max <= 0 || !cfg.showFull() && health >= max)
			return;
		// Clamped because health may exceed max: 30 of 20 gives 1.0.
		float ratio = Math.max(0.0F, Math.min(1.0F, health / max));
		// plateSize serves as the half-width, at least 8; the bar height is at least 1.
		float half = Math.max(8, cfg.width());
		float height = Math.max(1, cfg.barHeight());
		String text = healthText(cfg, health, max, ratio);
		PoseStack pose = event.getPoseStack();
		MultiBufferSource buffers = event.getMultiBufferSource();
		// The push and the pop in finally keep the event's pose stack balanced even if drawing
		// throws.
		pose.m_85836_();
		try {
			pose.m_85837_(0.0D, target.m_20206_() + cfg.height(), 0.0D);
			pose.m_252781_(mc.m_91290_().m_253208_());
			pose.m_85841_(-0.0267F, -0.0267F, 0.0267F);
			Matrix4f matrix = pose.m_85850_().m_252922_();
			VertexConsumer quads = buffers.m_6299_(RenderType.m_269166_());
			// quad splits 0xA0000000 into alpha 160 and black; the background, base and fill use
			// distinct z values so no two layers share a depth.
			if (cfg.background())
				quad(quads, matrix, -half - 2.0F, -2.0F, half + 2.0F, height + 2.0F, 0.020F, 0xA0000000);
			quad(quads, matrix, -half, 0.0F, half, height, 0.010F, 0xFF323232);
			// Fill runs from -half to -half + 2 * half * ratio: with half 25 and ratio 0.68 it
			// ends at 9.
			if (ratio > 0.0F) {
				// Dividing by 3 keeps the first argument between 0 and about 0.33, for example
				// 0.17 at half health.
				int rgb = Mth.m_14169_(ratio / 3.0F, 0.88F, 1.0F);
				quad(quads, matrix, -half, 0.0F, -half + 2.0F * half * ratio, height, 0.000F,
						0xFF000000 | rgb);
			}
			// No text is drawn when current, maximum and percentage are all off.
			if (!text.isEmpty()) {
				pose.m_85837_(0.0D, -6.0D, -0.02D);
				pose.m_85841_(0.6F, 0.6F, 1.0F);
				mc.f_91062_.m_271703_(text, -mc.f_91062_.m_92895_(text) / 2.0F, 0.0F, 0xFFFFFFFF, true,
						pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
			}
		} finally {
			pose.m_85849_();
		}
	}

	private static boolean teamAllowsBar(Player target, Team viewerTeam) {
		Team targetTeam = target.m_5647_();
		// Players without a team always get a bar.
		if (targetTeam == null)
			return true;
		boolean sameTeam = targetTeam.m_83536_(viewerTeam);
		// The target team's visibility rule decides; sameTeam settles the two HIDE cases.
		return switch (targetTeam.m_7470_()) {
			case ALWAYS -> true;
			case NEVER -> false;
			case HIDE_FOR_OTHER_TEAMS -> sameTeam;
			case HIDE_FOR_OWN_TEAM -> !sameTeam;
		};
	}

	private static String healthText(Settings cfg, float health, float max, float ratio) {
		// Example: health 13.6, max 20, ratio 0.68 with all three options gives "14 / 20  68%";
		// percentage alone gives "68%".
		String value = cfg.current() ? Integer.toString(Math.round(health)) : "";
		if (cfg.maximum())
			value += (value.isEmpty() ? "" : " / ") + Math.round(max);
		if (cfg.percentage())
			value += (value.isEmpty() ? "" : "  ") + Math.round(ratio * 100.0f) + "%";
		return value;
	}

	private static void quad(VertexConsumer out, Matrix4f matrix, float left, float top, float right,
			float bottom, float z, int argb) {
		// The unsigned shift keeps alpha in 0..255, so 0xFF000000 yields 255 rather than -1.
		int a = argb >>> 24;
		int r = (argb >> 16) & 255;
		int g = (argb >> 8) & 255;
		int b = argb & 255;
		// Emits the four corners as one quad, in the order left-top, left-bottom, right-bottom,
		// right-top.
		out.m_252986_(matrix, left, top, z).m_6122_(r, g, b, a).m_5752_();
		out.m_252986_(matrix, left, bottom, z).m_6122_(r, g, b, a).m_5752_();
		out.m_252986_(matrix, right, bottom, z).m_6122_(r, g, b, a).m_5752_();
		out.m_252986_(matrix, right, top, z).m_6122_(r, g, b, a).m_5752_();
	}

	/**
	 * Components in the order filled each tick: players, showInF1, showFull, focused, distance,
	 * throughWalls, height, current, maximum, percentage, background, width and barHeight map to
	 * showOnPlayers, renderInF1, showFullHealth, showOnlyFocused, maxDistance,
	 * maxDistanceWithoutLineOfSight, heightAbove, showCurrentHP, showMaxHP, showPercentage,
	 * drawBackground, plateSize and barHeight.
	 */
	private record Settings(boolean players, boolean showInF1, boolean showFull, boolean focused, int distance,
			int throughWalls, double height, boolean current, boolean maximum, boolean percentage,
			boolean background, int width, int barHeight) {
	}
}
