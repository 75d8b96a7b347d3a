/*
 * Enforces the Meteor rules of technique 4's binding vow on the server and mirrors the result to a
 * client HUD. Each start-of-tick player event reads vow, zone, domain, Black Flash and
 * round-counter state, then judges a Meteor the first tick its skill id appears: it is cancelled,
 * or it is authorized and marked free or charged. The two UUID sets keep that decision until the
 * skill id changes, so one cast is charged once. The outcome is written reflectively into an
 * external per-player override. The prior override is snapshotted in persistent NBT, so
 * restoreMeteorOverride can put it back when the vow lapses or the player logs out. HUD values
 * travel over a one-message channel that exists once initializeNetwork forces class loading.
 */
package net.mcreator.culling;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

/*
 * Jogo's Binding Vow:
 * - Meteor requires the Zone, or the player's own active Domain.
 * - Meteor is blocked near a closed domain unless the player's own Domain is active.
 * - Two ordinary Meteors can be used per round.
 * - A pending Black Flash window grants one free Meteor.
 * - While the player's own Domain is active, Meteor is free and the Domain ends
 *   when Meteor is cast.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class JogoBindingVowSystem {
	private static final int JOGO_TECHNIQUE = 4;
	/**
	 * Compared with the active skill id, and matched against the abilityId or skillId entries of
	 * the override JSON.
	 */
	private static final int METEOR_SKILL = 415;
	/**
	 * The HUD shows this cap minus the round counter, floored at zero: 2 - 1 leaves one use.
	 */
	private static final int MAX_NORMAL_USES = 2;
	private static final String USES_KEY = "JogoMeteorUses";
	private static final String NETWORK_VERSION = "1";
	/**
	 * These six NBT keys hold the override bookkeeping: whether this class has an override
	 * applied, whether one existed before it, the JSON before and after patching, and the enabled
	 * and free flags last written. clearOverrideTags always removes all six together.
	 */
	private static final String OVERRIDE_ACTIVE = "CullingJogoMeteorOverrideActive";
	private static final String HAD_OVERRIDE = "CullingJogoMeteorHadOverride";
	private static final String ORIGINAL_JSON = "CullingJogoMeteorOriginalJson";
	private static final String APPLIED_JSON = "CullingJogoMeteorAppliedJson";
	private static final String APPLIED_ENABLED = "CullingJogoMeteorAppliedEnabled";
	private static final String APPLIED_FREE = "CullingJogoMeteorAppliedFree";
	/**
	 * If either id is not registered, the lookup yields null and the effect is treated as absent.
	 */
	private static final ResourceLocation DOMAIN_EFFECT_ID = new ResourceLocation("jujutsucraft", "domain_expansion");
	private static final ResourceLocation DOMAIN_TIMER_ID = new ResourceLocation("culling", "domain");
	/**
	 * Holds players whose current Meteor was already judged and allowed. Without it, the same
	 * active skill id would be charged again on every tick of the cast.
	 */
	private static final Set<UUID> AUTHORIZED_CASTS = ConcurrentHashMap.newKeySet();
	/**
	 * A subset of AUTHORIZED_CASTS whose cast costs nothing, so the zero cost stays applied for
	 * the whole cast.
	 */
	private static final Set<UUID> FREE_CASTS = ConcurrentHashMap.newKeySet();
	/**
	 * Holds the last HUD state sent per player, letting syncHud skip unchanged sends.
	 */
	private static final Map<UUID, HudState> LAST_HUD = new ConcurrentHashMap<>();
	private static final SimpleChannel NETWORK = createNetwork();
	/**
	 * Set by the first reflective failure; from then on, no failure from apply or restore is
	 * printed.
	 */
	private static boolean warnedAboutJjrb;

	private JogoBindingVowSystem() {
	}

	/**
	 * Both sides accept only protocol "1". MeteorSyncMessage is registered as id 0, server to
	 * client, with its handler run on the main thread.
	 */
	private static SimpleChannel createNetwork() {
		SimpleChannel channel = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("culling", "jogo_meteor"))
				.networkProtocolVersion(() -> NETWORK_VERSION).clientAcceptedVersions(NETWORK_VERSION::equals)
				.serverAcceptedVersions(NETWORK_VERSION::equals).simpleChannel();
		channel.messageBuilder(MeteorSyncMessage.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder(MeteorSyncMessage::encode)
				.decoder(MeteorSyncMessage::decode).consumerMainThread(MeteorSyncMessage::handle).add();
		return channel;
	}

	/**
	 * JogoMeteorBootstrap calls this reflectively during common setup.
	 */
	public static void initializeNetwork() {
		// Calling this forces class initialization, which creates the static channel.
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void controlMeteor(TickEvent.PlayerTickEvent event) {
		// TickEvent fires in both START and END phases, so filtering to START runs the rules once
		// per tick, and only for server-side players.
		if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player))
			return;
		UUID playerId = player.m_20148_();
		boolean jogoVow = BindingVowContext.getTechnique(player) == JOGO_TECHNIQUE;
		boolean vowActive = jogoVow && player.m_6084_() && BindingVowContext.isActive(player);
		// This path runs for a different technique, a false m_6084_ or an inactive vow.
		// restoreMeteorOverride returns at once without OVERRIDE_ACTIVE, so repeating this every
		// tick costs little.
		if (!vowActive) {
			AUTHORIZED_CASTS.remove(playerId);
			FREE_CASTS.remove(playerId);
			restoreMeteorOverride(player);
			syncHud(player, false, 0, false);
			return;
		}

		boolean ownActiveDomain = hasOwnActiveDomain(player);
		boolean freeWindow = BindingVowContext.hasBlackFlashWindow(player);
		// An own active Domain lifts both the Zone rule and the closed-domain rule. Example: in
		// the Zone, near a closed domain, with no own Domain gives zoneAllowed true and
		// closedDomainAllowed false, so the cast is blocked.
		boolean zoneAllowed = BindingVowContext.isInZone(player) || ownActiveDomain;
		boolean closedDomainAllowed = ownActiveDomain || !BindingVowContext.isAroundClosedDomain(player);
		int usesUsed = BindingVowState.getRoundInt(player, USES_KEY);
		boolean normalAllowed = usesUsed < MAX_NORMAL_USES;
		int skill = BindingVowContext.getActiveSkillId(player);
		boolean meteorStarting = skill == METEOR_SKILL;
		boolean grantedThisTick = false;

		// Only the first tick of an unauthorized Meteor is judged. Branch order means restrictions
		// come first, then a pending Black Flash window is spent, and only then an ordinary use is
		// charged.
		if (meteorStarting && !AUTHORIZED_CASTS.contains(playerId)) {
			if (!zoneAllowed || !closedDomainAllowed) {
				// When both restrictions fail, the Zone message is the one shown.
				cancelIllegalMeteor(player, !zoneAllowed ? "Maximum: Meteor requires the Zone." : "Maximum: Meteor is blocked near a closed domain.");
				meteorStarting = false;
			} else if (freeWindow && BindingVowContext.consumeBlackFlashWindow(player)) {
				// A pending Black Flash window pays for this cast without using an ordinary use.
				AUTHORIZED_CASTS.add(playerId);
				FREE_CASTS.add(playerId);
				freeWindow = false;
				grantedThisTick = true;
			} else if (normalAllowed) {
				// Example: usesUsed 1 is stored as 2, so normalAllowed turns false for the rest of
				// this tick's display.
				BindingVowState.setRoundInt(player, USES_KEY, usesUsed + 1);
				usesUsed++;
				normalAllowed = usesUsed < MAX_NORMAL_USES;
				AUTHORIZED_CASTS.add(playerId);
				// Under an own Domain the cast still counts against the round counter, but it is
				// marked free so the override keeps its cost at zero.
				if (ownActiveDomain)
					FREE_CASTS.add(playerId);
				grantedThisTick = true;
			} else {
				cancelIllegalMeteor(player, "You have used both Meteors this round.");
				meteorStarting = false;
			}
		} else if (!meteorStarting) {
			AUTHORIZED_CASTS.remove(playerId);
			FREE_CASTS.remove(playerId);
		}

		// The Domain ends only on the tick a cast is granted. ownActiveDomain keeps its earlier
		// value for the rest of this tick.
		if (grantedThisTick && ownActiveDomain)
			endOwnDomainForMeteor(player);
		boolean authorized = AUTHORIZED_CASTS.contains(playerId);
		// An authorized cast keeps Meteor displayed even after the last use. Example: usesUsed 2
		// with the cast in progress stays true until the skill id changes.
		boolean displayMeteor = zoneAllowed && closedDomainAllowed && (normalAllowed || freeWindow || authorized);
		boolean freeMeteor = ownActiveDomain || freeWindow || FREE_CASTS.contains(playerId);
		CompoundTag data = player.getPersistentData();
		// The override is reapplied on every fifth value of f_19797_, or whenever the stored flags
		// differ. applyMeteorOverride returns early when nothing changed, so the periodic calls
		// mostly catch outside edits.
		if (player.f_19797_ % 5 == 0 || !data.m_128471_(OVERRIDE_ACTIVE) || data.m_128471_(APPLIED_ENABLED) != displayMeteor
				|| data.m_128471_(APPLIED_FREE) != freeMeteor) {
			applyMeteorOverride(player, displayMeteor, freeMeteor);
		}
		// Example: a counter of 3, set elsewhere, gives max(0, -1) = 0 remaining.
		syncHud(player, true, Math.max(0, MAX_NORMAL_USES - usesUsed), freeWindow);
	}

	private static boolean hasOwnActiveDomain(ServerPlayer player) {
		MobEffect domainEffect = ForgeRegistries.MOB_EFFECTS.getValue(DOMAIN_EFFECT_ID);
		return domainEffect != null && player.m_21023_(domainEffect);
	}

	private static void endOwnDomainForMeteor(ServerPlayer player) {
		// Only the culling:domain timer effect is removed, and only if present. The jujutsucraft
		// domain effect is not touched here.
		MobEffect timer = ForgeRegistries.MOB_EFFECTS.getValue(DOMAIN_TIMER_ID);
		if (timer != null && player.m_21023_(timer))
			player.m_21195_(timer);
	}

	private static void cancelIllegalMeteor(ServerPlayer player, String message) {
		// Reset the pending skill input so the Meteor cast does not go through.
		CompoundTag data = player.getPersistentData();
		data.m_128347_("skill", -49.0D);
		data.m_128347_("cnt1", 0.0D);
		data.m_128347_("cnt2", 0.0D);
		data.m_128347_("cnt6", 0.0D);
		data.m_128379_("PRESS_Z", false);
		data.m_128379_("attack", false);
		player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.RED), true);
	}

	/**
	 * The external classes are reached by reflection. If an override is already applied and
	 * unchanged, the method either returns or rebases on the stored original. If it was edited
	 * elsewhere, the edit is kept with only the Meteor fields reverted, and that result becomes
	 * the new original. Otherwise the current override, or the config technique data, is
	 * snapshotted first. Then the Meteor entry is patched, normalized, stored, recorded in NBT and
	 * pushed to the client.
	 */
	private static void applyMeteorOverride(ServerPlayer player, boolean showMeteor, boolean free) {
		try {
			Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
			Class<?> configClass = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
			Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
			CompoundTag data = player.getPersistentData();
			UUID uuid = player.m_20148_();

			// The result may be this class's own patch, someone else's override, or null.
			Object current = managerClass.getMethod("getOverrideForTechnique", UUID.class, int.class).invoke(null, uuid, JOGO_TECHNIQUE);
			boolean restored = data.m_128471_(OVERRIDE_ACTIVE);
			// restored holds OVERRIDE_ACTIVE, which is true while this class has a patch applied
			// and not yet restored.
			if (restored && current != null) {
				String currentJson = serializeCtData(ctDataClass, current);
				String appliedJson = data.m_128461_(APPLIED_JSON);
				if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)
						&& data.m_128471_(APPLIED_ENABLED) == showMeteor && data.m_128471_(APPLIED_FREE) == free)
					return;
				// Rebasing keeps patches from stacking. Example: original cost 5, applied free
				// cost 0. Going back to not-free by patching the applied copy would keep cost 0,
				// because cost is only written when free.
				if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)) {
					current = parseCtData(ctDataClass, data.m_128461_(ORIGINAL_JSON));
				} else {
					// The override changed since it was applied here. Keep the newer value and
					// restore only the two Meteor fields from the stored original.
					Object oldOriginal = parseCtData(ctDataClass, data.m_128461_(ORIGINAL_JSON));
					Object merged = restoreMeteorValues(ctDataClass, current, oldOriginal);
					// The merged data now counts as an existing override, so a later restore sets
					// it back instead of removing it.
					data.m_128379_(HAD_OVERRIDE, true);
					data.m_128359_(ORIGINAL_JSON, serializeCtData(ctDataClass, merged));
					current = merged;
				}
			}
			// current is null when no override exists, or when the stored original was empty and
			// parseCtData returned null. The base then becomes the config technique data, and a
			// missing technique leaves everything untouched.
			if (current == null) {
				Object technique = configClass.getMethod("getCtByTechniqueNumber", int.class).invoke(null, JOGO_TECHNIQUE);
				if (technique == null)
					return;
				// While already tracking, the existing ORIGINAL_JSON and HAD_OVERRIDE are kept.
				if (!restored) {
					data.m_128379_(HAD_OVERRIDE, false);
					data.m_128359_(ORIGINAL_JSON, serializeCtData(ctDataClass, technique));
				}
				current = technique;
			} else if (!restored) {
				data.m_128379_(HAD_OVERRIDE, true);
				data.m_128359_(ORIGINAL_JSON, serializeCtData(ctDataClass, current));
			}

			Object patched = copyWithMeteorState(ctDataClass, current, showMeteor, free);
			// Data without a Meteor entry drops all bookkeeping tags and sets no override.
			if (patched == null) {
				clearOverrideTags(data);
				return;
			}
			configClass.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, patched);
			managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, patched);
			data.m_128379_(OVERRIDE_ACTIVE, true);
			data.m_128379_(APPLIED_ENABLED, showMeteor);
			data.m_128379_(APPLIED_FREE, free);
			// APPLIED_JSON is serialized after normalizeOverrideAbilityIds, so the next comparison
			// uses the normalized form.
			data.m_128359_(APPLIED_JSON, serializeCtData(ctDataClass, patched));
			syncJjrbOverride(uuid);
		} catch (ClassNotFoundException ignored) {
			// JJRB is not installed.
		} catch (Throwable throwable) {
			warnJjrbOnce("Could not update Jogo's Meteor Binding Vow.", throwable);
		}
	}

	/**
	 * Does nothing without OVERRIDE_ACTIVE. If the override still equals the applied patch, the
	 * original is set back when one existed, and the override is removed otherwise. If it was
	 * edited elsewhere, only the Meteor fields are reverted. If it is gone, nothing is set. The
	 * finally clears every tag even after a failure, so a failed restore is not retried.
	 */
	private static void restoreMeteorOverride(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (!data.m_128471_(OVERRIDE_ACTIVE))
			return;
		try {
			Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
			Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
			UUID uuid = player.m_20148_();
			Object current = managerClass.getMethod("getOverrideForTechnique", UUID.class, int.class).invoke(null, uuid, JOGO_TECHNIQUE);
			String original = data.m_128461_(ORIGINAL_JSON);
			String applied = data.m_128461_(APPLIED_JSON);
			boolean hadOverride = data.m_128471_(HAD_OVERRIDE);

			if (current != null) {
				String currentJson = serializeCtData(ctDataClass, current);
				if (!applied.isEmpty() && currentJson.equals(applied)) {
					if (hadOverride && !original.isEmpty()) {
						Object originalData = parseCtData(ctDataClass, original);
						managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, originalData);
					} else {
						managerClass.getMethod("removeOverride", UUID.class).invoke(null, uuid);
					}
				} else {
					// Preserve later unrelated edits; restore only the Meteor fields.
					Object oldOriginal = parseCtData(ctDataClass, original);
					Object merged = restoreMeteorValues(ctDataClass, current, oldOriginal);
					managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, merged);
				}
				syncJjrbOverride(uuid);
			}
		} catch (ClassNotFoundException ignored) {
			// JJRB is not installed.
		} catch (Throwable throwable) {
			warnJjrbOnce("Could not restore Jogo's Meteor settings.", throwable);
		} finally {
			clearOverrideTags(data);
		}
	}

	/**
	 * Works on a deep copy, so source stays unchanged. cost is only overwritten when free;
	 * otherwise it keeps whatever source held. Returns null when no Meteor entry exists.
	 */
	private static Object copyWithMeteorState(Class<?> ctDataClass, Object source, boolean enabled, boolean free) throws Exception {
		JsonObject root = getJson(ctDataClass, source).deepCopy();
		JsonObject meteor = findMeteor(root);
		if (meteor == null)
			return null;
		meteor.addProperty("enabled", enabled);
		if (free)
			meteor.addProperty("cost", 0.0D);
		return fromJson(ctDataClass, root);
	}

	/**
	 * Copies enabled and cost from the original's Meteor entry into a copy of current. Fields
	 * absent from the original keep their current values.
	 */
	private static Object restoreMeteorValues(Class<?> ctDataClass, Object current, Object original) throws Exception {
		if (current == null || original == null)
			return current;
		JsonObject currentRoot = getJson(ctDataClass, current).deepCopy();
		JsonObject originalRoot = getJson(ctDataClass, original);
		JsonObject currentMeteor = findMeteor(currentRoot);
		JsonObject originalMeteor = findMeteor(originalRoot);
		if (currentMeteor != null && originalMeteor != null) {
			if (originalMeteor.has("enabled"))
				currentMeteor.add("enabled", originalMeteor.get("enabled").deepCopy());
			if (originalMeteor.has("cost"))
				currentMeteor.add("cost", originalMeteor.get("cost").deepCopy());
		}
		return fromJson(ctDataClass, currentRoot);
	}

	/**
	 * Returns the first object in "abilities" whose abilityId or skillId equals METEOR_SKILL,
	 * skipping non-object entries. A missing or non-array "abilities" gives null. A non-numeric id
	 * makes getAsInt throw, which the callers' Throwable handlers catch.
	 */
	private static JsonObject findMeteor(JsonObject root) {
		if (!root.has("abilities") || !root.get("abilities").isJsonArray())
			return null;
		for (JsonElement element : root.getAsJsonArray("abilities")) {
			if (!element.isJsonObject())
				continue;
			JsonObject ability = element.getAsJsonObject();
			if ((ability.has("abilityId") && ability.get("abilityId").getAsInt() == METEOR_SKILL)
					|| (ability.has("skillId") && ability.get("skillId").getAsInt() == METEOR_SKILL))
				return ability;
		}
		return null;
	}

	private static JsonObject getJson(Class<?> ctDataClass, Object ctData) throws Exception {
		return (JsonObject) ctDataClass.getMethod("toJson").invoke(ctData);
	}

	private static Object fromJson(Class<?> ctDataClass, JsonObject json) throws Exception {
		return ctDataClass.getMethod("fromJson", JsonObject.class).invoke(null, json);
	}

	/**
	 * These strings are compared for equality, so equal data must serialize the same way through
	 * toJson.
	 */
	private static String serializeCtData(Class<?> ctDataClass, Object ctData) throws Exception {
		return getJson(ctDataClass, ctData).toString();
	}

	private static Object parseCtData(Class<?> ctDataClass, String json) throws Exception {
		// A null or empty string yields null, which callers treat as having no stored original.
		if (json == null || json.isEmpty())
			return null;
		return fromJson(ctDataClass, JsonParser.parseString(json).getAsJsonObject());
	}

	private static void syncJjrbOverride(UUID uuid) throws Exception {
		Class<?> packetClass = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
		packetClass.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, uuid);
	}

	private static void clearOverrideTags(CompoundTag data) {
		data.m_128473_(OVERRIDE_ACTIVE);
		data.m_128473_(HAD_OVERRIDE);
		data.m_128473_(ORIGINAL_JSON);
		data.m_128473_(APPLIED_JSON);
		data.m_128473_(APPLIED_ENABLED);
		data.m_128473_(APPLIED_FREE);
	}

	private static void warnJjrbOnce(String message, Throwable throwable) {
		if (warnedAboutJjrb)
			return;
		warnedAboutJjrb = true;
		System.err.println("[Culling] " + message);
		throwable.printStackTrace();
	}

	/**
	 * The put happens before the comparison, so LAST_HUD always holds the newest state. An
	 * unchanged state is still resent on every twentieth value of f_19797_: at 40 it is sent, at
	 * 41 it is skipped.
	 */
	private static void syncHud(ServerPlayer player, boolean visible, int remaining, boolean freeMeteor) {
		HudState next = new HudState(visible, remaining, freeMeteor);
		HudState old = LAST_HUD.put(player.m_20148_(), next);
		if (next.equals(old) && player.f_19797_ % 20 != 0)
			return;
		NETWORK.send(PacketDistributor.PLAYER.with(() -> player), new MeteorSyncMessage(visible, remaining, freeMeteor));
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Drops the per-player sets and HUD cache, and reverts the override so no patch is left in
		// the external manager.
		UUID uuid = event.getEntity().m_20148_();
		AUTHORIZED_CASTS.remove(uuid);
		FREE_CASTS.remove(uuid);
		LAST_HUD.remove(uuid);
		if (event.getEntity() instanceof ServerPlayer player)
			restoreMeteorOverride(player);
	}

	/**
	 * Value equality over the three fields lets syncHud detect an unchanged state.
	 */
	private static final class HudState {
		private final boolean visible;
		private final int remaining;
		private final boolean freeMeteor;

		private HudState(boolean visible, int remaining, boolean freeMeteor) {
			this.visible = visible;
			this.remaining = remaining;
			this.freeMeteor = freeMeteor;
		}

		@Override
		public boolean equals(Object other) {
			if (other instanceof HudState state)
				return visible == state.visible && remaining == state.remaining && freeMeteor == state.freeMeteor;
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(visible, remaining, freeMeteor);
		}
	}

	public static final class MeteorSyncMessage {
		private final boolean visible;
		private final int remaining;
		private final boolean freeMeteor;

		public MeteorSyncMessage(boolean visible, int remaining, boolean freeMeteor) {
			this.visible = visible;
			this.remaining = remaining;
			this.freeMeteor = freeMeteor;
		}

		/**
		 * decode must read the same three fields in the same order that encode writes them.
		 */
		public static void encode(MeteorSyncMessage message, FriendlyByteBuf buffer) {
			buffer.writeBoolean(message.visible);
			buffer.m_130130_(message.remaining);
			buffer.writeBoolean(message.freeMeteor);
		}

		public static MeteorSyncMessage decode(FriendlyByteBuf buffer) {
			return new MeteorSyncMessage(buffer.readBoolean(), buffer.m_130242_(), buffer.readBoolean());
		}

		public static void handle(MeteorSyncMessage message, Supplier<NetworkEvent.Context> context) {
			NetworkEvent.Context ctx = context.get();
			// DistExecutor runs the HUD update only on the client dist, so a dedicated server
			// never loads JogoMeteorHud.
			ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> JogoMeteorHud.update(message.visible, message.remaining, message.freeMeteor)));
			ctx.setPacketHandled(true);
		}
	}
}
