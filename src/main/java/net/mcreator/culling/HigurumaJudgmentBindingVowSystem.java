/*
 * Caps Higuruma's Judgment at two counted uses per round while the Binding Vow is active, and
 * shows the remaining allowance on the client. Each server player tick first runs
 * HigurumaTrialSystem, then decides whether Judgment may be used. It toggles that skill in JJRB's
 * per-player technique override by reflection, and only when the stored flag differs from the
 * wanted value. spendForTrial hands out a numeric receipt that refundTrial later takes back; both
 * edit round counters kept in BindingVowState. HUD updates go out on a dedicated channel that must
 * be created during mod loading through initializeNetwork.
 */
package net.mcreator.culling;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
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

/**
 * Limits Higuruma's Judgment to two uses per round while the Binding Vow is active, with extra
 * free uses from a black-flash window or refunds. The limit is applied by toggling Judgment's
 * enabled flag in JJRB's technique override through reflection, and the remaining uses are sent
 * to the client HUD.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HigurumaJudgmentBindingVowSystem {
    private static final int HIGURUMA_TECHNIQUE = 27;
    private static final int JUDGMENT_SKILL = 2719;
    /**
     * The HUD also clamps the count to 0..2 and draws exactly two slots, so raising this limit
     * needs a matching change there.
     */
    private static final int MAX_JUDGMENTS = 2;
    private static final String USES_KEY = "HigurumaJudgmentsUsed";
    /**
     * Persistent flag holding the last enabled value that was fully pushed to JJRB. Its presence
     * also marks a player whose override this system has changed, which is how the restore branch
     * in controlJudgment finds them after a technique switch.
     */
    private static final String JJRB_STATE = "CullingHigurumaJudgmentEnabled";
    private static final String NETWORK_VERSION = "1";
    /**
     * Last HUD state sent to each player, used to suppress duplicate packets; entries are dropped
     * on logout.
     */
    private static final Map<UUID, HudState> LAST_HUD = new ConcurrentHashMap<>();
    /**
     * Makes the JJRB failure stack trace print once per class load instead of on every tick.
     */
    private static boolean warnedAboutJjrb;

    private static final SimpleChannel NETWORK = createNetwork();

    private HigurumaJudgmentBindingVowSystem() {
    }

    /**
     * Peers are accepted only when they report the same version string. The single message uses id
     * 0 and is registered play-to-client only.
     */
    private static SimpleChannel createNetwork() {
        SimpleChannel channel = NetworkRegistry.ChannelBuilder
                .named(new ResourceLocation("culling", "higuruma_judgment"))
                .networkProtocolVersion(() -> NETWORK_VERSION)
                .clientAcceptedVersions(version -> NETWORK_VERSION.equals(version))
                .serverAcceptedVersions(version -> NETWORK_VERSION.equals(version))
                .simpleChannel();
        channel.messageBuilder(JudgmentSyncMessage.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(JudgmentSyncMessage::encode)
                .decoder(JudgmentSyncMessage::decode)
                .consumerMainThread(JudgmentSyncMessage::handle)
                .add();
        return channel;
    }

    /**
     * The empty body is intentional: the call triggers class initialization, which runs
     * createNetwork.
     */
    public static void initializeNetwork() {
        // Referencing this method from common setup forces NETWORK to exist during mod loading.
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void controlJudgment(TickEvent.PlayerTickEvent event) {
        // Runs only in the START phase on the server; with HIGHEST priority the enabled flag is
        // settled before lower-priority START handlers run.
        if (event.phase != TickEvent.Phase.START
                || !(event.player instanceof ServerPlayer player))
            return;

        // The trial system is advanced first, so the isRunning checks below see this tick's state.
        HigurumaTrialSystem.onPlayerStart(player);

        boolean higuruma = BindingVowContext.getTechnique(player) == HIGURUMA_TECHNIQUE;
        boolean vowActive = higuruma && player.m_6084_() && BindingVowContext.isActive(player);
        int used = BindingVowState.getRoundInt(player, USES_KEY);
        boolean free = BindingVowContext.hasBlackFlashWindow(player)
                || BindingVowState.getRoundInt(player, "HigurumaRefundedFreeJudgments") > 0;

        // While a trial is running the flag is left alone, so Judgment is not disabled in the
        // middle of one.
        if (higuruma && !HigurumaTrialSystem.isRunning(player)) {
            // Example: vow active, used 2, no free use gives false and Judgment is disabled; with
            // used 1, or with a black-flash window or a refund, it stays enabled.
            boolean canUseJudgment = !vowActive || used < MAX_JUDGMENTS || free || HigurumaTrialSystem.isRunning(player);
            setJudgmentEnabled(player, canUseJudgment);
        } else if (!higuruma && !HigurumaTrialSystem.isRunning(player)
                && player.getPersistentData().m_128441_(JJRB_STATE)) {
            // Runs once after the player leaves the technique: Judgment is re-enabled and the flag
            // removed, so this branch does not fire again every tick.
            setJudgmentEnabled(player, true);
            player.getPersistentData().m_128473_(JJRB_STATE);
        }

        // Remaining is floored at 0, so a counter of 3 sends 0. It is sent even when the vow is
        // inactive, and then the HUD hides.
        syncHud(player, vowActive, Math.max(0, MAX_JUDGMENTS - used), free);
    }

    /**
     * Returns 0 when the vow is inactive, -1 when no judgment is left, 1 for a counted judgment,
     * 2 for a black-flash free judgment and 3 for a refunded free judgment.
     */
    public static int spendForTrial(ServerPlayer player) {
        if (!BindingVowContext.isActive(player))
            return 0;
        // Spending order is refunded free uses, then the black-flash window, then the counted
        // allowance; a free source never touches USES_KEY.
        int refunded = BindingVowState.getRoundInt(player, "HigurumaRefundedFreeJudgments");
        if (refunded > 0) {
            BindingVowState.setRoundInt(player, "HigurumaRefundedFreeJudgments", refunded - 1);
            return 3; // A refunded free Judgment is used first.
        }
        if (BindingVowContext.consumeBlackFlashWindow(player))
            return 2;
        int used = BindingVowState.getRoundInt(player, USES_KEY);
        // Example: used 2 returns -1 and leaves the counter unchanged, so nothing has to be
        // refunded.
        if (used >= MAX_JUDGMENTS)
            return -1;
        BindingVowState.setRoundInt(player, USES_KEY, used + 1);
        return 1;
    }

    /**
     * Receipt 1 gives back a counted use, floored at 0. Receipts 2 and 3 both become a refunded
     * free use rather than a restored black-flash window. Receipts 0 and -1 change nothing.
     */
    public static void refundTrial(ServerPlayer player, int receipt) {
        if (receipt == 1) {
            BindingVowState.setRoundInt(player, USES_KEY,
                    Math.max(0, BindingVowState.getRoundInt(player, USES_KEY) - 1));
        } else if (receipt == 2 || receipt == 3) {
            BindingVowState.setRoundInt(player, "HigurumaRefundedFreeJudgments",
                    BindingVowState.getRoundInt(player, "HigurumaRefundedFreeJudgments") + 1);
        }
    }

    private static void setJudgmentEnabled(ServerPlayer player, boolean enabled) {
        CompoundTag data = player.getPersistentData();
        // Skips all reflective work when JJRB already holds the wanted value, which keeps the
        // per-tick call cheap.
        if (data.m_128441_(JJRB_STATE) && data.m_128471_(JJRB_STATE) == enabled)
            return;

        try {
            Class<?> manager = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
            Class<?> config = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
            Class<?> ctData = Class.forName("com.jujutsurebalanced.data.CTData");
            Class<?> abilityData = Class.forName("com.jujutsurebalanced.data.AbilityData");
            UUID uuid = player.m_20148_();
            int technique = HIGURUMA_TECHNIQUE;

            // The player's own override is preferred; without one, the technique's base config is
            // used as the starting point.
            Object source = manager.getMethod("getOverrideForTechnique", UUID.class, int.class)
                    .invoke(null, uuid, technique);
            if (source == null)
                source = config.getMethod("getCtByTechniqueNumber", int.class).invoke(null, technique);
            if (source == null)
                return;

            // The source is serialized and rebuilt through fromJson, and only the rebuilt object
            // is edited and stored as the override.
            Object json = ctData.getMethod("toJson").invoke(source);
            Class<?> jsonObject = Class.forName("com.google.gson.JsonObject");
            Object override = ctData.getMethod("fromJson", jsonObject).invoke(null, json);
            List<?> abilities = (List<?>) ctData.getMethod("getAbilities").invoke(override);
            Method getSkillId = abilityData.getMethod("getSkillId");
            Method setEnabled = abilityData.getMethod("setEnabled", boolean.class);

            boolean found = false;
            // Every ability entry with the Judgment id is toggled, not only the first match.
            for (Object ability : abilities) {
                int skillId = ((Number) getSkillId.invoke(ability)).intValue();
                if (skillId == JUDGMENT_SKILL) {
                    setEnabled.invoke(ability, enabled);
                    found = true;
                }
            }
            // Without a Judgment entry nothing is stored and the flag stays unwritten, so the next
            // tick tries again.
            if (!found)
                return;

            config.getMethod("normalizeOverrideAbilityIds", ctData).invoke(null, override);
            manager.getMethod("setOverride", UUID.class, ctData).invoke(null, uuid, override);
            Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket")
                    .getMethod("pushToUuidIfOnline", UUID.class).invoke(null, uuid);
            // The flag is written only after storing and pushing succeed; any exception leaves it
            // unchanged, so the toggle is retried on the next tick.
            data.m_128379_(JJRB_STATE, enabled);
        } catch (ClassNotFoundException ignored) {
            // Culling can run without JJRB.
        } catch (Throwable t) {
            if (!warnedAboutJjrb) {
                warnedAboutJjrb = true;
                System.err.println("[Culling] Could not toggle Higuruma Judgment in JJRB.");
                t.printStackTrace();
            }
        }
    }

    private static void syncHud(ServerPlayer player, boolean active, int remaining, boolean free) {
        HudState state = new HudState(active, remaining, free);
        // The new state is stored before the comparison, so the map always holds what was last
        // computed, even when the send is skipped.
        HudState previous = LAST_HUD.put(player.m_20148_(), state);
        // Unchanged state is only resent once every 20 ticks.
        if (state.equals(previous) && player.f_19797_ % 20 != 0)
            return;
        NETWORK.send(PacketDistributor.PLAYER.with(() -> player),
                new JudgmentSyncMessage(active, remaining, free));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The next join necessarily resends state, so the HUD does not need a packet here.
        UUID uuid = event.getEntity().m_20148_();
        LAST_HUD.remove(uuid);
    }

    /**
     * Value type whose equals and hashCode cover all three fields, which is what lets syncHud
     * detect an unchanged state.
     */
    private static final class HudState {
        private final boolean show;
        private final int remaining;
        private final boolean free;

        private HudState(boolean show, int remaining, boolean free) {
            this.show = show;
            this.remaining = remaining;
            this.free = free;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof HudState other))
                return false;
            return this.show == other.show && this.remaining == other.remaining && this.free == other.free;
        }

        @Override
        public int hashCode() {
            return Objects.hash(show, remaining, free);
        }
    }

    public static final class JudgmentSyncMessage {
        private final boolean show;
        private final int remaining;
        private final boolean free;

        public JudgmentSyncMessage(boolean show, int remaining, boolean free) {
            this.show = show;
            this.remaining = remaining;
            this.free = free;
        }

        /**
         * decode must read the fields in exactly the order they are written here: boolean, int,
         * boolean.
         */
        public static void encode(JudgmentSyncMessage message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.show);
            buffer.m_130130_(message.remaining);
            buffer.writeBoolean(message.free);
        }

        public static JudgmentSyncMessage decode(FriendlyByteBuf buffer) {
            return new JudgmentSyncMessage(buffer.readBoolean(), buffer.m_130242_(), buffer.readBoolean());
        }

        public static void handle(JudgmentSyncMessage message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The update runs on the main thread, and DistExecutor reaches the HUD class only on
            // the client distribution.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> HigurumaJudgmentHud.update(message.show, message.remaining, message.free)));
            context.setPacketHandled(true);
        }
    }
}
