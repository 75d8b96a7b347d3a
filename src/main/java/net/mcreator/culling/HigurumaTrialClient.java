/*
 * Keeps the client's copy of the trial state sent by the server, draws it as a HUD overlay, and
 * turns key or mouse presses into cursor and answer packets. accept stores each incoming View and
 * resets the fade and reveal counters when the session or round changes. tick advances those
 * counters once per client tick, and render reads them plus a fraction of a tick so the fades move
 * smoothly. All of these share the static fields below. For participants, the chosen option is
 * also written into another mod's player capability through reflection, so that mod's technique
 * selector shows and cycles the trial choices.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.lwjgl.glfw.GLFW;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HigurumaTrialClient {
	/**
	 * Latest state from the server; null means nothing is drawn, and it is cleared whenever the
	 * player or level is missing.
	 */
	private static HigurumaTrialNetwork.View view;
	/**
	 * Player tick value when view arrived; render subtracts it so the timer counts down locally
	 * between packets.
	 */
	private static int receivedAt;
	/**
	 * Choice index the player has selected, kept in step with the capability by
	 * NativeSelection.repair.
	 */
	private static int cursor;
	/**
	 * Set as soon as an answer is sent, so a second confirm press does nothing before the server's
	 * locked flag arrives.
	 */
	private static boolean submitted;
	/**
	 * Gates the guilt bar: it turns on once a round is ruled or round 2 begins, and turns off
	 * again only for a new session.
	 */
	private static boolean resultSeen;

	// Fade length and reveal delays for the names and answers on the HUD.
	private static final int FADE_TICKS = 12;
	/**
	 * Answers start fading in 20 and 40 ticks after the reveal begins, so Higuruma's answer
	 * appears before the defendant's.
	 */
	private static final int HIGURUMA_REVEAL_DELAY = 20;
	private static final int DEFENDANT_REVEAL_DELAY = 40;
	/**
	 * Ticks since the current round or answer phase began, capped at 24 by tick; drives the label
	 * and question-mark fades.
	 */
	private static int entryTicks;
	/**
	 * Ticks since both answers became valid, capped at 52, which is DEFENDANT_REVEAL_DELAY plus
	 * FADE_TICKS, the point where the last fade ends.
	 */
	private static int revealTicks;
	private static boolean revealStarted;

	/**
	 * Ensures warn prints only the first failure.
	 */
	private static boolean warned;

	/**
	 * Mode 0 is a clear message. It drops the view only when it names the zero UUID or the session
	 * being shown, so a clear for some other session leaves the current view alone.
	 */
	public static void accept(HigurumaTrialNetwork.View next) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
			view = null;
			return;
		}
		if (next.mode() == 0) {
			if (next.session().equals(new UUID(0L, 0L)) || view != null && view.session().equals(next.session())) {
				view = null;
				submitted = false;
			}
			return;
		}
		// A new session or round restarts the entry fade and cancels the reveal. Moving from mode
		// 1 to 2 within one round restarts only the entry fade.
		boolean fresh = view == null || !view.session().equals(next.session());
		boolean changed = fresh || view.round() != next.round();
		if (changed) {
			entryTicks = 0;
			revealTicks = 0;
			revealStarted = false;
		} else if (view.mode() == 1 && next.mode() == 2)
			entryTicks = 0;

		boolean answers = HigurumaTrialRules.valid(next.higurumaAnswer())
				&& HigurumaTrialRules.valid(next.defendantAnswer());
		// The reveal clock starts only the first time both answers are valid in a round, so later
		// updates in that round don't restart the animation.
		if (answers && !revealStarted) {
			revealStarted = true;
			revealTicks = 0;
		}
		if (fresh)
			resultSeen = false;
		// Example: an update for round 2 sets resultSeen even if this client joined after round 1
		// was ruled.
		if (next.ruled() || next.round() > 1)
			resultSeen = true;
		view = next;
		receivedAt = minecraft.f_91074_.f_19797_;
		// The server's cursor overrides the local one only on a new session or round, so updates
		// don't undo the player's own cycling.
		if (changed)
			cursor = next.cursor();
		// Follows the server's lock in both directions, so an unlock also clears the local
		// submitted flag.
		submitted = next.locked();
		if (next.participant()) {
			try {
				NativeSelection.repair(cursor, false);
			} catch (ReflectiveOperationException | RuntimeException exception) {
				warn(exception);
			}
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
			view = null;
			submitted = false;
			return;
		}
		if (view != null && view.mode() != 4) {
			if (entryTicks < 24)
				++entryTicks;
			if (revealStarted && revealTicks < 52)
				++revealTicks;
		}
		// Re-applied every tick so the capability keeps holding a trial choice; if its value is
		// not 0 to 2, repair writes back the current cursor.
		if (view != null && view.participant()) {
			try {
				cursor = NativeSelection.repair(cursor, false);
			} catch (ReflectiveOperationException | RuntimeException exception) {
				warn(exception);
			}
		}
	}

	/**
	 * Linear scan of all key mappings for the one whose name equals the prefixed id; returns null
	 * when none matches.
	 */
	private static KeyMapping key(String id) {
		for (KeyMapping mapping : Minecraft.m_91087_().f_91066_.f_92059_) {
			if (mapping.m_90860_().equals("key.jujutsucraft." + id))
				return mapping;
		}
		return null;
	}

	/**
	 * Only presses count, not releases or repeats; lowest priority means other handlers for the
	 * same key run first.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void keyPressed(InputEvent.Key event) {
		if (event.getAction() != GLFW.GLFW_PRESS)
			return;
		KeyMapping select = key("key_change_technique");
		KeyMapping activate = key("key_start_technique");
		input(select != null && select.m_90832_(event.getKey(), event.getScanCode()),
				activate != null && activate.m_90832_(event.getKey(), event.getScanCode()));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void mousePressed(InputEvent.MouseButton.Post event) {
		if (event.getAction() != GLFW.GLFW_PRESS)
			return;
		KeyMapping select = key("key_change_technique");
		KeyMapping activate = key("key_start_technique");
		input(select != null && select.m_90830_(event.getButton()),
				activate != null && activate.m_90830_(event.getButton()));
	}

	/**
	 * Does nothing unless a participant view exists. Select reports the repaired cursor to the
	 * server. Confirm is honoured only in mode 2, before any lock, and sends the answer for the
	 * current round once.
	 */
	private static void input(boolean selected, boolean activated) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (view == null || !view.participant() || minecraft.f_91074_ == null || minecraft.f_91080_ != null)
			return;
		try {
			if (selected) {
				// With cycled true, a valid value already in the capability wins; only an invalid
				// one makes repair step the cursor itself.
				cursor = NativeSelection.repair(cursor, true);
				HigurumaTrialNetwork.cursor(view.session(), cursor);
			}
			if (activated && view.mode() == 2 && !view.locked() && !submitted) {
				// Re-read just before sending, so the answer matches what the capability currently
				// holds.
				cursor = NativeSelection.repair(cursor, false);
				submitted = true;
				HigurumaTrialNetwork.answer(view.session(), view.round(), cursor);
			}
		} catch (ReflectiveOperationException | RuntimeException exception) {
			warn(exception);
		}
	}

	@SubscribeEvent
	public static void render(RenderGuiEvent.Post event) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (view == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_
				|| view.mode() == 6)
			return;
		GuiGraphics graphics = event.getGuiGraphics();
		int width = minecraft.m_91268_().m_85445_();
		int height = minecraft.m_91268_().m_85446_();
		// Ticks since the last update arrived; the paused mode keeps the clock frozen.
		int viewAge = Math.max(0, minecraft.f_91074_.f_19797_ - receivedAt);
		int remaining = Math.max(0, view.ticks() - (view.mode() == 4 ? 0 : viewAge));
		int centre = width / 2;
		// Header sits 17% down the screen but never above y 32.
		int top = Math.max(32, (int) (height * 0.17F));

		// Seconds round up: with ticks 200 and 45 ticks elapsed, remaining is 155 and (155 + 19) /
		// 20 shows 8s, and a single tick left still shows 1s.
		String title;
		if (view.mode() == 4)
			title = "Trial paused — domain clash";
		else if (view.mode() == 1)
			title = "Get ready • " + ((remaining + 19) / 20) + "s";
		else if (view.mode() == 2)
			title = "Round " + view.round() + "/2 • "
					+ (view.locked() || submitted ? "Answer locked" : ((remaining + 19) / 20) + "s");
		else
			title = "Round " + view.round() + "/2";
		graphics.m_280137_(minecraft.f_91062_, title, centre, top, 0xFFFFD580);

		// During preparation, participants get the rules and controls in place of the answer
		// panel.
		if (view.mode() == 1 && view.participant()) {
			compact(graphics, "Two rounds. Match Higuruma. No answer = Silence.", centre, top + 14, width, 0xFFFFFFFF);
			compact(graphics, "2 matches: Innocent • 1: Confiscation • 0: Death Penalty", centre, top + 27, width,
					0xFFD8D8D8);
			compact(graphics, "Silence vs Confess = Death Penalty", centre, top + 40, width, 0xFFFFB7A7);
			compact(graphics, controls(), centre, top + 53, width, 0xFFD8D8D8);
			return;
		}

		// Answers are shown only when both are 0 to 2; until then each side shows a question mark
		// that fades in with the labels.
		boolean revealed = HigurumaTrialRules.valid(view.higurumaAnswer())
				&& HigurumaTrialRules.valid(view.defendantAnswer());
		// Column offset from the centre is a quarter of the usable width, clamped to 58 to 100;
		// width 400 gives (400 - 32) / 4 = 92.
		int gap = Math.min(100, Math.max(58, (width - 32) / 4));
		// While paused the counters are frozen, so no partial tick is added and the fades hold
		// still.
		float exactDeltaTicks = view.mode() == 4 ? 0F : minecraft.m_91296_();
		float exactEntryTicks = entryTicks + exactDeltaTicks;
		float exactRevealTicks = revealTicks + exactDeltaTicks;
		// The defendant column starts FADE_TICKS later, so the two columns fade in one after the
		// other.
		fading(graphics, Component.m_237113_("HIGURUMA"), centre - gap, top + 17, 0xD8D8D8, exactEntryTicks, 0);
		fading(graphics, Component.m_237113_("DEFENDANT"), centre + gap, top + 17, 0xD8D8D8, exactEntryTicks,
				FADE_TICKS);
		Component higurumaChoice = Component.m_237113_(revealed
						? HigurumaTrialRules.name(view.higurumaAnswer()).toUpperCase(Locale.ROOT)
						: "?").m_130940_(ChatFormatting.BOLD);
		Component defendantChoice = Component.m_237113_(revealed
						? HigurumaTrialRules.name(view.defendantAnswer()).toUpperCase(Locale.ROOT)
						: "?").m_130940_(ChatFormatting.BOLD);
		fading(graphics, higurumaChoice, centre - gap, top + 31, 0xFFD580,
				revealed ? exactRevealTicks : exactEntryTicks, revealed ? HIGURUMA_REVEAL_DELAY : 0);
		fading(graphics, defendantChoice, centre + gap, top + 31, 0xFFD580,
				revealed ? exactRevealTicks : exactEntryTicks, revealed ? DEFENDANT_REVEAL_DELAY : FADE_TICKS);
		// The verdict text depends only on whether the two answers are equal.
		if (view.ruled() && revealed) {
			boolean innocent = view.higurumaAnswer() == view.defendantAnswer();
			Component turningPoint = Component.m_237113_(innocent ? "INNOCENT" : "GUILTY")
					.m_130940_(ChatFormatting.BOLD);
			graphics.m_280653_(minecraft.f_91062_, turningPoint, centre, top + 49,
					innocent ? 0xFF73CA8D : 0xFFE34444);
		} else if (view.mode() == 2 && view.participant()) {
			graphics.m_280137_(minecraft.f_91062_, view.locked() || submitted
							? "Waiting for both answers…" : controls(), centre, top + 49,
					0xFFD8D8D8);
		} else if (revealed)
			graphics.m_280137_(minecraft.f_91062_, "Judgeman is hearing the answers…", centre, top + 49,
					0xFFD8D8D8);

		// Without resultSeen the guilt bar stays hidden.
		if (!resultSeen)
			return;
		int barWidth = Math.min(180, width - 24);
		int left = centre - barWidth / 2;
		int y = top + 78;
		double visibleGuilt = view.guilt();
		// Progress is 0 while 60 or more ticks remain and reaches 1 at 20; with 40 remaining it is
		// 0.5, so a move from 20 to 60 draws 40.
		if ((view.mode() == 5 || view.mode() == 4)
				&& view.guilt() != view.previousGuilt()) {
			// Animate the bar from the previous guilt to the new one as the timer runs down.
			double animationProgress = Math.min(1D, Math.max(0, 60 - remaining) / 40D);
			visibleGuilt = view.previousGuilt()
					+ (view.guilt() - view.previousGuilt()) * animationProgress;
		}
		// The colour follows the target guilt, not the animated value: red at 100 or more, amber
		// above 0, green at 0.
		int fill = view.guilt() >= 100 ? 0xFFE34444 : view.guilt() > 0 ? 0xFFE8B34E : 0xFF73CA8D;
		graphics.m_280137_(minecraft.f_91062_, "GUILT " + (int) Math.round(visibleGuilt) + "%", centre,
				y - 10, 0xFFFFFFFF);
		graphics.m_280509_(left, y, left + barWidth, y + 7, 0xB0222228);
		// The fill is inset one pixel and scaled by visibleGuilt percent; a bar width of 180 at
		// 50% gives 178 * 50 / 100 = 89 pixels.
		graphics.m_280509_(left + 1, y + 1, left + 1 + (int) Math.round((barWidth - 2) * visibleGuilt / 100D),
				y + 6, fill);
	}

	/**
	 * Smoothstep over FADE_TICKS from startTick; 6 ticks in gives progress 0.5, eased 0.5 and
	 * alpha round(127.5) = 128.
	 */
	private static int fadeAlpha(float exactAge, int startTick) {
		float progress = Math.max(0F, Math.min(1F, (exactAge - startTick) / (float) FADE_TICKS));
		float eased = progress * progress * (3F - 2F * progress);
		return Math.round(255F * eased);
	}

	private static void fading(GuiGraphics graphics, Component text, int x, int y, int rgb, float exactAge,
							   int startTick) {
		int alpha = fadeAlpha(exactAge, startTick);
		// Alpha under 4 draws nothing, so the first moments of each fade are skipped.
		if (alpha < 4)
			return;
		// The computed alpha replaces the top byte of the colour.
		graphics.m_280653_(Minecraft.m_91087_().f_91062_, text, x, y, alpha << 24 | rgb & 0xFFFFFF);
	}

	/**
	 * Scales a line down uniformly to fit the width minus 24, never up; width 300 and a 345-pixel
	 * line give 276 / 345 = 0.8. Math.max(1, ...) keeps empty text from dividing by zero.
	 */
	private static void compact(GuiGraphics graphics, String text, int centre, int y, int width, int rgb) {
		Font font = Minecraft.m_91087_().f_91062_;
		float scale = Math.min(1F, (width - 24F) / Math.max(1, font.m_92895_(text)));
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_(centre, y, 0F);
		graphics.m_280168_().m_85841_(scale, scale, 1F);
		graphics.m_280137_(font, text, 0, 0, rgb);
		graphics.m_280168_().m_85849_();
	}

	/**
	 * Builds the hint from the bound keys' display names, falling back to fixed names when a
	 * binding is missing.
	 */
	private static String controls() {
		KeyMapping select = key("key_change_technique");
		KeyMapping activate = key("key_start_technique");
		return (select == null ? "Change technique" : select.m_90863_().getString()) + " Select • "
				+ (activate == null ? "Activate technique" : activate.m_90863_().getString())
				+ " Confirm";
	}

	// Writes the trial choice into JujutsuCraft's player technique selection through reflection.
	private static final class NativeSelection {
		/**
		 * Looked up by class name on first use; it stays null, so the lookup is retried, until it
		 * succeeds.
		 */
		private static Capability<Object> capability;
		/**
		 * Keyed by field name only, so the class of the first object seen decides which Field each
		 * name maps to.
		 */
		private static final Map<String, Field> fields = new HashMap<>();

		/**
		 * getField finds only public fields; a missing one throws NoSuchFieldException, which
		 * callers pass to warn.
		 */
		private static Field field(Object v, String n) throws ReflectiveOperationException {
			Field f = fields.get(n);
			if (f == null) {
				f = v.getClass().getField(n);
				fields.put(n, f);
			}
			return f;
		}

		/**
		 * Returns previous when the player or the capability data is absent. Otherwise the stored
		 * double is rounded; a value of 0 to 2 is kept, and any other value becomes previous. With
		 * cycled true, previous first steps by one, going back when m_6144_ is true; floorMod
		 * wraps it, so 0 stepping back gives 2. Name, zero costs and both flags are then rewritten
		 * on every call.
		 */
		static int repair(int previous, boolean cycled) throws ReflectiveOperationException {
			LocalPlayer player = Minecraft.m_91087_().f_91074_;
			if (player == null)
				return previous;
			if (capability == null) {
				capability = (Capability<Object>) Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables")
						.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			}
			Object v = player.getCapability(capability).orElse(null);
			if (v == null)
				return previous;
			int current = (int) Math.round(field(v, "PlayerSelectCurseTechnique").getDouble(v));
			int selected = HigurumaTrialRules.valid(current) ? current
					: cycled ? Math.floorMod(previous + (player.m_6144_() ? -1 : 1), 3) : previous;
			field(v, "PlayerSelectCurseTechnique").setDouble(v, selected);
			field(v, "PlayerSelectCurseTechniqueName").set(v,
					HigurumaTrialRules.name(selected));
			field(v, "PlayerSelectCurseTechniqueCost").setDouble(v, 0D);
			field(v, "PlayerSelectCurseTechniqueCostOrgin").setDouble(v, 0D);
			field(v, "PhysicalAttack").setBoolean(v, true);
			field(v, "PassiveTechnique").setBoolean(v, false);
			return selected;
		}
	}

	private static void warn(Exception exception) {
		if (!warned) {
			warned = true;
			System.err.println("[Culling Trial HUD] Native selection lookup failed: " + exception);
		}
	}

	private HigurumaTrialClient() {
	}
}
