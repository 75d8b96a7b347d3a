/*
 * Shows a spark particle to nearby clients when a perfect block lands. On the server, a guard
 * effect of amplifier 1 and duration 15, applied from inside the just-guard procedure, is treated
 * as a perfect block. It sends a burst packet with the defender's id, dimension and a point in
 * front of their chest to clients within 32 blocks. The client spawns one particle there, unless
 * it is in another dimension or the local player is the defender viewing in first person.
 */
package net.mcreator.culling;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling")
public final class PerfectBlockSparks {
    private static final ResourceLocation GUARD = new ResourceLocation("jujutsucraft", "guard");
    private static final ResourceLocation SPARK = new ResourceLocation("culling", "perfect_block_spark");
    private static final String JUST_GUARD = "net.mcreator.jujutsucraft.procedures.JustGuardProcedure";
    private static final StackWalker CALLS = StackWalker.getInstance();

    private PerfectBlockSparks() {}

    @SubscribeEvent
    public static void onPerfectBlock(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof ServerPlayer defender)) return;
        MobEffectInstance effect = event.getEffectInstance();
        // The call-stack check tells a just-guard from other places that apply the same guard
        // effect.
        if (effect == null || effect.m_19564_() != 1 || effect.m_19557_() != 15
                || !GUARD.equals(ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_()))
                || !CALLS.walk(frames -> frames.anyMatch(frame -> JUST_GUARD.equals(frame.getClassName())))) return;
        // Starts at 66% of the defender's height and moves along their yaw by half their width
        // plus 0.27, so the spark appears just in front of the body.
        Vec3 center = defender.m_20182_().m_82520_(0.0D, defender.m_20206_() * 0.66D, 0.0D)
                .m_82549_(Vec3.m_82498_(0.0F, defender.m_146908_())
                        .m_82490_(defender.m_20205_() * 0.5D + 0.27D));
        ResourceLocation dimension = defender.m_9236_().m_46472_().m_135782_();
        Burst burst = new Burst(defender.m_19879_(), dimension, center);
        Packets.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(center.f_82479_,
                center.f_82480_, center.f_82481_, 32.0, defender.m_9236_().m_46472_())), burst);
    }

    private record Burst(int defenderId, ResourceLocation dimension, Vec3 center) {
        /**
         * Writes the fields in the same order decode reads them; changing one side without the
         * other misreads the packet.
         */
        private void encode(FriendlyByteBuf buffer) {
            buffer.m_130130_(defenderId);
            buffer.m_130085_(dimension);
            buffer.writeDouble(center.f_82479_);
            buffer.writeDouble(center.f_82480_);
            buffer.writeDouble(center.f_82481_);
        }

        private static Burst decode(FriendlyByteBuf buffer) {
            return new Burst(buffer.m_130242_(), buffer.m_130281_(), new Vec3(buffer.readDouble(), buffer.readDouble(),
                    buffer.readDouble()));
        }
    }

    @Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Packets {
        /**
         * Both sides must report protocol version "1", or the channel rejects the connection.
         */
        private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("culling", "perfect_block_fx"), () -> "1", version -> "1".equals(version),
                version -> "1".equals(version));

        @SubscribeEvent
        public static void setup(FMLCommonSetupEvent event) {
            // Registered in common setup with id 0 as server-to-client only; the client call goes
            // through DistExecutor so the client-only class is never loaded on a dedicated server.
            event.enqueueWork(() -> CHANNEL.messageBuilder(Burst.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                    .encoder(Burst::encode).decoder(Burst::decode).consumerMainThread((burst, context) -> {
                        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Client.spawn(burst));
                        context.get().setPacketHandled(true);
                    }).add());
        }
    }

    private static final class Client {
        private static void spawn(Burst burst) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91073_ == null
                    || !minecraft.f_91073_.m_46472_().m_135782_().equals(burst.dimension())) return;
            // Skipped for the defender's own first-person view, where the spark would sit at the
            // camera.
            if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == burst.defenderId()
                    && minecraft.f_91066_.m_92176_().m_90612_()) return;
            if (!(ForgeRegistries.PARTICLE_TYPES.getValue(SPARK) instanceof SimpleParticleType particle)) return;
            Vec3 center = burst.center();
            // Spawns one particle with zero velocity, passing true for the particle-add call's
            // boolean flag.
            minecraft.f_91073_.m_6493_(particle, true, center.f_82479_, center.f_82480_, center.f_82481_,
                    0.0D, 0.0D, 0.0D);
        }
    }
}
