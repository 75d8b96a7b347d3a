/*
 * Decides on the server who hears jackpot music and tells their clients. At the end of each server
 * tick, it compares which online players have the jujutsucraft jackpot effect against
 * ACTIVE_JACKPOTS. On a gain it may open a MusicSession, and on a loss or disconnect it ends one.
 * updateListeners runs every tenth tick and on each new session: it closes sessions whose player
 * is offline and assigns unassigned nearby players to the closest session. It sends start messages
 * only to newly added listeners, and endJackpot sends stop messages. registerNetwork must run
 * during common setup before any message is sent; all state is static and cleared when the server
 * stops.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(
   modid = "culling",
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class HakariJackpotMusicSystem {
   private static final double HEARING_RADIUS = 60.0;
   /**
    * Equal to 60 squared; it is compared with the value from m_20280_.
    */
   private static final double HEARING_RADIUS_SQUARED = 3600.0;
   private static final String NETWORK_VERSION = "1";
   /**
    * Both sides accept only version "1".
    */
   private static final SimpleChannel NETWORK = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("culling", "jackpot_music"))
      .networkProtocolVersion(() -> NETWORK_VERSION)
      .clientAcceptedVersions(version -> NETWORK_VERSION.equals(version))
      .serverAcceptedVersions(version -> NETWORK_VERSION.equals(version))
      .simpleChannel();
   /**
    * Players who had the effect on the last tick, including those whose roll gave no session.
    */
   private static final Set<UUID> ACTIVE_JACKPOTS = new HashSet<>();
   /**
    * Keyed by the jackpot player's UUID.
    */
   private static final Map<UUID, MusicSession> SESSIONS = new HashMap<>();
   /**
    * Guards against registering message id 0 twice; the method is synchronized so concurrent
    * callers still register once.
    */
   private static boolean networkRegistered;

   private HakariJackpotMusicSystem() {
   }

   public static synchronized void registerNetwork() {
      if (!networkRegistered) {
         networkRegistered = true;
         NETWORK.messageBuilder(JackpotMusicMessage.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(JackpotMusicMessage::encode)
            .decoder(JackpotMusicMessage::decode)
            .consumerMainThread(JackpotMusicMessage::handle)
            .add();
      }
   }

   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
         if (server != null) {
            // If no effect is registered under this id, the whole tick is skipped, including the
            // listener refresh.
            MobEffect jackpot = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "jackpot"));
            if (jackpot != null) {
               Set<UUID> online = new HashSet<>();

               for (ServerPlayer player : server.m_6846_().m_11314_()) {
                  UUID playerId = player.m_20148_();
                  online.add(playerId);
                  boolean hasJackpot = player.m_21023_(jackpot);
                  boolean wasActive = ACTIVE_JACKPOTS.contains(playerId);
                  // Only transitions act, so beginJackpot runs once per continuous stretch of the
                  // effect.
                  if (hasJackpot && !wasActive) {
                     ACTIVE_JACKPOTS.add(playerId);
                     beginJackpot(player);
                  } else if (!hasJackpot && wasActive) {
                     ACTIVE_JACKPOTS.remove(playerId);
                     endJackpot(server, playerId);
                  }
               }

               // Collected first so ACTIVE_JACKPOTS is not modified while it is being iterated.
               List<UUID> disconnected = new ArrayList<>();

               for (UUID playerId : ACTIVE_JACKPOTS) {
                  if (!online.contains(playerId)) {
                     disconnected.add(playerId);
                  }
               }

               for (UUID playerId : disconnected) {
                  ACTIVE_JACKPOTS.remove(playerId);
                  endJackpot(server, playerId);
               }

               // Listener refresh is throttled to one tick in ten; beginJackpot also triggers one
               // right away so a new session is heard at once.
               if (server.m_129921_() % 10 == 0) {
                  updateListeners(server);
               }
            }
         }
      }
   }

   private static void beginJackpot(ServerPlayer hakari) {
      // Rolls 0 to 39 pick jackpot1 and 40 to 79 pick jackpot2, while 80 or higher opens no
      // session; for example 25 gives jackpot1, 55 gives jackpot2 and 90 gives silence.
      int roll = hakari.m_217043_().m_188503_(100);
      if (roll >= 80) {
         // With no session stored, the later endJackpot call finds nothing and sends nothing.
         return;
      } else {
         ResourceLocation track = new ResourceLocation("culling", roll < 40 ? "jackpot1" : "jackpot2");
         MusicSession session = new MusicSession(hakari.m_20148_(), track);
         SESSIONS.put(hakari.m_20148_(), session);
         updateListeners(hakari.m_20194_());
      }
   }

   private static void endJackpot(MinecraftServer server, UUID hakariId) {
      MusicSession session = SESSIONS.remove(hakariId);
      if (session != null) {
         // Iterates a copy of the listeners; listeners who are already offline are skipped without
         // a message.
         for (UUID listenerId : new HashSet<>(session.listeners)) {
            ServerPlayer listener = server.m_6846_().m_11259_(listenerId);
            if (listener != null) {
               sendStop(listener, hakariId);
            }
         }

         session.listeners.clear();
      }
   }

   /**
    * Once assigned, a listener stays in a session until it ends or they log out or change
    * dimension, even after leaving range or hearing awakening music. The client handles fading by
    * distance.
    */
   private static void updateListeners(MinecraftServer server) {
      // Sessions whose jackpot player is offline are gathered first, then ended, so SESSIONS is
      // not changed mid-iteration.
      List<UUID> ended = new ArrayList<>();

      for (MusicSession session : SESSIONS.values()) {
         if (server.m_6846_().m_11259_(session.hakariId) == null) {
            ended.add(session.hakariId);
         }
      }

      for (UUID id : ended) {
         endJackpot(server, id);
      }

      Map<UUID, MusicSession> selected = new HashMap<>();
      Map<UUID, Double> selectedDistance = new HashMap<>();

      for (ServerPlayer listener : server.m_6846_().m_11314_()) {
         // Players hearing awakening music get no new jackpot assignment in this pass.
         if (!CullingMusicSystem.isAwakeningAudibleTo(listener)) {
            // A player already in any session keeps it and is not moved to a nearer one.
            boolean alreadyAssigned = false;

            for (MusicSession active : SESSIONS.values()) {
               if (active.listeners.contains(listener.m_20148_())) {
                  alreadyAssigned = true;
                  break;
               }
            }

            if (!alreadyAssigned) {
               // Pick the nearest session in the same level; equal distances are settled by the lower UUID
               for (MusicSession session : SESSIONS.values()) {
                  if (!session.listeners.contains(listener.m_20148_())) {
                     ServerPlayer hakari = server.m_6846_().m_11259_(session.hakariId);
                     if (hakari != null && listener.m_284548_() == hakari.m_284548_()) {
                        double distance = listener.m_20280_(hakari);
                        // The bound is inclusive, so a squared distance of exactly 3600 still
                        // qualifies.
                        if (!(distance > HEARING_RADIUS_SQUARED)) {
                           double previousDistance = selectedDistance.getOrDefault(listener.m_20148_(), Double.MAX_VALUE);
                           MusicSession previous = selected.get(listener.m_20148_());
                           // For example, with squared distances 400 to session A and 900 to
                           // session B, A is chosen; if both were 400, the session whose player
                           // UUID compares lower wins.
                           if (previous == null
                              || distance < previousDistance
                              || distance == previousDistance && session.hakariId.compareTo(previous.hakariId) < 0) {
                              selected.put(listener.m_20148_(), session);
                              selectedDistance.put(listener.m_20148_(), distance);
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      for (Map.Entry<UUID, MusicSession> entry : selected.entrySet()) {
         MusicSession session = entry.getValue();
         // add returns false for an existing member, so a start message goes only to players newly
         // added.
         if (session.listeners.add(entry.getKey())) {
            ServerPlayer listener = server.m_6846_().m_11259_(entry.getKey());
            if (listener != null) {
               sendStart(listener, session);
            }
         }
      }
   }

   @SubscribeEvent
   public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
      // A logged-out player is just removed from sessions; no stop message is sent.
      releaseListener(event.getEntity().m_20148_(), null);
   }

   @SubscribeEvent
   public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
      // The player gets a stop message and becomes unassigned, so a later refresh may pair them
      // with a session in the new level.
      releaseListener(event.getEntity().m_20148_(), event.getEntity() instanceof ServerPlayer player ? player : null);
   }

   private static void releaseListener(UUID playerId, ServerPlayer notify) {
      for (MusicSession session : SESSIONS.values()) {
         if (session.listeners.remove(playerId) && notify != null) {
            sendStop(notify, session.hakariId);
         }
      }
   }

   private static void sendStart(ServerPlayer listener, MusicSession session) {
      NETWORK.send(PacketDistributor.PLAYER.with(() -> listener), JackpotMusicMessage.start(session.hakariId, session.track));
   }

   private static void sendStop(ServerPlayer listener, UUID hakariId) {
      NETWORK.send(PacketDistributor.PLAYER.with(() -> listener), JackpotMusicMessage.stop(hakariId));
   }

   @SubscribeEvent
   public static void onServerStopped(ServerStoppedEvent event) {
      // Static state would otherwise carry over into the next server started in the same process.
      ACTIVE_JACKPOTS.clear();
      SESSIONS.clear();
   }

   @Mod.EventBusSubscriber(
      modid = "culling",
      bus = Mod.EventBusSubscriber.Bus.MOD
   )
   public static final class NetworkSetup {
      private NetworkSetup() {
      }

      @SubscribeEvent
      public static void onCommonSetup(FMLCommonSetupEvent event) {
         // Deferred with enqueueWork so registration runs on the main thread after parallel setup.
         event.enqueueWork(HakariJackpotMusicSystem::registerNetwork);
      }
   }

   /**
    * One jackpot player's chosen track and the players currently sent its start message.
    */
   private static final class MusicSession {
      private final UUID hakariId;
      private final ResourceLocation track;
      private final Set<UUID> listeners = new HashSet<>();

      private MusicSession(UUID hakariId, ResourceLocation track) {
         this.hakariId = hakariId;
         this.track = track;
      }
   }

   /**
    * Client-bound message; a start carries the track, while a stop carries only the player id.
    */
   public static final class JackpotMusicMessage {
      private final boolean start;
      private final UUID hakariId;
      private final ResourceLocation track;

      private JackpotMusicMessage(boolean start, UUID hakariId, ResourceLocation track) {
         this.start = start;
         this.hakariId = hakariId;
         this.track = track;
      }

      private static JackpotMusicMessage start(UUID hakariId, ResourceLocation track) {
         return new JackpotMusicMessage(true, hakariId, track);
      }

      private static JackpotMusicMessage stop(UUID hakariId) {
         return new JackpotMusicMessage(false, hakariId, null);
      }

      /**
       * Field order must match decode; the track is written only for a start, so decode reads it
       * only when the flag is true and leaves it null otherwise.
       */
      private static void encode(JackpotMusicMessage message, FriendlyByteBuf buffer) {
         buffer.writeBoolean(message.start);
         buffer.m_130077_(message.hakariId);
         if (message.start) {
            buffer.m_130085_(message.track);
         }
      }

      private static JackpotMusicMessage decode(FriendlyByteBuf buffer) {
         boolean start = buffer.readBoolean();
         UUID hakariId = buffer.m_130259_();
         ResourceLocation track = start ? buffer.m_130281_() : null;
         return new JackpotMusicMessage(start, hakariId, track);
      }

      private static void handle(JackpotMusicMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
         NetworkEvent.Context context = contextSupplier.get();
         // Playback runs on the main thread and only on the client side, so a dedicated server
         // never loads the client class.
         context.enqueueWork(
            () -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HakariJackpotMusicClient.handle(message.start, message.hakariId, message.track))
         );
         context.setPacketHandled(true);
      }
   }
}
