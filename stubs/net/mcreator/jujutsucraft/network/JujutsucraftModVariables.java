// Stand-in for the jujutsucraft mod's JujutsucraftModVariables: only what the culling mod reaches
// (the player-variables capability with its public fields and syncPlayerVariables, and MapVariables as world saved data).
package net.mcreator.jujutsucraft.network;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Keeps per-player jujutsucraft state in a Forge capability and one world value in saved data. The
 * provider attaches a PlayerVariables instance to each Player that is not a FakePlayer. Its NBT
 * round trip (one key per field, where a missing key reads back as 0, false or an empty string)
 * serves disk saves, the copy on the Clone event and the sync packet. On login and respawn the
 * server sends the whole field set to that player alone. The client handler then copies it into
 * its local player's capability on the main thread, and drops it if a server received it or no
 * local player exists. MapVariables lives in the overworld's data storage under
 * jujutsucraft_mapvars, so all server dimensions share one radius. Client-side callers get a
 * single static instance that stays at its default of 22, while a saved tag without the key loads
 * as 0. The sync message is registered during common setup, before any login can send it.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class JujutsucraftModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<PlayerVariables>() {
    });

    @SubscribeEvent
    public static void init(FMLCommonSetupEvent event) {
        JujutsucraftMod.addNetworkMessage(PlayerVariablesSyncMessage.class, PlayerVariablesSyncMessage::buffer,
                PlayerVariablesSyncMessage::new, PlayerVariablesSyncMessage::handler);
    }

    @SubscribeEvent
    public static void init(RegisterCapabilitiesEvent event) {
        event.register(PlayerVariables.class);
    }

    @Mod.EventBusSubscriber
    public static class EventBusVariableHandlers {
        @SubscribeEvent
        public static void onPlayerLoggedInSyncPlayerVariables(PlayerEvent.PlayerLoggedInEvent event) {
            event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables()).syncPlayerVariables(event.getEntity());
        }

        @SubscribeEvent
        public static void onPlayerRespawnedSyncPlayerVariables(PlayerEvent.PlayerRespawnEvent event) {
            event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables()).syncPlayerVariables(event.getEntity());
        }

        @SubscribeEvent
        public static void clonePlayer(PlayerEvent.Clone event) {
            PlayerVariables original = event.getOriginal().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables());
            PlayerVariables clone = event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables());
            clone.readNBT(original.writeNBT());
        }
    }

    @Mod.EventBusSubscriber
    public static class PlayerVariablesProvider implements ICapabilitySerializable<Tag> {
        @SubscribeEvent
        public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
            if (event.getObject() instanceof Player && !(event.getObject() instanceof FakePlayer))
                event.addCapability(new ResourceLocation("jujutsucraft", "player_variables"), new PlayerVariablesProvider());
        }

        private final PlayerVariables playerVariables = new PlayerVariables();
        private final LazyOptional<PlayerVariables> instance = LazyOptional.of(() -> playerVariables);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return cap == PLAYER_VARIABLES_CAPABILITY ? instance.cast() : LazyOptional.empty();
        }

        @Override
        public Tag serializeNBT() {
            return playerVariables.writeNBT();
        }

        @Override
        public void deserializeNBT(Tag nbt) {
            playerVariables.readNBT(nbt);
        }
    }

    public static class PlayerVariables {
        public double PlayerCurseTechnique = 0;
        public double PlayerCurseTechnique2 = 0;
        public boolean SecondTechnique = false;
        public double PlayerSelectCurseTechnique = 0;
        public String PlayerSelectCurseTechniqueName = "";
        public double PlayerSelectCurseTechniqueCost = 0;
        public double PlayerSelectCurseTechniqueCostOrgin = 0;
        public double PlayerCursePower = 0;
        public double PlayerCursePowerChange = 0;
        public double PlayerCursePowerMAX = 0;
        public double PlayerCursePowerFormer = 0;
        public double PlayerTechniqueUsedNumber = 0;
        public double PlayerLevel = 0;
        public double PlayerFame = 0;
        public double PlayerProfession = 0;
        public boolean PhysicalAttack = false;
        public boolean PassiveTechnique = false;
        public boolean noChangeTechnique = false;
        public boolean flag_shift = false;
        public boolean FlagSixEyes = false;
        public boolean InCombat = false;
        public boolean InDanger = false;
        public double CombatTimer = 0;
        public double DangerTimer = 0;

        public void syncPlayerVariables(Entity entity) {
            if (entity instanceof ServerPlayer serverPlayer)
                JujutsucraftMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> serverPlayer), new PlayerVariablesSyncMessage(this));
        }

        public Tag writeNBT() {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128347_("PlayerCurseTechnique", PlayerCurseTechnique);
            nbt.m_128347_("PlayerCurseTechnique2", PlayerCurseTechnique2);
            nbt.m_128379_("SecondTechnique", SecondTechnique);
            nbt.m_128347_("PlayerSelectCurseTechnique", PlayerSelectCurseTechnique);
            nbt.m_128359_("PlayerSelectCurseTechniqueName", PlayerSelectCurseTechniqueName);
            nbt.m_128347_("PlayerSelectCurseTechniqueCost", PlayerSelectCurseTechniqueCost);
            nbt.m_128347_("PlayerSelectCurseTechniqueCostOrgin", PlayerSelectCurseTechniqueCostOrgin);
            nbt.m_128347_("PlayerCursePower", PlayerCursePower);
            nbt.m_128347_("PlayerCursePowerChange", PlayerCursePowerChange);
            nbt.m_128347_("PlayerCursePowerMAX", PlayerCursePowerMAX);
            nbt.m_128347_("PlayerCursePowerFormer", PlayerCursePowerFormer);
            nbt.m_128347_("PlayerTechniqueUsedNumber", PlayerTechniqueUsedNumber);
            nbt.m_128347_("PlayerLevel", PlayerLevel);
            nbt.m_128347_("PlayerFame", PlayerFame);
            nbt.m_128347_("PlayerProfession", PlayerProfession);
            nbt.m_128379_("PhysicalAttack", PhysicalAttack);
            nbt.m_128379_("PassiveTechnique", PassiveTechnique);
            nbt.m_128379_("noChangeTechnique", noChangeTechnique);
            nbt.m_128379_("flag_shift", flag_shift);
            nbt.m_128379_("FlagSixEyes", FlagSixEyes);
            nbt.m_128379_("InCombat", InCombat);
            nbt.m_128379_("InDanger", InDanger);
            nbt.m_128347_("CombatTimer", CombatTimer);
            nbt.m_128347_("DangerTimer", DangerTimer);
            return nbt;
        }

        public void readNBT(Tag tag) {
            CompoundTag nbt = (CompoundTag) tag;
            PlayerCurseTechnique = nbt.m_128459_("PlayerCurseTechnique");
            PlayerCurseTechnique2 = nbt.m_128459_("PlayerCurseTechnique2");
            SecondTechnique = nbt.m_128471_("SecondTechnique");
            PlayerSelectCurseTechnique = nbt.m_128459_("PlayerSelectCurseTechnique");
            PlayerSelectCurseTechniqueName = nbt.m_128461_("PlayerSelectCurseTechniqueName");
            PlayerSelectCurseTechniqueCost = nbt.m_128459_("PlayerSelectCurseTechniqueCost");
            PlayerSelectCurseTechniqueCostOrgin = nbt.m_128459_("PlayerSelectCurseTechniqueCostOrgin");
            PlayerCursePower = nbt.m_128459_("PlayerCursePower");
            PlayerCursePowerChange = nbt.m_128459_("PlayerCursePowerChange");
            PlayerCursePowerMAX = nbt.m_128459_("PlayerCursePowerMAX");
            PlayerCursePowerFormer = nbt.m_128459_("PlayerCursePowerFormer");
            PlayerTechniqueUsedNumber = nbt.m_128459_("PlayerTechniqueUsedNumber");
            PlayerLevel = nbt.m_128459_("PlayerLevel");
            PlayerFame = nbt.m_128459_("PlayerFame");
            PlayerProfession = nbt.m_128459_("PlayerProfession");
            PhysicalAttack = nbt.m_128471_("PhysicalAttack");
            PassiveTechnique = nbt.m_128471_("PassiveTechnique");
            noChangeTechnique = nbt.m_128471_("noChangeTechnique");
            flag_shift = nbt.m_128471_("flag_shift");
            FlagSixEyes = nbt.m_128471_("FlagSixEyes");
            InCombat = nbt.m_128471_("InCombat");
            InDanger = nbt.m_128471_("InDanger");
            CombatTimer = nbt.m_128459_("CombatTimer");
            DangerTimer = nbt.m_128459_("DangerTimer");
        }
    }

    public static class PlayerVariablesSyncMessage {
        private final PlayerVariables data;

        public PlayerVariablesSyncMessage(FriendlyByteBuf buffer) {
            this.data = new PlayerVariables();
            this.data.readNBT(buffer.m_130260_());
        }

        public PlayerVariablesSyncMessage(PlayerVariables data) {
            this.data = data;
        }

        public static void buffer(PlayerVariablesSyncMessage message, FriendlyByteBuf buffer) {
            buffer.m_130079_((CompoundTag) message.data.writeNBT());
        }

        public static void handler(PlayerVariablesSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                if (context.getSender() == null && Minecraft.m_91087_().f_91074_ != null) {
                    PlayerVariables variables = Minecraft.m_91087_().f_91074_.getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables());
                    variables.readNBT(message.data.writeNBT());
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static class MapVariables extends SavedData {
        public static final String DATA_NAME = "jujutsucraft_mapvars";
        public double DomainExpansionRadius = 22;
        static MapVariables clientDataInstance = new MapVariables();

        public static MapVariables load(CompoundTag tag) {
            MapVariables data = new MapVariables();
            data.read(tag);
            return data;
        }

        public void read(CompoundTag nbt) {
            DomainExpansionRadius = nbt.m_128459_("DomainExpansionRadius");
        }

        @Override
        public CompoundTag m_7176_(CompoundTag nbt) { // save
            nbt.m_128347_("DomainExpansionRadius", DomainExpansionRadius);
            return nbt;
        }

        public void syncData(LevelAccessor world) {
            this.m_77762_(); // setDirty
        }

        public static MapVariables get(LevelAccessor world) {
            if (world instanceof ServerLevel serverLevel) {
                ServerLevel overworld = serverLevel.m_7654_().m_129783_();
                return overworld.m_8895_().m_164861_(e -> MapVariables.load(e), MapVariables::new, DATA_NAME);
            }
            return clientDataInstance;
        }
    }
}
