/*
 * Keeps the mod's shared game state in two stores and mirrors both to clients. WorldVariables
 * holds round flags, team lives and team member names; it is kept as saved data under DATA_NAME,
 * with a static copy on the client. PlayerVariables holds per-player combat and death flags and is
 * attached as a capability to each non-fake Player. Server code changes fields, then calls
 * syncData or syncPlayerVariables, which send a sync message over CullingMod.PACKET_HANDLER whose
 * client handler overwrites the local copy on the main thread.
 */
package net.mcreator.culling.network;

import java.util.function.Supplier;

import net.mcreator.culling.CullingMod;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class CullingModVariables {
	/**
	 * Both message types are added at common setup, before anything is sent. The order of the two
	 * calls fixes their relative ids, so it must match on client and server.
	 */
	@SubscribeEvent
	public static void init(FMLCommonSetupEvent event) {
		CullingMod.addNetworkMessage(SavedDataSyncMessage.class, SavedDataSyncMessage::buffer, SavedDataSyncMessage::new, SavedDataSyncMessage::handler);
		CullingMod.addNetworkMessage(PlayerVariablesSyncMessage.class, PlayerVariablesSyncMessage::buffer, PlayerVariablesSyncMessage::new, PlayerVariablesSyncMessage::handler);
	}

	/**
	 * Carries no bus argument, so it listens on the Forge event bus, while the outer class listens
	 * on the mod bus.
	 */
	@Mod.EventBusSubscriber
	public static class EventBusVariableHandlers {
		@SubscribeEvent
		public static void onPlayerLoggedInSyncPlayerVariables(PlayerEvent.PlayerLoggedInEvent event) {
			// Skipped when m_5776_ is true for the player's level. If the capability is missing, a
			// fresh PlayerVariables holding only default values is sent instead.
			if (!event.getEntity().m_9236_().m_5776_())
				((PlayerVariables) event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables())).syncPlayerVariables(event.getEntity());
		}

		@SubscribeEvent
		public static void onPlayerRespawnedSyncPlayerVariables(PlayerEvent.PlayerRespawnEvent event) {
			// Uses the same guard and fallback as at login. Resending gives the client the values
			// held by the new player entity.
			if (!event.getEntity().m_9236_().m_5776_())
				((PlayerVariables) event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables())).syncPlayerVariables(event.getEntity());
		}

		@SubscribeEvent
		public static void onPlayerChangedDimensionSyncPlayerVariables(PlayerEvent.PlayerChangedDimensionEvent event) {
			if (!event.getEntity().m_9236_().m_5776_())
				((PlayerVariables) event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables())).syncPlayerVariables(event.getEntity());
		}

		/**
		 * When a player entity is replaced by a new one for any reason other than death, copies
		 * every PlayerVariables field from the old entity to the new one. After death the new
		 * entity keeps its defaults of false and 0. A field added to PlayerVariables must also be
		 * added here, in writeNBT and in readNBT.
		 */
		@SubscribeEvent
		public static void clonePlayer(PlayerEvent.Clone event) {
			// The original is revived before its capability is read. If either lookup finds no
			// capability, orElse supplies a fresh default object, so values are either read as
			// defaults or written where nothing keeps them.
			event.getOriginal().revive();
			PlayerVariables original = ((PlayerVariables) event.getOriginal().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables()));
			PlayerVariables clone = ((PlayerVariables) event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables()));
			if (!event.isWasDeath()) {
				clone.InCombat = original.InCombat;
				clone.InDanger = original.InDanger;
				clone.CombatTimer = original.CombatTimer;
				clone.DangerTimer = original.DangerTimer;
				clone.BaseDeath = original.BaseDeath;
				clone.InDangerDeath = original.InDangerDeath;
				clone.InCombatDeath = original.InCombatDeath;
				clone.InDangerDeathZone = original.InDangerDeathZone;
				clone.LifeLost1 = original.LifeLost1;
				clone.LifeLost2 = original.LifeLost2;
				clone.LifeLost3 = original.LifeLost3;
				clone.LifeLost4 = original.LifeLost4;
			}
		}

		@SubscribeEvent
		public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
			// Sends the current WorldVariables only to the joining player, so a client that
			// connects mid-round starts with the server's state instead of the empty clientSide
			// default.
			if (!event.getEntity().m_9236_().m_5776_()) {
				SavedData worlddata = WorldVariables.get(event.getEntity().m_9236_());
				if (worlddata != null)
					CullingMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> (ServerPlayer) event.getEntity()), new SavedDataSyncMessage(worlddata));
			}
		}
	}

	/**
	 * One instance per save holds the round state. Every field is written by m_7176_ and read back
	 * by read under the same 22 keys, so both lists must change together.
	 */
	public static class WorldVariables extends SavedData {
		public static final String DATA_NAME = "culling_worldvars";
		public boolean gamestart = false;
		public boolean Zone = false;
		public double Team1Lives = 0;
		public double Team2Lives = 0;
		public double Team3Lives = 0;
		public double Team4Lives = 0;
		/**
		 * Each team has four member-name slots, and each slot starts as an empty string.
		 */
		public String Team1Member1 = "";
		public String T1M2 = "";
		public String T1M3 = "";
		public String T1M4 = "";
		public String Team2Member1 = "";
		public String T2M2 = "";
		public String T2M3 = "";
		public String T2M4 = "";
		public String Team3Member1 = "";
		public String T3M2 = "";
		public String T3M3 = "";
		public String T3M4 = "";
		public String Team4Member1 = "";
		public String T4M2 = "";
		public String T4M3 = "";
		public String T4M4 = "";

		/**
		 * Builds a fresh instance and fills it from the tag. It serves as the loader passed in get
		 * and as the decoder for SavedDataSyncMessage.
		 */
		public static WorldVariables load(CompoundTag tag) {
			WorldVariables data = new WorldVariables();
			data.read(tag);
			return data;
		}

		public void read(CompoundTag nbt) {
			gamestart = nbt.m_128471_("gamestart");
			Zone = nbt.m_128471_("Zone");
			Team1Lives = nbt.m_128459_("Team1Lives");
			Team2Lives = nbt.m_128459_("Team2Lives");
			Team3Lives = nbt.m_128459_("Team3Lives");
			Team4Lives = nbt.m_128459_("Team4Lives");
			Team1Member1 = nbt.m_128461_("Team1Member1");
			T1M2 = nbt.m_128461_("T1M2");
			T1M3 = nbt.m_128461_("T1M3");
			T1M4 = nbt.m_128461_("T1M4");
			Team2Member1 = nbt.m_128461_("Team2Member1");
			T2M2 = nbt.m_128461_("T2M2");
			T2M3 = nbt.m_128461_("T2M3");
			T2M4 = nbt.m_128461_("T2M4");
			Team3Member1 = nbt.m_128461_("Team3Member1");
			T3M2 = nbt.m_128461_("T3M2");
			T3M3 = nbt.m_128461_("T3M3");
			T3M4 = nbt.m_128461_("T3M4");
			Team4Member1 = nbt.m_128461_("Team4Member1");
			T4M2 = nbt.m_128461_("T4M2");
			T4M3 = nbt.m_128461_("T4M3");
			T4M4 = nbt.m_128461_("T4M4");
		}

		@Override
		public CompoundTag m_7176_(CompoundTag nbt) {
			nbt.m_128379_("gamestart", gamestart);
			nbt.m_128379_("Zone", Zone);
			nbt.m_128347_("Team1Lives", Team1Lives);
			nbt.m_128347_("Team2Lives", Team2Lives);
			nbt.m_128347_("Team3Lives", Team3Lives);
			nbt.m_128347_("Team4Lives", Team4Lives);
			nbt.m_128359_("Team1Member1", Team1Member1);
			nbt.m_128359_("T1M2", T1M2);
			nbt.m_128359_("T1M3", T1M3);
			nbt.m_128359_("T1M4", T1M4);
			nbt.m_128359_("Team2Member1", Team2Member1);
			nbt.m_128359_("T2M2", T2M2);
			nbt.m_128359_("T2M3", T2M3);
			nbt.m_128359_("T2M4", T2M4);
			nbt.m_128359_("Team3Member1", Team3Member1);
			nbt.m_128359_("T3M2", T3M2);
			nbt.m_128359_("T3M3", T3M3);
			nbt.m_128359_("T3M4", T3M4);
			nbt.m_128359_("Team4Member1", Team4Member1);
			nbt.m_128359_("T4M2", T4M2);
			nbt.m_128359_("T4M3", T4M3);
			nbt.m_128359_("T4M4", T4M4);
			return nbt;
		}

		/**
		 * Marks the data through m_77762_. It then broadcasts the whole object to every connected
		 * player, but only when world is a Level for which m_5776_ is false. Callers change fields
		 * first and then call this; until they do, clients keep their old copy.
		 */
		public void syncData(LevelAccessor world) {
			this.m_77762_();
			if (world instanceof Level level && !level.m_5776_())
				CullingMod.PACKET_HANDLER.send(PacketDistributor.ALL.noArg(), new SavedDataSyncMessage(this));
		}

		/**
		 * This is what get returns on any world that is not a ServerLevel. The sync handler
		 * replaces the whole object rather than editing it, so a reference held across a sync goes
		 * stale.
		 */
		static WorldVariables clientSide = new WorldVariables();

		/**
		 * On a ServerLevel, fetches the data named DATA_NAME through the server's storage. It
		 * loads existing data with load or otherwise creates an empty instance with the no-arg
		 * constructor. Any other world gets clientSide, so the result is never null here.
		 */
		public static WorldVariables get(LevelAccessor world) {
			if (world instanceof ServerLevel level) {
				return level.m_7654_().m_129783_().m_8895_().m_164861_(e -> WorldVariables.load(e), WorldVariables::new, DATA_NAME);
			} else {
				return clientSide;
			}
		}
	}

	/**
	 * Carries a whole WorldVariables snapshot. The sender wraps the live object, which buffer
	 * encodes to NBT at send time. The receiver's constructor decodes a new WorldVariables, or
	 * null when the tag written was null.
	 */
	public static class SavedDataSyncMessage {
		private final SavedData data;

		public SavedDataSyncMessage(FriendlyByteBuf buffer) {
			CompoundTag nbt = buffer.m_130260_();
			this.data = nbt == null ? null : WorldVariables.load(nbt);
		}

		public SavedDataSyncMessage(SavedData data) {
			this.data = data;
		}

		public static void buffer(SavedDataSyncMessage message, FriendlyByteBuf buffer) {
			buffer.m_130079_(message.data == null ? null : message.data.m_7176_(new CompoundTag()));
		}

		public static void handler(SavedDataSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The swap runs through enqueueWork rather than on the network thread, and only for
			// server-to-client packets that carry data. Any other packet is marked handled and
			// otherwise ignored.
			context.enqueueWork(() -> {
				if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT && message.data != null)
					WorldVariables.clientSide = (WorldVariables) message.data;
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * The single capability handle used for every lookup in this file; getCapability compares it
	 * by identity.
	 */
	public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<PlayerVariables>() {
	});

	@Mod.EventBusSubscriber
	public static class PlayerVariablesProvider implements ICapabilitySerializable<Tag> {
		@SubscribeEvent
		public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
			if (event.getObject() instanceof Player && !(event.getObject() instanceof FakePlayer))
				event.addCapability(new ResourceLocation("culling", "player_variables"), new PlayerVariablesProvider());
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
		public boolean InCombat = false;
		public boolean InDanger = false;
		public double CombatTimer = 0;
		public double DangerTimer = 0;
		public boolean BaseDeath = false;
		public boolean InDangerDeath = false;
		public boolean InCombatDeath = false;
		public boolean InDangerDeathZone = false;
		public boolean LifeLost1 = false;
		public boolean LifeLost2 = false;
		public boolean LifeLost3 = false;
		public boolean LifeLost4 = false;

		public PlayerVariables() {
		}

		/**
		 * Sends only when the entity is a ServerPlayer, and only to that player; for any other
		 * entity it does nothing.
		 */
		public void syncPlayerVariables(Entity entity) {
			if (entity instanceof ServerPlayer serverPlayer)
				CullingMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> serverPlayer), new PlayerVariablesSyncMessage(this));
		}

		public Tag writeNBT() {
			CompoundTag nbt = new CompoundTag();
			nbt.m_128379_("InCombat", InCombat);
			nbt.m_128379_("InDanger", InDanger);
			nbt.m_128347_("CombatTimer", CombatTimer);
			nbt.m_128347_("DangerTimer", DangerTimer);
			nbt.m_128379_("BaseDeath", BaseDeath);
			nbt.m_128379_("InDangerDeath", InDangerDeath);
			nbt.m_128379_("InCombatDeath", InCombatDeath);
			nbt.m_128379_("InDangerDeathZone", InDangerDeathZone);
			nbt.m_128379_("LifeLost1", LifeLost1);
			nbt.m_128379_("LifeLost2", LifeLost2);
			nbt.m_128379_("LifeLost3", LifeLost3);
			nbt.m_128379_("LifeLost4", LifeLost4);
			return nbt;
		}

		/**
		 * Expects the CompoundTag shape that writeNBT produces; a Tag of any other type fails the
		 * cast.
		 */
		public void readNBT(Tag tag) {
			CompoundTag nbt = (CompoundTag) tag;
			InCombat = nbt.m_128471_("InCombat");
			InDanger = nbt.m_128471_("InDanger");
			CombatTimer = nbt.m_128459_("CombatTimer");
			DangerTimer = nbt.m_128459_("DangerTimer");
			BaseDeath = nbt.m_128471_("BaseDeath");
			InDangerDeath = nbt.m_128471_("InDangerDeath");
			InCombatDeath = nbt.m_128471_("InCombatDeath");
			InDangerDeathZone = nbt.m_128471_("InDangerDeathZone");
			LifeLost1 = nbt.m_128471_("LifeLost1");
			LifeLost2 = nbt.m_128471_("LifeLost2");
			LifeLost3 = nbt.m_128471_("LifeLost3");
			LifeLost4 = nbt.m_128471_("LifeLost4");
		}
	}

	/**
	 * Carries one player's variables to that player's client. The decoding constructor builds a
	 * new PlayerVariables from the received tag, and buffer encodes the data through writeNBT.
	 */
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
				if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
					// The target is the capability on the player reached through
					// Minecraft.m_91087_().f_91074_. Values are copied in through a
					// writeNBT/readNBT round trip, so the attached object keeps its identity.
					// Without the capability, orElse gives a throwaway object and the update is
					// lost.
					PlayerVariables variables = ((PlayerVariables) Minecraft.m_91087_().f_91074_.getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables()));
					variables.readNBT(message.data.writeNBT());
				}
			});
			context.setPacketHandled(true);
		}
	}
}
