/*
 * Caps an ordinary Geto player at three distinct special-grade cursed spirits and mirrors the
 * owned ones to that player's client HUD. Ownership is rebuilt on demand from two sources,
 * numbered entries in the player's persistent data and cursed spirit ball items in the inventory.
 * Both feed one insertion-ordered map keyed by a name-plus-Y identity, so the same spirit is never
 * counted twice. A highest-priority pickup listener cancels picking up a fourth distinct ball, and
 * a player tick listener sends the first three owned types over a dedicated channel, skipping
 * unchanged states. Two per-player maps cache the last HUD state and the last warning tick, and
 * both are cleared on logout.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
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

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GetoBindingVowSystem {

    /**
     * Compared with the player's technique in isOrdinaryGeto; for any other technique value, both
     * the pickup cap and the HUD are disabled.
     */
    private static final int GETO_TECHNIQUE = 18;
    private static final int MAX_SPECIAL_GRADES = 3;
    private static final String NETWORK_VERSION = "1";
    /**
     * Persistent-data keys are this prefix followed by an integer index; the bare key holds the
     * stored Y and the same key plus "_name" holds the curse name.
     */
    private static final String CURSE_DATA_PREFIX = "data_cursed_spirit_manipulation";
    private static final ResourceLocation CURSED_SPIRIT_BALL_ID = new ResourceLocation("jujutsucraft", "cursed_spirit_ball");
    /**
     * Per-player caches keyed by UUID, written from event handlers: the last HUD state sent, and
     * the level tick of the last "slots full" warning.
     */
    private static final Map<UUID, HudState> LAST_HUD = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_FULL_MESSAGE = new ConcurrentHashMap<>();

    private static final SimpleChannel NETWORK = createNetwork();

    private GetoBindingVowSystem() {
    }

    private static SimpleChannel createNetwork() {
        // Both sides accept only the exact version string, so a client and server with different
        // NETWORK_VERSION values refuse this channel.
        SimpleChannel channel = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("culling", "geto_special_grades"))
            .networkProtocolVersion(() -> NETWORK_VERSION)
            .clientAcceptedVersions(version -> NETWORK_VERSION.equals(version))
            .serverAcceptedVersions(version -> NETWORK_VERSION.equals(version))
            .simpleChannel();
        // Discriminator 0 is the only message; it travels server to client, and its handler runs
        // on the receiving main thread.
        channel.messageBuilder(SpecialGradeSyncMessage.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(SpecialGradeSyncMessage::encode)
            .decoder(SpecialGradeSyncMessage::decode)
            .consumerMainThread(SpecialGradeSyncMessage::handle)
            .add();
        return channel;
    }

    public static void initializeNetwork() {
    }

    /**
     * HIGHEST priority makes the cancellation happen before lower-priority listeners see the
     * pickup.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventFourthSpecialGrade(EntityItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isOrdinaryGeto(player)) {
            return;
        }

        ItemStack stack = event.getItem().m_32055_();
        CurseType incoming = getBallCurseType(stack);
        // Only balls of a known type whose owner matches this player count toward the cap; any
        // other item is picked up normally.
        if (incoming == null || !ballBelongsToPlayer(stack, player)) {
            return;
        }

        LinkedHashMap<String, CurseType> owned = collectOwnedSpecialGrades(player);
        String incomingIdentity = getBallIdentity(stack);
        // A ball whose identity is already owned is the same spirit, so it never counts as new;
        // with three owned and a matching incoming ball, the pickup proceeds.
        if (owned.containsKey(incomingIdentity)) {
            return;
        }
        // With 0 to 2 distinct spirits owned, the new one fits; the pickup is cancelled only at 3
        // or more.
        if (owned.size() < MAX_SPECIAL_GRADES) {
            return;
        }

        event.setCanceled(true);
        showFullMessage(player);
    }

    @SubscribeEvent
    public static void updateHud(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase and only for server players, so each player is processed once
        // per server tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (!isOrdinaryGeto(player)) {
            // Other players are sent show=false on every tick, and syncHud drops the repeats
            // except on every 20th tick.
            syncHud(player, false, Collections.emptyList());
            return;
        }
        // Ownership is recomputed only every fifth tick, because collection scans every
        // persistent-data key and every inventory slot.
        if (player.f_19797_ % 5 != 0) {
            return;
        }

        // Map order becomes slot order: stored curses by ascending index come first, then
        // inventory balls by slot number.
        List<CurseType> slots = new ArrayList<>(collectOwnedSpecialGrades(player).values());
        syncHud(player, true, slots);
    }

    private static boolean isOrdinaryGeto(ServerPlayer player) {
        if (BindingVowContext.getTechnique(player) != GETO_TECHNIQUE) {
            return false;
        }
        // If the compatibility check throws, the player is treated as ordinary, so the cap and the
        // HUD still apply.
        try {
            return !GetoCompatibilitySystem.isKenjaku(player);
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static LinkedHashMap<String, CurseType> collectOwnedSpecialGrades(ServerPlayer player) {
        LinkedHashMap<String, CurseType> result = new LinkedHashMap<>();
        collectStoredCurses(player, result);
        collectInventoryBalls(player, result);
        return result;
    }

    private static void collectStoredCurses(ServerPlayer player, LinkedHashMap<String, CurseType> result) {
        CompoundTag data = player.getPersistentData();
        List<Integer> indexes = new ArrayList<>();
        // Collects the integer between the prefix and "_name" in each matching key, for example
        // "7"; keys whose middle is not an integer are ignored.
        for (String key : data.m_128431_()) {
            if (!key.startsWith(CURSE_DATA_PREFIX) || !key.endsWith("_name")) {
                continue;
            }
            String numberText = key.substring(CURSE_DATA_PREFIX.length(), key.length() - "_name".length());
            try {
                indexes.add(Integer.parseInt(numberText));
            } catch (NumberFormatException ignored) {
            }
        }
        // Sorting makes the result follow index order rather than the tag's key iteration order.
        Collections.sort(indexes);

        for (int index : indexes) {
            String baseKey = CURSE_DATA_PREFIX + index;
            String nameKey = baseKey + "_name";
            double storageY = data.m_128459_(baseKey);
            // A stored Y of zero marks an empty entry and is skipped; -0.0 compares equal, so it
            // is skipped too.
            if (storageY == 0.0D) {
                continue;
            }
            String curseName = data.m_128461_(nameKey);
            CurseType type = CurseType.fromName(curseName);
            if (type == null) {
                continue;
            }
            String identity = createIdentity(curseName, storageY);
            // putIfAbsent keeps the first type seen, so two entries with the same normalised name
            // and Y count once.
            result.putIfAbsent(identity, type);
        }
    }

    private static void collectInventoryBalls(ServerPlayer player, LinkedHashMap<String, CurseType> result) {
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            CurseType type = getBallCurseType(stack);
            if (type == null || !ballBelongsToPlayer(stack, player)) {
                continue;
            }
            // A ball with the same identity as a stored entry or an earlier slot does not add a
            // second spirit.
            result.putIfAbsent(getBallIdentity(stack), type);
        }
    }

    private static CurseType getBallCurseType(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // The item must be the cursed spirit ball and must carry a tag; its type then comes from
        // the tag's name_data string.
        if (!CURSED_SPIRIT_BALL_ID.equals(itemId) || !stack.m_41782_()) {
            return null;
        }
        return CurseType.fromName(stack.m_41783_().m_128461_("name_data"));
    }

    private static boolean ballBelongsToPlayer(ItemStack stack, ServerPlayer player) {
        if (stack == null || !stack.m_41782_()) {
            return false;
        }
        // Ownership is matched against the player's display-name text, and an empty owner name
        // matches no one.
        String ownerName = stack.m_41783_().m_128461_("owner_name_data");
        if (ownerName.isEmpty()) {
            return false;
        }
        return ownerName.equals(player.m_5446_().getString());
    }

    /**
     * Builds the same identity form as collectStoredCurses, so a ball and its stored entry compare
     * equal; a stack without a tag yields the empty identity.
     */
    private static String getBallIdentity(ItemStack stack) {
        CompoundTag data = stack.m_41783_();
        if (data == null) {
            return "";
        }
        return createIdentity(data.m_128461_("name_data"), data.m_128459_("y_data"));
    }

    private static String createIdentity(String curseName, double storageY) {
        // The raw bit pattern of Y makes the key exact: name " Jogo " with Y 2.5 becomes "jogo:"
        // followed by the long bits of 2.5, and Y values differing in their last bit give
        // different identities.
        return normalizeName(curseName) + ':' + Double.doubleToLongBits(storageY);
    }

    private static String normalizeName(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static void showFullMessage(ServerPlayer player) {
        long currentTick = player.m_284548_().m_46467_();
        Long lastTick = LAST_FULL_MESSAGE.get(player.m_20148_());
        // Throttles the warning to once per 30 ticks per player: after a warning at tick 1000, one
        // at 1010 is dropped and one at 1030 is shown.
        if (lastTick != null && currentTick - lastTick < 30L) {
            return;
        }
        LAST_FULL_MESSAGE.put(player.m_20148_(), currentTick);
        player.m_5661_(Component.m_237113_("Binding Vow: all three special-grade slots are occupied.")
            .m_130940_(ChatFormatting.RED), true);
    }

    private static void syncHud(ServerPlayer player, boolean show, List<CurseType> owned) {
        // Unused slots are sent as -1, which the HUD draws as empty; owned types beyond the third
        // are not sent.
        int first = owned.size() > 0 ? owned.get(0).networkId : -1;
        int second = owned.size() > 1 ? owned.get(1).networkId : -1;
        int third = owned.size() > 2 ? owned.get(2).networkId : -1;
        HudState next = new HudState(show, first, second, third);
        HudState previous = LAST_HUD.put(player.m_20148_(), next);
        // Sends when the state differs from the cached one, including the first call when nothing
        // is cached; an unchanged state is resent at tick 40 and skipped at tick 45.
        if (next.equals(previous) && player.f_19797_ % 20 != 0) {
            return;
        }
        NETWORK.send(PacketDistributor.PLAYER.with(() -> player), new SpecialGradeSyncMessage(show, first, second, third));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID uuid = event.getEntity().m_20148_();
        // With no cached state left, the first sync after the player rejoins is sent immediately.
        LAST_HUD.remove(uuid);
        LAST_FULL_MESSAGE.remove(uuid);
    }

    /**
     * networkId is the value sent to the client and indexes the HUD's letter and colour arrays, so
     * the ids must stay 0 to 5 in this order.
     */
    private enum CurseType {
        MAHITO(0),
        JOGO(1),
        DAGON(2),
        HANAMI(3),
        NAOYA(4),
        RIKA(5);

        private final int networkId;

        CurseType(int networkId) {
            this.networkId = networkId;
        }

        /**
         * Matches by substring after trimming and lowercasing, in the fixed order below: "Special
         * Grade Rika" gives RIKA, and a name containing both "jogo" and "rika" gives JOGO. Null or
         * unmatched names give null.
         */
        private static CurseType fromName(String rawName) {
            String name = normalizeName(rawName);
            if (name.contains("mahito")) {
                return MAHITO;
            }
            if (name.contains("jogo")) {
                return JOGO;
            }
            if (name.contains("dagon")) {
                return DAGON;
            }
            if (name.contains("hanami")) {
                return HANAMI;
            }
            if (name.contains("naoya")) {
                return NAOYA;
            }
            if (name.contains("rika")) {
                return RIKA;
            }
            return null;
        }
    }

    /**
     * Snapshot used only to detect whether the HUD changed; equality covers all four fields.
     */
    private static final class HudState {

        private final boolean show;
        private final int first;
        private final int second;
        private final int third;

        private HudState(boolean show, int first, int second, int third) {
            this.show = show;
            this.first = first;
            this.second = second;
            this.third = third;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof HudState other)) {
                return false;
            }
            return this.show == other.show && this.first == other.first && this.second == other.second && this.third == other.third;
        }

        @Override
        public int hashCode() {
            return Objects.hash(show, first, second, third);
        }
    }

    public static final class SpecialGradeSyncMessage {

        private final boolean show;
        private final int first;
        private final int second;
        private final int third;

        public SpecialGradeSyncMessage(boolean show, int first, int second, int third) {
            this.show = show;
            this.first = first;
            this.second = second;
            this.third = third;
        }

        /**
         * Writes show, then the three slot ids; decode must read them back in exactly this order.
         */
        public static void encode(SpecialGradeSyncMessage message, FriendlyByteBuf buffer) {
            buffer.writeBoolean(message.show);
            buffer.m_130130_(message.first);
            buffer.m_130130_(message.second);
            buffer.m_130130_(message.third);
        }

        public static SpecialGradeSyncMessage decode(FriendlyByteBuf buffer) {
            return new SpecialGradeSyncMessage(buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
        }

        public static void handle(SpecialGradeSyncMessage message, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The HUD update is queued on the client main thread and runs only on the client
            // distribution, so a dedicated server never touches the HUD class.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GetoSpecialGradeHud.update(message.show, message.first, message.second, message.third)));
            context.setPacketHandled(true);
        }
    }
}
