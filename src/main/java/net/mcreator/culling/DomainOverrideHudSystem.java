/*
 * Tracks on the server how many domain overrides a player under an active binding vow has left,
 * and mirrors that to the owning client as a HUD badge. Each server player tick in the START phase
 * builds a HudState from reflective lookups of the technique, the round use counter and
 * enemy-domain status. It stores that state in LAST_STATE by UUID and sends a
 * DomainOverrideSyncMessage on the dedicated channel when the state changed. On the client the
 * message handler copies the values into ClientHud's static fields, and the GUI render event reads
 * them every frame to draw the badge.
 */
package net.mcreator.culling;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainOverrideHudSystem {
	private static final int SUKUNA_TECHNIQUE = 1;
	private static final int GOJO_TECHNIQUE = 2;
	private static final int MAX_OVERRIDES = 2;
	private static final String SUKUNA_USES = "SukunaBlackFlashDomainUses";
	private static final String GOJO_USES = "GojoBlackFlashDomains";
	private static final String NETWORK_VERSION = "1";
	/**
	 * Holds one entry per player seen since login, used only to skip packets whose content would
	 * repeat the last one sent.
	 */
	private static final Map<UUID, HudState> LAST_STATE = new ConcurrentHashMap<>();
	/**
	 * Built during class initialization, so the channel exists before any tick handler can call
	 * sync; a peer whose channel version differs from NETWORK_VERSION is rejected by both accept
	 * predicates.
	 */
	private static final SimpleChannel NETWORK = createNetwork();

	private DomainOverrideHudSystem() {
	}

	private static SimpleChannel createNetwork() {
		SimpleChannel channel = NetworkRegistry.ChannelBuilder
				.named(new ResourceLocation("culling", "domain_override_hud"))
				.networkProtocolVersion(() -> NETWORK_VERSION)
				.clientAcceptedVersions(version -> NETWORK_VERSION.equals(version))
				.serverAcceptedVersions(version -> NETWORK_VERSION.equals(version))
				.simpleChannel();
		// Message id 0 is registered client-bound only, and its handler runs on the receiving
		// side's main thread.
		channel.messageBuilder(DomainOverrideSyncMessage.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder(DomainOverrideSyncMessage::encode).decoder(DomainOverrideSyncMessage::decode).consumerMainThread(DomainOverrideSyncMessage::handle).add();
		return channel;
	}

	/**
	 * The body is empty, but calling it forces class initialization, which runs createNetwork and
	 * registers the channel.
	 */
	public static void initializeNetwork() {
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Restricting to the START phase and to ServerPlayer means each player's state is computed
		// once per tick, and only on the server.
		if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) return;
		int technique = getTechnique(player);
		// Any technique other than 1 or 2 hides the badge, including the 0 that getTechnique
		// returns when its lookup fails.
		boolean visible = player.m_6084_() && BindingVowContext.isActive(player) && (technique == SUKUNA_TECHNIQUE || technique == GOJO_TECHNIQUE);
		// A hidden state is still synced with zeros, so the client clears a badge that was
		// showing.
		int remaining = 0;
		boolean freeEnemyDomainCast = false;
		if (visible) {
			int used = technique == SUKUNA_TECHNIQUE ? getRoundUses(player, SUKUNA_USES) : getRoundUses(player, GOJO_USES);
			// For example, 1 recorded use leaves 1; 3 uses would give -1, which is clamped to 0.
			remaining = Mth.m_14045_(MAX_OVERRIDES - used, 0, MAX_OVERRIDES);
			freeEnemyDomainCast = isInsideEnemyDomain(player);
		}
		sync(player, visible, technique, remaining, freeEnemyDomainCast);
	}

	/**
	 * Reads the other mod's player capability by reflection. The technique is stored as a double
	 * and rounded, so 2.0 becomes 2. Any exception or error, or a missing capability, yields 0.
	 */
	private static int getTechnique(Entity entity) {
		try {
			Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
			Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			@SuppressWarnings("unchecked")
			Capability<Object> capability = (Capability<Object>) capabilityObject;
			Object variables = entity.getCapability(capability).resolve().orElse(null);
			return variables == null ? 0 : (int) Math.round(variables.getClass().getField("PlayerCurseTechnique").getDouble(variables));
		} catch (Throwable ignored) {
			return 0;
		}
	}

	/**
	 * Calls the static BindingVowState.getRoundInt by name. A non-Number result or any failure
	 * counts as 0 uses, which shows the full MAX_OVERRIDES as remaining.
	 */
	private static int getRoundUses(ServerPlayer player, String key) {
		try {
			Class<?> state = Class.forName("net.mcreator.culling.BindingVowState");
			Object value = state.getMethod("getRoundInt", ServerPlayer.class, String.class).invoke(null, player, key);
			return value instanceof Number number ? number.intValue() : 0;
		} catch (Throwable ignored) {
			return 0;
		}
	}

	/**
	 * Only an actual Boolean.TRUE from the tracker counts; null, any other value or any exception
	 * yields false.
	 */
	private static boolean isInsideEnemyDomain(ServerPlayer player) {
		try {
			Class<?> tracker = Class.forName("net.mcreator.culling.BindingVowDomainTracker");
			Object value = tracker.getMethod("isInsideEnemyDomain", ServerPlayer.class).invoke(null, player);
			return Boolean.TRUE.equals(value);
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static void sync(ServerPlayer player, boolean visible, int technique, int remaining, boolean freeEnemyDomainCast) {
		HudState next = new HudState(visible, technique, remaining, freeEnemyDomainCast);
		// The map is updated before the comparison, so it always holds the newest state. On a
		// player's first tick previous is null, equals fails, and the packet is sent.
		HudState previous = LAST_STATE.put(player.m_20148_(), next);
		// Unchanged state is still resent once every 20 ticks
		if (next.equals(previous) && player.f_19797_ % 20 != 0) return;
		NETWORK.send(PacketDistributor.PLAYER.with(() -> player), new DomainOverrideSyncMessage(visible, technique, remaining, freeEnemyDomainCast));
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Removing the entry stops the map from keeping one state for every player that ever
		// joined.
		LAST_STATE.remove(event.getEntity().m_20148_());
	}

	/**
	 * Value equality over all four fields lets sync detect an unchanged state, and hashCode uses
	 * the same fields to stay consistent with equals.
	 */
	private static final class HudState {
		private final boolean visible;
		private final int technique;
		private final int remaining;
		private final boolean freeEnemyDomainCast;

		private HudState(boolean visible, int technique, int remaining, boolean freeEnemyDomainCast) {
			this.visible = visible;
			this.technique = technique;
			this.remaining = remaining;
			this.freeEnemyDomainCast = freeEnemyDomainCast;
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof HudState other) return visible == other.visible && technique == other.technique && remaining == other.remaining && freeEnemyDomainCast == other.freeEnemyDomainCast;
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(visible, technique, remaining, freeEnemyDomainCast);
		}
	}

	public static final class DomainOverrideSyncMessage {
		private final boolean visible;
		private final int technique;
		private final int remaining;
		private final boolean freeEnemyDomainCast;

		public DomainOverrideSyncMessage(boolean visible, int technique, int remaining, boolean freeEnemyDomainCast) {
			this.visible = visible;
			this.technique = technique;
			this.remaining = remaining;
			this.freeEnemyDomainCast = freeEnemyDomainCast;
		}

		/**
		 * Fields are written in the order decode reads them back; changing either order alone
		 * would scramble the values.
		 */
		public static void encode(DomainOverrideSyncMessage message, FriendlyByteBuf buffer) {
			buffer.writeBoolean(message.visible);
			buffer.m_130130_(message.technique);
			buffer.m_130130_(message.remaining);
			buffer.writeBoolean(message.freeEnemyDomainCast);
		}

		public static DomainOverrideSyncMessage decode(FriendlyByteBuf buffer) {
			return new DomainOverrideSyncMessage(buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean());
		}

		public static void handle(DomainOverrideSyncMessage message, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			// DistExecutor runs the update only on the client, so a dedicated server never touches
			// ClientHud.
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHud.update(message.visible, message.technique, message.remaining, message.freeEnemyDomainCast)));
			context.setPacketHandled(true);
		}
	}

	@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
	public static final class ClientHud {
		/**
		 * These fields are static state shared between update and render; each message overwrites
		 * all four, and the latest one wins.
		 */
		private static volatile boolean visible;
		private static volatile int technique;
		private static volatile int remaining;
		private static volatile boolean freeEnemyDomainCast;

		private ClientHud() {
		}

		public static void update(boolean show, int currentTechnique, int usesRemaining, boolean hasFreeEnemyDomainCast) {
			visible = show;
			technique = currentTechnique;
			// Clamped again so an out-of-range value can never fill more than two diamonds or go
			// negative.
			remaining = Mth.m_14045_(usesRemaining, 0, MAX_OVERRIDES);
			freeEnemyDomainCast = hasFreeEnemyDomainCast;
		}

		@SubscribeEvent
		public static void render(RenderGuiEvent.Post event) {
			Minecraft minecraft = Minecraft.m_91087_();
			// Nothing is drawn when the last sync said hidden, when there is no local player, or
			// when either of the other two client checks holds.
			if (!visible || minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91074_.m_5833_()) return;
			boolean sukuna = technique == SUKUNA_TECHNIQUE;
			boolean gojo = technique == GOJO_TECHNIQUE;
			if (!sukuna && !gojo) return;
			// For example, a scaled screen 480 wide and 270 high puts the badge centred at x 352
			// and its text at y 192.
			int anchorX = minecraft.m_91268_().m_85445_() / 2 + 112;
			int y = minecraft.m_91268_().m_85446_() - 78;
			int baseColor = sukuna ? 0xFFFF5555 : 0xFF55FFFF;
			String domainName = sukuna ? "MALEVOLENT SHRINE" : "UNLIMITED VOID";
			MutableComponent text = Component.m_237113_(domainName + "  [").m_130938_(style -> style.m_178520_(baseColor));
			// Each diamond is filled while at least that many uses remain, so remaining 1 renders
			// as ◆ ◇.
			text.m_7220_(Component.m_237113_(remaining >= 1 ? "◆" : "◇").m_130938_(style -> style.m_178520_(baseColor)));
			text.m_7220_(Component.m_237113_(" "));
			text.m_7220_(Component.m_237113_(remaining >= 2 ? "◆" : "◇").m_130938_(style -> style.m_178520_(baseColor)));
			if (freeEnemyDomainCast) {
				text.m_7220_(Component.m_237113_(" "));
				text.m_7220_(Component.m_237113_("✦").m_130938_(style -> style.m_178520_(getRainbowColor())));
			}
			text.m_7220_(Component.m_237113_("]").m_130938_(style -> style.m_178520_(baseColor)));
			// Adding 10 to the text width pads the background so the text, centred on anchorX,
			// sits inside the box.
			int width = minecraft.f_91062_.m_92852_(text) + 10;
			// Draws a translucent black box from 3 pixels above the text to 11 below it, then a
			// 2-pixel stripe in the technique colour along its left edge.
			event.getGuiGraphics().m_280509_(anchorX - width / 2, y - 3, anchorX + width / 2, y + 11, 0xA0000000);
			event.getGuiGraphics().m_280509_(anchorX - width / 2, y - 3, anchorX - width / 2 + 2, y + 11, baseColor);
			event.getGuiGraphics().m_280653_(minecraft.f_91062_, text, anchorX, y, 0xFFFFFFFF);
		}

		private static int getRainbowColor() {
			// The hue runs from 0 to 1 every 2400 ms, so 1200 ms into a cycle gives 0.5.
			float hue = (System.currentTimeMillis() % 2400L) / 2400.0F;
			// Setting the top byte to 0xFF makes the computed colour fully opaque.
			return 0xFF000000 | Mth.m_14169_(hue, 0.85F, 1.0F);
		}
	}
}
