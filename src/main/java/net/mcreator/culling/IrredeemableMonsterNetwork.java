/*
 * Defines a network channel with one server-to-client message that carries a player UUID and a
 * game profile tag. On the client the message is handed to IrredeemableMonsterClient.accept, where
 * an empty tag ends a borrowed skin. send targets one viewer, and broadcast sends to every player
 * online.
 */
package net.mcreator.culling;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class IrredeemableMonsterNetwork {
    /**
     * Both sides accept only protocol version "1", so peers reporting another version fail the
     * check.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("culling", "monster_skin_v1"))
            .networkProtocolVersion(() -> "1")
            .clientAcceptedVersions("1"::equals)
            .serverAcceptedVersions("1"::equals)
            .simpleChannel();

    private IrredeemableMonsterNetwork() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Message id 0, allowed only toward the client; registration is queued from common setup.
        event.enqueueWork(() -> CHANNEL.messageBuilder(Skin.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Skin::encode)
                .decoder(Skin::decode)
                .consumerMainThread((message, context) -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> IrredeemableMonsterClient.accept(message.player(), message.profile())))
                .add());
    }

    public static void send(ServerPlayer viewer, UUID player, CompoundTag profile) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new Skin(player, profile.m_6426_()));
    }

    public static void broadcast(MinecraftServer server, UUID player, CompoundTag profile) {
        // Includes the player whose skin is being changed.
        for (ServerPlayer viewer : server.m_6846_().m_11314_()) send(viewer, player, profile);
    }

    private record Skin(UUID player, CompoundTag profile) {
        static void encode(Skin skin, FriendlyByteBuf buffer) {
            buffer.m_130077_(skin.player());
            buffer.m_130079_(skin.profile());
        }

        static Skin decode(FriendlyByteBuf buffer) {
            UUID player = buffer.m_130259_();
            CompoundTag profile = buffer.m_130260_();
            // A missing tag decodes as empty, which the client treats as a request to restore the
            // own skin.
            return new Skin(player, profile == null ? new CompoundTag() : profile);
        }
    }
}
