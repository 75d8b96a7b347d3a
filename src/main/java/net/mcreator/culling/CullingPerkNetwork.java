/*
 * Carries perk data over one versioned channel: a Snapshot goes from server to a single player,
 * and a Request goes from client to server. Client helpers pack an action code (0 open, 1 reroll,
 * 2 index, 3 claim) with slot, roll id and revision. The server handler passes each request to
 * CullingPerkSystem.request on the server thread, and the client handler passes each snapshot to
 * CullingPerkClient.accept. Both messages are registered during common setup.
 */
package net.mcreator.culling;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid="culling", bus=Mod.EventBusSubscriber.Bus.MOD)
public final class CullingPerkNetwork {
    /**
     * Both sides advertise version 4 and accept only a peer reporting exactly "4", so any change
     * to either message layout needs a new version string.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("culling", "perks_5"), () -> "4", v -> "4".equals(v), v -> "4".equals(v));

    private CullingPerkNetwork() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Registration is queued onto the main thread, and ids 0 and 1 must match on client and
        // server.
        event.enqueueWork(() -> {
            CHANNEL.registerMessage(0, Snapshot.class, CullingPerkNetwork::write, CullingPerkNetwork::read, CullingPerkNetwork::receive, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
            // Fields are written as action, slot, roll, revision, and the decoder reads them in
            // that order because Java evaluates constructor arguments left to right.
            CHANNEL.registerMessage(1, Request.class, (msg, b) -> {
                b.m_130130_(msg.action());
                b.m_130130_(msg.slot());
                b.m_130077_(msg.roll());
                b.m_130130_(msg.revision());
            }, b -> new Request(b.m_130242_(), b.m_130242_(), b.m_130259_(), b.m_130242_()), (msg, ctx) -> {
                NetworkEvent.Context c = ctx.get();
                // The sender is captured before queuing, and a request with no sending player is
                // dropped inside the task.
                ServerPlayer player = c.getSender();
                c.enqueueWork(() -> {
                    if (player != null) {
                        CullingPerkSystem.request(player, msg.action(), msg.slot(), msg.roll(), msg.revision());
                    }
                });
                c.setPacketHandled(true);
            }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        });
    }

    /**
     * Sends action 0 with slot, roll and revision all zero, so only the action code carries
     * meaning.
     */
    public static void open() {
        CHANNEL.sendToServer(new Request(0, 0, new UUID(0L, 0L), 0));
    }

    public static void index() {
        CHANNEL.sendToServer(new Request(2, 0, new UUID(0L, 0L), 0));
    }

    /**
     * The roll and revision echo the snapshot the client holds, and CullingPerkRules.reroll leaves
     * the state unchanged unless both still match.
     */
    public static void reroll(int slot, UUID roll, int revision) {
        CHANNEL.sendToServer(new Request(1, slot, roll, revision));
    }

    public static void claimPotentialMan(int slot, UUID roll, int revision) {
        CHANNEL.sendToServer(new Request(3, slot, roll, revision));
    }

    public static void send(ServerPlayer p, Snapshot s) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), s);
    }

    private static void receive(Snapshot msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // DistExecutor keeps CullingPerkClient from loading on a dedicated server, and the work
        // runs on the client thread.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CullingPerkClient.accept(msg)));
        ctx.setPacketHandled(true);
    }

    private static void write(Snapshot s, FriendlyByteBuf b) {
        // A leading flag says whether a State follows; without it, read leaves the state null.
        b.writeBoolean(s.state() != null);
        if (s.state() != null) {
            CullingPerkRules.State st = s.state();
            b.m_130077_(st.roll());
            b.writeInt(st.game());
            b.writeInt(st.revision());
            b.m_130072_(st.character(), 64);
            b.m_130072_(st.tier(), 8);
            // State always holds exactly three slots, matching the three fixed reads in read.
            for (String id : st.slots()) {
                b.m_130072_(id, 64);
            }
            // One byte each is enough because State limits milestones to 0–7 and rerolls to 0–2,
            // and read takes them back unsigned.
            b.writeByte(st.milestones());
            b.writeByte(st.rerolls());
        }
        b.writeDouble(s.mastery());
        b.m_130072_(s.notice(), 512);
        b.writeBoolean(s.open());
        b.writeBoolean(s.inCombat());
        b.m_130079_(s.hud());
        b.m_130079_(s.characterInfo());
    }

    /**
     * Mirrors write field for field, so the two must change together. Building the State reruns
     * its checks, so duplicate or unknown perk ids make decoding throw.
     */
    private static Snapshot read(FriendlyByteBuf b) {
        CullingPerkRules.State st = null;
        if (b.readBoolean()) {
            UUID roll = b.m_130259_();
            int game = b.readInt();
            int rev = b.readInt();
            String character = b.m_130136_(64);
            String tier = b.m_130136_(8);
            String first = b.m_130136_(64);
            String second = b.m_130136_(64);
            String third = b.m_130136_(64);
            List<String> slots = List.of(first, second, third);
            st = new CullingPerkRules.State(roll, game, rev, character, tier, slots, b.readUnsignedByte(), b.readUnsignedByte());
        }
        double mastery = b.readDouble();
        if (!Double.isFinite(mastery)) {
            throw new IllegalArgumentException("Invalid mastery");
        }
        String notice = b.m_130136_(512);
        boolean open = b.readBoolean();
        boolean combat = b.readBoolean();
        CompoundTag hud = b.m_130260_();
        CompoundTag info = b.m_130260_();
        // A null tag becomes an empty one, so read never yields null tags.
        return new Snapshot(st, mastery, notice, open, combat, hud == null ? new CompoundTag() : hud, info == null ? new CompoundTag() : info);
    }

    public static record Snapshot(CullingPerkRules.State state, double mastery, String notice, boolean open, boolean inCombat, CompoundTag hud, CompoundTag characterInfo) {
        public Snapshot(CullingPerkRules.State state, double mastery, String notice, boolean open, boolean inCombat, CompoundTag hud) {
            this(state, mastery, notice, open, inCombat, hud, new CompoundTag());
        }
    }

    private static record Request(int action, int slot, UUID roll, int revision) {
    }
}
