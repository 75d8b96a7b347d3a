/*
 * Controls when the Corpsebound mod makes a corpse for a player. While that mod is installed,
 * "minecraft:player" is kept on its entity blacklist so player deaths get no corpse automatically.
 * onConfirmedDeath lifts that entry just long enough to create a corpse for a player who cannot
 * respawn this round. captureDeath stores each uncanceled player death with its damage source in
 * CAPTURES, so the later confirmation can pass that source on, and tick prunes stale captures
 * while re-applying the block. ownsPlayerBlacklist records whether this class added the entry;
 * only then is it removed on server stop.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
   modid = "culling",
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class CorpseboundFinalDeathSystem {
   private static final String PLAYER = "minecraft:player";
   /**
    * Latest death per player UUID; an entry is used only when its player is the same object as the
    * one being confirmed.
    */
   private static final Map<UUID, DeathCapture> CAPTURES = new HashMap();
   /**
    * Players that already received a corpse; keys are held weakly, so an entry goes once that
    * player object is otherwise unreferenced.
    */
   private static final Set<ServerPlayer> CREATED = Collections.newSetFromMap(new WeakHashMap());
   private static CorpseboundFinalDeathSystem.Access access;
   /**
    * True while the player entry on the blacklist was added by this class.
    */
   private static boolean ownsPlayerBlacklist;
   /**
    * Limits error logging to the first failure.
    */
   private static boolean warned;

   private CorpseboundFinalDeathSystem() {
   }

   private static boolean installed() {
      return ModList.get().isLoaded("corpsebound");
   }

   @SubscribeEvent
   public static void starting(ServerStartingEvent event) {
      blockAutomaticPlayerCorpses();
   }

   /**
    * Runs first and also for canceled deaths, so the block is re-applied on every player death;
    * only uncanceled deaths are recorded.
    */
   @SubscribeEvent(
      priority = EventPriority.HIGHEST,
      receiveCanceled = true
   )
   public static void captureDeath(LivingDeathEvent event) {
      if (event.getEntity() instanceof ServerPlayer player && installed()) {
         blockAutomaticPlayerCorpses();
         if (!event.isCanceled()) {
            CAPTURES.put(player.m_20148_(), new DeathCapture(player, event.getSource(), player.f_8924_.m_129921_()));
         }

      }
   }

   public static void onConfirmedDeath(ServerPlayer original, boolean cannotRespawnThisRound) {
      DeathCapture capture = CAPTURES.get(original.m_20148_());
      // A capture from another player object with the same UUID is left in place.
      if (capture != null && capture.player == original) {
         CAPTURES.remove(original.m_20148_());
      }

      // The negated comparison also passes when m_21223_ returns NaN.
      if (cannotRespawnThisRound && !original.m_6084_() && !(original.m_21223_() > 0.0F) && installed()) {
         // Gives at most one corpse per player object.
         if (!CREATED.contains(original)) {
            try {
               CorpseboundFinalDeathSystem.Access api = api();
               if (!api.loaded()) {
                  throw new IllegalStateException("Corpsebound server configuration is not loaded.");
               } else {
                  ensureBlocked(api);
                  // Read after ensureBlocked and restored at the end, so re-adding the entry in
                  // the finally block does not make this class claim an entry that was already
                  // there. That matters because stopping removes an entry only when it is owned.
                  boolean ownedGateBeforeCreation = ownsPlayerBlacklist;
                  // Temporarily lift the player block so the corpse for this confirmed death can be created.
                  List<String> allowed = new ArrayList(api.blacklist());
                  allowed.removeIf((id) -> {
                     return PLAYER.equals(id);
                  });
                  api.setBlacklist(allowed);

                  try {
                     // The source is reused only from a capture of this same player object;
                     // otherwise the corpse gets a null source and a null position.
                     DamageSource source = capture != null && capture.player == original ? capture.source : null;
                     Vec3 sourcePosition = source == null ? null : source.m_7270_();
                     Object kind = api.kind.invoke((Object)null, original);
                     api.create.invoke((Object)null, original, kind, sourcePosition, false, source);
                     // Marked right after create, before drops and registration, so a later
                     // failure in those steps still blocks a second corpse.
                     CREATED.add(original);
                     api.captureDrops.invoke((Object)null, original, Collections.emptyList());
                     IrredeemableMonsterPerkSystem.registerCorpse(original);
                  } finally {
                     // The nested finally re-applies the block even if creation throws, and resets
                     // the ownership flag even if re-applying throws.
                     try {
                        ensureBlocked(api);
                     } finally {
                        ownsPlayerBlacklist = ownedGateBeforeCreation;
                     }

                  }

               }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
               // These failures are logged once and swallowed, so the caller does not see them.
               warn(failure);
            }
         }
      }
   }

   /**
    * Does nothing until Corpsebound's config is loaded; later calls from ticks and deaths try
    * again.
    */
   private static void blockAutomaticPlayerCorpses() {
      if (installed()) {
         try {
            CorpseboundFinalDeathSystem.Access api = api();
            if (api.loaded()) {
               ensureBlocked(api);
            }
         } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warn(failure);
         }

      }
   }

   /**
    * Edits a copy and writes the whole list back only when the entry is missing, so repeated calls
    * change nothing once it is there.
    */
   private static void ensureBlocked(CorpseboundFinalDeathSystem.Access api) throws ReflectiveOperationException {
      List<String> current = api.blacklist();
      if (!current.contains(PLAYER)) {
         List<String> blocked = new ArrayList(current);
         blocked.add(PLAYER);
         api.setBlacklist(blocked);
         ownsPlayerBlacklist = true;
      }
   }

   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
   public static void tick(TickEvent.ServerTickEvent event) {
      if (event.phase == TickEvent.Phase.START && installed()) {
         blockAutomaticPlayerCorpses();
         // An entry is dropped once m_6084_ is true or m_21223_ is above 0. It is also dropped
         // once it is more than 100 ticks old and TenthTreasurePerkSystem.countsAsAlive is false.
         // For example, a capture at 500 survives through 600 and can be dropped at 601.
         CAPTURES.values().removeIf((death) -> {
            return death.player.m_6084_() || death.player.m_21223_() > 0.0F || death.player.f_8924_.m_129921_() - death.tick > 100 && !TenthTreasurePerkSystem.countsAsAlive(death.player);
         });
      }
   }

   @SubscribeEvent
   public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
      CAPTURES.remove(event.getEntity().m_20148_());
   }

   @SubscribeEvent
   public static void stopping(ServerStoppingEvent event) {
      // A null access means the API was never reached, so there is nothing to undo; the flag is
      // reset even if removal fails.
      if (ownsPlayerBlacklist && access != null) {
         try {
            if (access.loaded()) {
               List<String> restored = new ArrayList(access.blacklist());
               restored.removeIf((id) -> {
                  return PLAYER.equals(id);
               });
               access.setBlacklist(restored);
            }
         } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warn(failure);
         } finally {
            ownsPlayerBlacklist = false;
         }

      }
   }

   @SubscribeEvent
   public static void stopped(ServerStoppedEvent event) {
      // The cached access and the warned flag are kept across server restarts in the same process.
      CAPTURES.clear();
      CREATED.clear();
   }

   /**
    * If construction throws, access stays null and the next call tries again.
    */
   private static CorpseboundFinalDeathSystem.Access api() throws ReflectiveOperationException {
      if (access == null) {
         access = new CorpseboundFinalDeathSystem.Access();
      }

      return access;
   }

   private static void warn(Throwable failure) {
      if (!warned) {
         warned = true;
         LogUtils.getLogger().error("[Culling] Could not enforce Corpsebound's confirmed-player-death rule.", failure);
      }

   }

   // Reflective bridge to Corpsebound's config and corpse manager.
   private static final class Access {
      private final Object spec;
      private final Object blacklist;
      private final Method loaded;
      private final Method get;
      private final Method set;
      private final Method kind;
      private final Method create;
      private final Method captureDrops;

      /**
       * Resolves every class and member by name up front; a missing one throws
       * ReflectiveOperationException, which callers pass to warn.
       */
      private Access() throws ReflectiveOperationException {
         Class<?> config = Class.forName("dev.ragdollcorpses.config.ServerConfig");
         this.spec = config.getField("SPEC").get((Object)null);
         this.blacklist = config.getField("ENTITY_BLACKLIST").get((Object)null);
         this.loaded = this.spec.getClass().getMethod("isLoaded");
         this.get = this.blacklist.getClass().getMethod("get");
         this.set = this.blacklist.getClass().getMethod("set", Object.class);
         Class<?> kindType = Class.forName("dev.ragdollcorpses.CorpseKind");
         this.kind = kindType.getMethod("from", LivingEntity.class);
         Class<?> manager = Class.forName("dev.ragdollcorpses.server.ServerCorpseManager");
         this.create = manager.getMethod("create", LivingEntity.class, kindType, Vec3.class, Boolean.TYPE, DamageSource.class);
         this.captureDrops = manager.getMethod("captureDrops", LivingEntity.class, Collection.class);
      }

      private boolean loaded() throws ReflectiveOperationException {
         // Any result other than Boolean.TRUE, null included, counts as not loaded.
         return Boolean.TRUE.equals(this.loaded.invoke(this.spec));
      }

      /**
       * Returns a new mutable list that callers may edit before setBlacklist. A value that is not
       * a list, or any entry that is not a String, throws IllegalStateException instead of being
       * dropped.
       */
      private List<String> blacklist() throws ReflectiveOperationException {
         Object value = this.get.invoke(this.blacklist);
         if (!(value instanceof List<?> values)) {
            throw new IllegalStateException("Invalid Corpsebound entity blacklist.");
         } else {
            ArrayList<String> result = new ArrayList();

            for (Object item : values) {
               if (!(item instanceof String)) {
                  throw new IllegalStateException("Invalid Corpsebound blacklist entry.");
               }

               String id = (String)item;
               result.add(id);
            }

            return result;
         }
      }

      private void setBlacklist(List<String> entries) throws ReflectiveOperationException {
         this.set.invoke(this.blacklist, entries);
      }
   }

   /**
    * tick holds player.f_8924_.m_129921_() at capture; the tick handler subtracts it from the same
    * call's current value to age the entry.
    */
   private static record DeathCapture(ServerPlayer player, DamageSource source, int tick) {
   }
}
