/*
 * Plays client-side music driven by server messages passed to handle and by the client tick
 * handler. It keeps at most one base track (a random normal or danger playlist pick, or a combat
 * track named by the server) and one special sound that follows a carrier player, plus one-shot
 * transition cues. All of this state lives in static fields. nextPrivateTrackTick, counted in
 * clientTicks, decides when the tick handler may start the next playlist track. A combat track
 * that ends or is cut off is reported back to CullingMusicSystem at most once, and
 * HakariJackpotMusicClient playback blocks or overrides the base music.
 */
package net.mcreator.culling;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class CullingMusicClient {
	/**
	 * Each name becomes the sound culling:<name>; the_shadow appears in both lists.
	 */
	private static final String[] NORMAL_TRACKS = {"takagi_vs_tadori", "be_prepared", "cursed_corpse", "straw_doll", "power_of_special_grade", "jujutsu_kaisen", "memories", "hurt", "limitless", "no_hesitation", "arrogance", "recapture", "equilibrium", "red_scale", "fluctuations", "nobara", "detestable_person", "operation", "hidden_side", "colony", "turbulence", "fight_again", "predestined_harmony", "stalemate_and_conquer", "acrux", "help_you", "red_is", "the_shadow", "ripple", "disaster", "changing_world"};

	private static final String[] DANGER_TRACKS = {"source_of_curse", "ryomen_sukuna", "the_scariest", "curse_womb", "unfair_reality", "the_search", "toji", "fellow_corpses", "with_rage", "little_hand", "domain_expansion", "dull_knife", "awaken", "cold_open", "one_more_time", "lineage", "rings_the_bell", "shoreline", "curse", "the_shadow", "devour", "intruder"};

	/**
	 * Ordered by rank: the escalation check in the state handler relies on COMBAT > DANGER > NORMAL. JACKPOT and AWAKENING serve as
	 * special-sound priorities.
	 */
	private static final int NORMAL = 0;
	private static final int DANGER = 1;
	private static final int COMBAT = 2;
	private static final int JACKPOT = 3;
	/**
	 * Awakening specials also play at volume 1.0 instead of 0.4 and stop jackpot and all RECORDS
	 * sounds when they start.
	 */
	private static final int AWAKENING = 4;

	/**
	 * Stays false until the first state message, and vanilla background music is only suppressed
	 * after that.
	 */
	private static boolean receivedState;
	private static boolean unlocked;
	private static boolean baseMusicEnabled = true;
	private static boolean inCombat;
	private static boolean inDanger;
	private static int clientTicks;
	private static int nextPrivateTrackTick;
	private static int lastPrivateMode = -1;
	/**
	 * Last pick per playlist, so chooseDifferent avoids playing the same track twice in a row.
	 */
	private static String lastNormal;
	private static String lastDanger;

	private static PlaylistSound baseSound;
	/**
	 * Rank of baseSound, or -1 when none plays; it is compared with the wanted rank to decide on
	 * escalation.
	 */
	private static int baseMode = -1;
	private static UUID combatSessionId;
	/**
	 * Lets the in_combat cue play once per session even when the server sends further tracks under
	 * the same session id.
	 */
	private static UUID lastTransitionCombatSessionId;
	private static int combatSequence;
	/**
	 * Ensures reportCombatFinished is sent at most once per combat track.
	 */
	private static boolean combatReported;

	private static MovingSpecialSound specialSound;
	private static UUID specialCarrierId;
	/**
	 * -1 when no special plays, so a special of any priority from 0 up may start.
	 */
	private static int specialPriority = -1;

	static {
		// Registers the static handlers when the class is first initialized, which happens on
		// first use such as a call to handle.
		MinecraftForge.EVENT_BUS.register(CullingMusicClient.class);
	}

	private CullingMusicClient() {
	}

	/**
	 * Unknown message types are ignored.
	 */
	public static void handle(CullingMusicSystem.MusicMessage message) {
		switch (message.type()) {
			case 0 ->
					handleState(message.unlocked(), message.inCombat(), message.inDanger());
			case 1 ->
					startCombat(message.sessionId(), message.sequence(), message.track());
			case 2 ->
					startSpecial(message.carrierId(), message.track(), message.radius(), message.priority());
			case 3 ->
					stopSpecial(message.carrierId(), message.priority());
			case 4 ->
					stopEverything();
			case 5 ->
					setBaseMusicEnabled(message.baseMusicEnabled());
			default -> {
			}
		}
	}

	private static void handleState(boolean newUnlocked, boolean newCombat, boolean newDanger) {
		receivedState = true;
		// Entering danger during combat does not count, so the in_danger cue only plays for danger
		// alone.
		boolean enteredDanger = !inDanger && newDanger && !newCombat;
		boolean leftDanger = inDanger && !newDanger;
		boolean leftHigherState = (inCombat && !newCombat) || leftDanger;

		unlocked = newUnlocked;
		inCombat = newCombat;
		inDanger = newDanger;

		if (!unlocked) {
			stopEverything();
			return;
		}

		// When nothing plays, dropping out of combat or danger delays the next playlist track by
		// at least 400 ticks; Math.max keeps any later time already set.
		if (leftHigherState && baseSound == null && specialSound == null)
			nextPrivateTrackTick = Math.max(nextPrivateTrackTick, clientTicks + 400);

		// A danger playlist track is cut off as soon as danger ends instead of playing out.
		if (leftDanger && baseMode == DANGER && baseSound != null) {
			stopBaseImmediately(false);
			nextPrivateTrackTick = Math.max(nextPrivateTrackTick, clientTicks + 400);
		}

		int wanted = inCombat ? COMBAT : (inDanger ? DANGER : NORMAL);
		// Escalation by rank: a NORMAL (0) track stops when DANGER (1) is wanted, but a COMBAT (2)
		// track keeps playing after combat ends.
		if (baseSound != null && baseMode < wanted)
			stopBaseImmediately(false);

		if (enteredDanger)
			playTransitionSound("in_danger");

		// Skipped after leaving a higher state so the delay set above holds; without a level the
		// start is retried through the tick handler about 20 ticks later.
		if (unlocked && baseMusicEnabled && !newCombat && !leftHigherState && specialSound == null && baseSound == null) {
			if (Minecraft.m_91087_().f_91073_ != null)
				startPrivateTrack(newDanger ? DANGER : NORMAL);
			else
				nextPrivateTrackTick = clientTicks + 20;
		}
	}

	private static void startCombat(UUID sessionId, int sequence, ResourceLocation track) {
		// A combat track is dropped when music is locked or disabled, a special plays, or jackpot
		// music plays.
		if (!unlocked || !baseMusicEnabled || specialSound != null
				|| HakariJackpotMusicClient.isPlaying())
			return;
		// Passing true reports a previous unreported combat track before it is replaced.
		stopBaseImmediately(true);
		if (!sessionId.equals(lastTransitionCombatSessionId)) {
			playTransitionSound("in_combat");
			lastTransitionCombatSessionId = sessionId;
		}
		combatSessionId = sessionId;
		combatSequence = sequence;
		combatReported = false;
		baseMode = COMBAT;
		baseSound = new PlaylistSound(track, 0.4F);
		Minecraft.m_91087_().m_91106_().m_120367_(baseSound);
	}

	private static void startSpecial(UUID carrierId, ResourceLocation track, float radius, int priority) {
		// Equal or higher priority replaces the current special: with JACKPOT (3) playing,
		// AWAKENING (4) takes over, while the reverse is ignored.
		if (!unlocked || priority < specialPriority)
			return;
		// Marks combat as reported first, so cutting it for the special does not notify the
		// server.
		abandonCombatForSpecial();
		stopBaseImmediately(false);
		stopSpecialImmediately();
		if (priority == AWAKENING) {
			HakariJackpotMusicClient.stopAllForAwakening();
			Minecraft.m_91087_().m_91106_().m_120386_(null, SoundSource.RECORDS);
			Minecraft.m_91087_().m_91397_().m_120186_();
		}
		specialCarrierId = carrierId;
		specialPriority = priority;
		specialSound = new MovingSpecialSound(carrierId, track, radius, priority == AWAKENING ? 1.0F : 0.4F);
		Minecraft.m_91087_().m_91106_().m_120367_(specialSound);
	}

	private static void stopSpecial(UUID carrierId, int priority) {
		// Only a stop naming the current carrier and priority takes effect, so stale stops for
		// replaced specials are ignored.
		if (specialSound == null || !carrierId.equals(specialCarrierId) || priority != specialPriority)
			return;
		stopSpecialImmediately();
		nextPrivateTrackTick = clientTicks + 400;
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		// Counts even without a level, so scheduled ticks keep passing while no world is loaded.
		clientTicks++;
		HakariJackpotMusicClient.tickPlayback();
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null || minecraft.f_91073_ == null)
			return;

		if (receivedState) {
			// Keeps vanilla background music from playing over the playlist once
			// the first state message has arrived.
			minecraft.m_91397_().m_120186_();
		}

		// An age above 5 gives a new sound a few ticks before the m_120403_ check can clear it as
		// ended.
		if (specialSound != null && specialSound.age > 5 && !minecraft.m_91106_().m_120403_(specialSound)) {
			specialSound = null;
			specialCarrierId = null;
			specialPriority = -1;
			nextPrivateTrackTick = clientTicks + 400;
		}

		// A base track that ends by itself goes through finishBaseNaturally, which reports combat
		// and schedules the next track.
		if (baseSound != null && baseSound.age > 5 && !minecraft.m_91106_().m_120403_(baseSound))
			finishBaseNaturally();

		if (!unlocked || !baseMusicEnabled || specialSound != null
				|| baseSound != null || HakariJackpotMusicClient.isPlaying())
			return;

		// During combat nothing starts here, because combat tracks come only from server messages.
		if (!inCombat && clientTicks >= nextPrivateTrackTick) {
			int wanted = inDanger ? DANGER : NORMAL;
			startPrivateTrack(wanted);
		}
	}

	private static void startPrivateTrack(int mode) {
		if (HakariJackpotMusicClient.isPlaying())
			return;
		Minecraft minecraft = Minecraft.m_91087_();
		String[] tracks = mode == DANGER ? DANGER_TRACKS : NORMAL_TRACKS;
		String previous = mode == DANGER ? lastDanger : lastNormal;
		// Reads the level's random source, so callers check that a level exists first.
		String selected = chooseDifferent(tracks, previous, minecraft.f_91073_.f_46441_);
		if (mode == DANGER)
			lastDanger = selected;
		else
			lastNormal = selected;
		lastPrivateMode = mode;
		baseMode = mode;
		// Danger tracks play at 0.4 and normal tracks at 0.2.
		baseSound = new PlaylistSound(new ResourceLocation("culling", selected), mode == DANGER ? 0.4F : 0.2F);
		minecraft.m_91106_().m_120367_(baseSound);
	}

	private static void playTransitionSound(String soundId) {
		Minecraft.m_91087_().m_91106_().m_120367_(new TransitionSound(
				new ResourceLocation("culling", soundId)));
	}

	private static void finishBaseNaturally() {
		// Captured before the reset below, which sets baseMode to -1.
		int finishedMode = baseMode;
		if (finishedMode == COMBAT && !combatReported) {
			combatReported = true;
			CullingMusicSystem.reportCombatFinished(combatSessionId, combatSequence);
		}
		baseSound = null;
		baseMode = -1;
		combatSessionId = null;
		// Normal tracks wait 400 ticks plus a random extra, danger tracks 200 plus a random extra,
		// and combat a flat 400.
		if (finishedMode == NORMAL) {
			nextPrivateTrackTick = clientTicks + 400 + RandomSource.m_216327_().m_188503_(501);
		} else if (finishedMode == DANGER) {
			nextPrivateTrackTick = clientTicks + 200 + RandomSource.m_216327_().m_188503_(301);
		} else {
			nextPrivateTrackTick = clientTicks + 400;
		}
	}

	private static void interruptCombatIfNeeded() {
		// Reports only a combat track that still has its session and has not been reported.
		if (baseMode == COMBAT && !combatReported && combatSessionId != null) {
			combatReported = true;
			CullingMusicSystem.reportCombatFinished(combatSessionId, combatSequence);
		}
	}

	private static void abandonCombatForSpecial() {
		// Marks interrupted combat music as reported without notifying the server.
		if (baseMode == COMBAT)
			combatReported = true;
	}

	/**
	 * reportCombat separates a replacement, which reports interrupted combat, from a plain stop.
	 */
	private static void stopBaseImmediately(boolean reportCombat) {
		if (baseSound == null)
			return;
		if (reportCombat) {
			interruptCombatIfNeeded();
		}
		Minecraft.m_91087_().m_91106_().m_120399_(baseSound);
		baseSound = null;
		baseMode = -1;
		combatSessionId = null;
	}

	private static void stopSpecialImmediately() {
		if (specialSound != null)
			Minecraft.m_91087_().m_91106_().m_120399_(specialSound);
		specialSound = null;
		specialCarrierId = null;
		specialPriority = -1;
	}

	private static void stopEverything() {
		// Must come before stopBaseImmediately, which clears the combatSessionId the report needs.
		interruptCombatIfNeeded();
		stopBaseImmediately(false);
		stopSpecialImmediately();
		nextPrivateTrackTick = clientTicks + 400;
	}

	/**
	 * Enabling starts a track at once when nothing blocks it; otherwise Math.min brings the next
	 * start forward to within 20 ticks but keeps an earlier time.
	 */
	private static void setBaseMusicEnabled(boolean enabled) {
		baseMusicEnabled = enabled;
		if (!enabled) {
			stopBaseImmediately(false);
		} else if (unlocked && !inCombat && specialSound == null && baseSound == null
				&& Minecraft.m_91087_().f_91073_ != null) {
			startPrivateTrack(inDanger ? DANGER : NORMAL);
		} else {
			nextPrivateTrackTick = Math.min(nextPrivateTrackTick, clientTicks + 20);
		}
	}

	/**
	 * Clears the base the same way a special start does: combat is marked reported without a
	 * server message, and RECORDS sounds stop.
	 */
	public static void beginJackpotOverride() {
		abandonCombatForSpecial();
		stopBaseImmediately(false);
		Minecraft.m_91087_().m_91106_().m_120386_(null, SoundSource.RECORDS);
		Minecraft.m_91087_().m_91397_().m_120186_();
	}

	public static void endJackpotOverride() {
		// Resumes the playlist at least 400 ticks after the jackpot ends.
		nextPrivateTrackTick = Math.max(nextPrivateTrackTick, clientTicks + 400);
	}

	public static boolean isAwakeningMusicActive() {
		return specialSound != null && specialPriority == AWAKENING;
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Returns everything to defaults, so the next session waits for a new state message before
		// music or suppression starts.
		HakariJackpotMusicClient.stopAllForAwakening();
		stopEverything();
		receivedState = false;
		unlocked = false;
		inCombat = false;
		inDanger = false;
		baseMusicEnabled = true;
		lastPrivateMode = -1;
		lastTransitionCombatSessionId = null;
	}

	/**
	 * Picks again until the result differs from previous; a one-track array returns its only
	 * entry, and a null previous accepts the first pick.
	 */
	private static String chooseDifferent(String[] tracks, String previous, RandomSource random) {
		if (tracks.length == 1)
			return tracks[0];
		String selected;
		do {
			selected = tracks[random.m_188503_(tracks.length)];
		} while (selected.equals(previous));
		return selected;
	}

	/**
	 * Non-attenuated, non-looping base track; its age lets the tick handler detect the end.
	 */
	private static final class PlaylistSound extends AbstractTickableSoundInstance {
		private final float maximumVolume;
		private int age;

		private PlaylistSound(ResourceLocation track, float volume) {
			super(SoundEvent.m_262824_(track), SoundSource.RECORDS, RandomSource.m_216327_());
			this.maximumVolume = volume;
			this.f_119578_ = false;
			this.f_119579_ = 0;
			this.f_119573_ = volume;
			this.f_119574_ = 1.0F;
			this.f_119582_ = true;
			this.f_119580_ = SoundInstance.Attenuation.NONE;
		}

		@Override
		public void m_7788_() {
			age++;
			// Reapplies the fixed maximum volume on every tick.
			this.f_119573_ = maximumVolume;
		}
	}

	/**
	 * One-shot cue at volume 0.4 with no attenuation.
	 */
	private static final class TransitionSound extends AbstractSoundInstance {
		private TransitionSound(ResourceLocation track) {
			super(SoundEvent.m_262824_(track), SoundSource.RECORDS, RandomSource.m_216327_());
			this.f_119578_ = false;
			this.f_119579_ = 0;
			this.f_119573_ = 0.4F;
			this.f_119574_ = 1.0F;
			this.f_119582_ = true;
			this.f_119580_ = SoundInstance.Attenuation.NONE;
		}
	}

	static float worldMusicVolume(Minecraft minecraft, Player carrier, float radius, float maximum) {
		Vec3 listener = minecraft.f_91063_.m_109153_().m_90583_();
		// Example: radius 32 at distance 16 gives half of maximum, distance 32 or more gives 0,
		// and a radius below 1 counts as 1.
		double distance = listener.m_82554_(carrier.m_146892_());
		// Linear fade from full volume at the carrier's eyes to silence at the radius.
		return maximum * (float) Mth.m_14008_(1.0D - distance / Math.max(1.0F, radius), 0.0D, 1.0D);
	}

	/**
	 * Follows the carrier by UUID and recomputes position and distance-based volume each tick.
	 */
	private static final class MovingSpecialSound extends AbstractTickableSoundInstance {
		private final UUID carrierId;
		private final float maximumVolume;
		private final float radius;
		private int age;

		private MovingSpecialSound(UUID carrierId, ResourceLocation track, float radius, float volume) {
			super(SoundEvent.m_262856_(track, radius), SoundSource.RECORDS, RandomSource.m_216327_());
			this.carrierId = carrierId;
			this.maximumVolume = volume;
			this.radius = radius;
			this.f_119578_ = false;
			this.f_119579_ = 0;
			this.f_119573_ = volume;
			this.f_119574_ = 1.0F;
			this.f_119582_ = false;
			this.f_119580_ = SoundInstance.Attenuation.NONE;
			// Overrides the volume set above so the sound starts silent. Volume comes only from the carrier's
			// distance, and is set right away if the carrier is loaded.
			this.f_119573_ = 0.0F;
			Minecraft minecraft = Minecraft.m_91087_();
			if (minecraft.f_91073_ != null) {
				Player carrier = minecraft.f_91073_.m_46003_(carrierId);
				if (carrier != null)
					updatePositionAndVolume(minecraft, carrier);
			}
		}

		@Override
		public boolean m_7784_() {
			return true;
		}

		@Override
		public void m_7788_() {
			age++;
			Minecraft minecraft = Minecraft.m_91087_();
			// With no level, or with the carrier missing or failing the m_213877_ check, it calls
			// m_119609_ and skips the update.
			if (minecraft.f_91073_ == null) {
				m_119609_();
				return;
			}
			Player carrier = minecraft.f_91073_.m_46003_(carrierId);
			if (carrier == null || carrier.m_213877_()) {
				m_119609_();
				return;
			}
			updatePositionAndVolume(minecraft, carrier);
		}

		private void updatePositionAndVolume(Minecraft minecraft, Player carrier) {
			this.f_119575_ = carrier.m_20185_();
			this.f_119576_ = carrier.m_20186_();
			this.f_119577_ = carrier.m_20189_();
			this.f_119573_ = worldMusicVolume(minecraft, carrier, radius, maximumVolume);
		}
	}
}
