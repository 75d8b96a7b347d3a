// Stand-in for the game/Forge class net.minecraftforge.network.simple.SimpleChannel: only the members this mod calls.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

// Delivers in process: a message is encoded into a fresh buffer, decoded again and handled on the other side.
public class SimpleChannel {
    private final ResourceLocation name;
    private final String version;
    private final Map<Class<?>, Registration<?>> byType = new HashMap<>();
    private final List<Delivery> deliveries = Collections.synchronizedList(new ArrayList<>());

    // host: one message sent on this channel; recipients are empty for a message to the server
    public record Delivery(Object message, NetworkDirection direction, List<ServerPlayer> recipients, ServerPlayer sender) {
    }

    private record Registration<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
    }

    public SimpleChannel(ResourceLocation name, String version) { // host
        this.name = name;
        this.version = version;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public synchronized <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        // The direction given at registration is stored but never checked by this stub, whereas
        // Forge drops a message that arrives in the other direction than the one it was registered
        // for.
        byType.put(messageType, new Registration<>(index, messageType, encoder, decoder, messageConsumer, networkDirection));
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(this, type, id, Optional.empty());
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, Optional.of(direction));
    }

    public <MSG> void sendToServer(MSG message) {
        ServerPlayer sender = null;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        UUID local = localPlayer();
        if (server != null && local != null) sender = server.m_6846_().m_11259_(local); // getPlayerList().getPlayer
        MSG copy = transfer(message);
        deliveries.add(new Delivery(message, NetworkDirection.PLAY_TO_SERVER, List.of(), sender));
        // The handler runs at once on the calling thread, before sendToServer returns, whereas in
        // Forge the packet crosses the connection and is handled later on the server side.
        handle(copy, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender));
    }

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        List<ServerPlayer> recipients = target.players();
        MSG copy = transfer(message);
        deliveries.add(new Delivery(message, NetworkDirection.PLAY_TO_CLIENT, List.copyOf(recipients), null));
        // Only the first player has a client in this process; the others' clients are not modelled.
        UUID local = localPlayer();
        for (ServerPlayer player : recipients) {
            if (local != null && local.equals(player.m_20148_())) { // getUUID
                handle(copy, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
                break;
            }
        }
    }

    // host: a packet arrives from that player's client (its message id byte, then the body) and is handled on the server
    public void receiveFromClient(ServerPlayer sender, FriendlyByteBuf packet) {
        int index = packet.readUnsignedByte();
        Registration<?> reg;
        synchronized (this) {
            reg = byType.values().stream().filter(r -> r.index() == index).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No message " + index + " on channel " + name));
        }
        Object message = reg.decoder().apply(packet);
        deliveries.add(new Delivery(message, NetworkDirection.PLAY_TO_SERVER, List.of(), sender));
        handle(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender));
    }

    public List<Delivery> deliveries() { // host
        synchronized (deliveries) {
            return new ArrayList<>(deliveries);
        }
    }

    public ResourceLocation name() { // host
        return name;
    }

    public String version() { // host
        return version;
    }

    private static UUID localPlayer() {
        Minecraft minecraft = Minecraft.m_91087_(); // getInstance
        return minecraft == null || minecraft.f_91074_ == null ? null : minecraft.f_91074_.m_20148_();
    }

    @SuppressWarnings("unchecked")
    private synchronized <MSG> Registration<MSG> registration(Class<?> type) {
        Registration<MSG> reg = (Registration<MSG>) byType.get(type);
        if (reg == null) throw new IllegalArgumentException("Invalid message " + type.getName() + " on channel " + name);
        return reg;
    }

    private <MSG> MSG transfer(MSG message) {
        Registration<MSG> reg = registration(message.getClass());
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.writeByte(reg.index());
        if (reg.encoder() != null) reg.encoder().accept(message, buffer);
        buffer.readUnsignedByte();
        return reg.decoder() != null ? reg.decoder().apply(buffer) : message;
    }

    private <MSG> void handle(MSG message, NetworkEvent.Context context) {
        Registration<MSG> reg = registration(message.getClass());
        if (reg.handler() != null) reg.handler().accept(message, () -> context);
    }

    public static class MessageBuilder<MSG> {
        private final SimpleChannel channel;
        private final Class<MSG> type;
        private final int id;
        private final Optional<NetworkDirection> direction;
        private BiConsumer<MSG, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, MSG> decoder;
        private BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<MSG> type, int id, Optional<NetworkDirection> direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<MSG> consumerMainThread(BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (msg, context) -> {
                context.get().enqueueWork(() -> handler.accept(msg, context));
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public MessageBuilder<MSG> consumerNetworkThread(BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = handler;
            return this;
        }

        public void add() {
            channel.registerMessage(id, type, encoder, decoder, consumer, direction);
        }
    }
}
