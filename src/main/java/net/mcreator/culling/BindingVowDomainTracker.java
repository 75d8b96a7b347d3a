/*
 * Tracks active domain expansions across all server levels and answers where players stand
 * relative to them. Joining entities of the domain entity type are recorded with their dimension.
 * At the end of every server tick whose counter is a multiple of five, those barriers are resolved
 * into position snapshots. Each living entity carrying the active-domain effect then becomes a
 * DomainRecord, closed when a barrier lies within 8 blocks of its center, and per-player flags and
 * the around-domain effect are refreshed. Most queries read the cached list and flag map between
 * updates; server stop clears all shared state.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BindingVowDomainTracker {
   /**
    * Used when the per-level radius can't be read by reflection or is zero or negative.
    */
   private static final double DEFAULT_DOMAIN_RADIUS = 22.0D;
   /**
    * Extra margin beyond a closed domain's radius that still counts as around it, so with the
    * default radius a player within 52 blocks of the center is flagged.
    */
   private static final double AROUND_DISTANCE = 30.0D;
   /**
    * Squared distance, so a barrier counts as belonging to a domain when it lies within 8 blocks
    * of the domain center.
    */
   private static final double BARRIER_MATCH_DISTANCE_SQUARED = 64.0D;
   private static final int UPDATE_INTERVAL_TICKS = 5;
   /**
    * Longer than the 5-tick update interval, so each refresh lands before the previous effect
    * instance runs out while the player stays near.
    */
   private static final int EFFECT_REFRESH_TICKS = 12;
   private static final ResourceLocation ACTIVE_DOMAIN_ID = new ResourceLocation("jujutsucraft", "domain_expansion");
   private static final ResourceLocation DOMAIN_ENTITY_ID = new ResourceLocation("jujutsucraft", "domain_expansion_entity");
   private static final ResourceLocation AROUND_DOMAIN_EFFECT_ID = new ResourceLocation("culling", "around_domain");
   /**
    * Barrier entity id to the dimension it joined in; entries stay until the entity can no longer
    * be resolved, and barriers flagged as broken stay in the map but are not reported.
    */
   private static final Map<UUID, ResourceKey<Level>> BARRIER_DIMENSIONS = new ConcurrentHashMap<>();
   /**
    * Rebuilt for every online player on each update; players who went offline are removed at the
    * end of that update.
    */
   private static final Map<UUID, BindingVowDomainTracker.DomainProximity> PLAYER_PROXIMITY = new ConcurrentHashMap<>();
   /**
    * Replaced wholesale with an unmodifiable list on each update, so readers iterating it see one
    * consistent snapshot without locking.
    */
   private static volatile List<BindingVowDomainTracker.DomainRecord> activeDomains = Collections.emptyList();

   private BindingVowDomainTracker() {
   }

   /**
    * Returns false when no server is available. Unlike the other queries, it rebuilds barriers and
    * domains on each call rather than reading the cached list, and it checks only closed domains
    * in the player's dimension. A teleport that starts inside and ends outside, or the reverse, is
    * refused outright.
    */
   public static boolean permitsTeleport(ServerPlayer player, Vec3 destination) {
      MinecraftServer server = player.m_20194_();
      if (server == null) {
         return false;
      } else {
         Vec3 start = player.m_20182_();
         Vec3 delta = destination.m_82546_(start);
         double deltaLengthSquared = delta.m_82556_();

         for(BindingVowDomainTracker.DomainRecord domain : collectActiveDomains(server, collectClosedBarriers(server))) {
            if (domain.closed && domain.sameDimension(player)) {
               Vec3 center = new Vec3(domain.centerX, domain.centerY, domain.centerZ);
               double radiusSquared = domain.radius * domain.radius;
               boolean startInside = start.m_82557_(center) <= radiusSquared;
               boolean endInside = destination.m_82557_(center) <= radiusSquared;
               if (startInside != endInside) {
                  return false;
               }

               // Reject paths whose closest point to the center passes through the domain sphere
               if (!startInside && deltaLengthSquared > 0.0D) {
                  double projection = center.m_82546_(start).m_82526_(delta) / deltaLengthSquared;
                  double clampedProjection = Mth.m_14008_(projection, 0.0D, 1.0D);
                  if (start.m_82549_(delta.m_82490_(clampedProjection)).m_82557_(center) <= radiusSquared) {
                     return false;
                  }
               }
            }
         }

         return true;
      }
   }

   /**
    * Only entities whose registered type id equals DOMAIN_ENTITY_ID are recorded, keyed by their
    * UUID, so the barrier scan knows which level to look each one up in.
    */
   @SubscribeEvent
   public static void onEntityJoin(EntityJoinLevelEvent event) {
      if (!event.getLevel().m_5776_()) {
         if (!isClosedDomainEntity(event.getEntity())) {
            return;
         }

         BARRIER_DIMENSIONS.put(event.getEntity().m_20148_(), event.getLevel().m_46472_());
      }

   }

   /**
    * Runs at LOWEST priority and only in the END phase. The cached list is published before
    * proximity is computed from the same list, so queries and flags agree after each update.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void updateDomains(TickEvent.ServerTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
         if (server == null || server.m_129921_() % UPDATE_INTERVAL_TICKS != 0) {
            return;
         }

         List<BindingVowDomainTracker.BarrierSnapshot> closedBarriers = collectClosedBarriers(server);
         List<BindingVowDomainTracker.DomainRecord> domains = collectActiveDomains(server, closedBarriers);
         activeDomains = Collections.unmodifiableList(domains);
         updatePlayerProximity(server, domains);
      }

   }

   public static boolean isAroundClosedDomain(ServerPlayer player) {
      BindingVowDomainTracker.DomainProximity state = PLAYER_PROXIMITY.get(player.m_20148_());
      return state != null && state.aroundClosedDomain;
   }

   public static boolean isInsideOwnDomain(ServerPlayer player) {
      BindingVowDomainTracker.DomainProximity state = PLAYER_PROXIMITY.get(player.m_20148_());
      return state != null && state.insideOwnDomain;
   }

   /**
    * Besides the cached flag, it scans live NPC domains directly, so an enemy NPC domain is seen
    * even before the next 5-tick update.
    */
   public static boolean isInsideEnemyDomain(ServerPlayer player) {
      BindingVowDomainTracker.DomainProximity state = PLAYER_PROXIMITY.get(player.m_20148_());
      return (state != null && state.insideEnemyDomain) || isInsideLiveNpcDomain(player);
   }

   /**
    * Looks only at the ServerLevel obtained from the player, and only at living non-player owners
    * with the active-domain effect. It ignores whether the domain is closed. Returns false when
    * that effect is not registered.
    */
   private static boolean isInsideLiveNpcDomain(ServerPlayer player) {
      MobEffect activeDomain = ForgeRegistries.MOB_EFFECTS.getValue(ACTIVE_DOMAIN_ID);
      if (activeDomain == null) {
         return false;
      } else {
         double radius = getDomainRadius(player.m_284548_());
         double radiusSquared = radius * radius;

         for(Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof LivingEntity owner && (!(owner instanceof ServerPlayer) && owner.m_6084_() && owner.m_21023_(activeDomain))) {
               CompoundTag data = owner.getPersistentData();
               // Prefers the domain center stored in the owner's persistent data and falls back to
               // the owner's current coordinates per axis when a key is missing.
               double centerX = data.m_128441_("x_pos_doma") ? data.m_128459_("x_pos_doma") : owner.m_20185_();
               double centerY = data.m_128441_("y_pos_doma") ? data.m_128459_("y_pos_doma") : owner.m_20186_();
               double centerZ = data.m_128441_("z_pos_doma") ? data.m_128459_("z_pos_doma") : owner.m_20189_();
               if (player.m_20275_(centerX, centerY, centerZ) <= radiusSquared) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   public static boolean isInsideActiveDomain(ServerPlayer player) {
      BindingVowDomainTracker.DomainProximity state = PLAYER_PROXIMITY.get(player.m_20148_());
      return state != null && state.insideAnyDomain;
   }

   /**
    * Only checks ownership in the cached snapshot; the player's position is not considered.
    */
   public static boolean isOwnDomainActive(ServerPlayer player) {
      UUID playerId = player.m_20148_();

      for(BindingVowDomainTracker.DomainRecord domain : activeDomains) {
         if (domain.ownerId.equals(playerId)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Requires the cached record's technique id to match, so a reflection failure that stored 0
    * only matches a caller passing 0.
    */
   public static boolean isInsideOwnDomainForTechnique(ServerPlayer player, int techniqueId) {
      UUID playerId = player.m_20148_();

      for(BindingVowDomainTracker.DomainRecord domain : activeDomains) {
         if (domain.ownerId.equals(playerId) && domain.techniqueId == techniqueId && domain.contains(player)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Negative extraDistance is treated as zero, so the test never shrinks below the domain radius
    * itself.
    */
   public static boolean isAnyClosedDomainNear(ServerPlayer player, double extraDistance) {
      for(BindingVowDomainTracker.DomainRecord domain : activeDomains) {
         if (domain.closed
            && domain.sameDimension(player)
            && domain.distanceFromCenter(player) <= domain.radius + Math.max(0.0D, extraDistance)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Also prunes BARRIER_DIMENSIONS while iterating: entries whose level or entity can't be
    * resolved, or that fail the entity check, are removed through the iterator, which keeps the
    * concurrent map bounded.
    */
   private static List<BindingVowDomainTracker.BarrierSnapshot> collectClosedBarriers(MinecraftServer server) {
      List<BindingVowDomainTracker.BarrierSnapshot> result = new ArrayList<>();
      Iterator<Map.Entry<UUID, ResourceKey<Level>>> iterator = BARRIER_DIMENSIONS.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry<UUID, ResourceKey<Level>> entry = iterator.next();
         ServerLevel level = server.m_129880_(entry.getValue());
         Entity barrier = level == null ? null : level.m_8791_(entry.getKey());
         if (barrier == null || barrier.m_213877_()) {
            iterator.remove();
         } else {
            CompoundTag data = barrier.getPersistentData();
            // A barrier whose persistent data has Break set stays tracked but does not count
            // toward closing a domain.
            if (!data.m_128471_("Break")) {
               result.add(
                  new BindingVowDomainTracker.BarrierSnapshot(
                     level.m_46472_(),
                     data.m_128441_("x_pos") ? data.m_128459_("x_pos") : barrier.m_20185_(),
                     data.m_128441_("y_pos") ? data.m_128459_("y_pos") : barrier.m_20186_(),
                     data.m_128441_("z_pos") ? data.m_128459_("z_pos") : barrier.m_20189_()
                  )
               );
            }
         }
      }

      return result;
   }

   /**
    * Returns an empty list when the active-domain effect isn't registered, which leaves every
    * player's flags false and lets permitsTeleport allow every move. Records owners of both kinds,
    * players and non-players alike; npcOwner is true for any owner that is not a ServerPlayer.
    */
   private static List<BindingVowDomainTracker.DomainRecord> collectActiveDomains(
      MinecraftServer server, List<BindingVowDomainTracker.BarrierSnapshot> barriers
   ) {
      List<BindingVowDomainTracker.DomainRecord> result = new ArrayList<>();
      MobEffect activeDomain = ForgeRegistries.MOB_EFFECTS.getValue(ACTIVE_DOMAIN_ID);
      if (activeDomain == null) {
         return result;
      } else {
         for(ServerLevel level : server.m_129785_()) {
            for(Entity entity : level.m_8583_()) {
               if (entity instanceof LivingEntity owner && (owner.m_6084_() && owner.m_21023_(activeDomain))) {
                  CompoundTag data = owner.getPersistentData();
                  double centerX = data.m_128441_("x_pos_doma") ? data.m_128459_("x_pos_doma") : owner.m_20185_();
                  double centerY = data.m_128441_("y_pos_doma") ? data.m_128459_("y_pos_doma") : owner.m_20186_();
                  double centerZ = data.m_128441_("z_pos_doma") ? data.m_128459_("z_pos_doma") : owner.m_20189_();
                  // The radius comes from the level, so every domain in the same level shares one
                  // radius.
                  double radius = getDomainRadius(level);
                  boolean closed = false;

                  // A domain counts as closed when a barrier entity sits near its center
                  for(BindingVowDomainTracker.BarrierSnapshot barrier : barriers) {
                     // Only barriers in the owner's own dimension can close a domain, and the
                     // first match within range ends the search.
                     if (barrier.dimension.equals(level.m_46472_())) {
                        double dx = barrier.x - centerX;
                        double dy = barrier.y - centerY;
                        double dz = barrier.z - centerZ;
                        if (dx * dx + dy * dy + dz * dz <= BARRIER_MATCH_DISTANCE_SQUARED) {
                           closed = true;
                           break;
                        }
                     }
                  }

                  result.add(
                     new BindingVowDomainTracker.DomainRecord(
                        owner.m_20148_(),
                        getTeamName(owner),
                        getTechnique(owner),
                        level.m_46472_(),
                        centerX,
                        centerY,
                        centerZ,
                        radius,
                        closed,
                        !(owner instanceof ServerPlayer)
                     )
                  );
               }
            }
         }

         return result;
      }
   }

   /**
    * Builds fresh flags per player, so any flag from the previous update that no longer holds is
    * dropped. Only domains in the player's dimension count.
    */
   private static void updatePlayerProximity(MinecraftServer server, List<BindingVowDomainTracker.DomainRecord> domains) {
      Set<UUID> online = new HashSet<>();
      MobEffect aroundEffect = ForgeRegistries.MOB_EFFECTS.getValue(AROUND_DOMAIN_EFFECT_ID);

      for(ServerPlayer player : server.m_6846_().m_11314_()) {
         online.add(player.m_20148_());
         BindingVowDomainTracker.DomainProximity state = new BindingVowDomainTracker.DomainProximity();
         String playerTeam = getTeamName(player);

         for(BindingVowDomainTracker.DomainRecord domain : domains) {
            if (domain.sameDimension(player)) {
               double distance = domain.distanceFromCenter(player);
               boolean inside = distance <= domain.radius;
               if (inside) {
                  state.insideAnyDomain = true;
                  // Owning the domain, or sharing a non-empty team with a player owner, makes it
                  // the player's own. Example: player team red in a red player's domain is own,
                  // while an NPC-owned domain is never own through team.
                  boolean ownerOrSameTeam = domain.ownerId.equals(player.m_20148_())
                     || !domain.npcOwner && !playerTeam.isEmpty() && playerTeam.equals(domain.ownerTeam);
                  if (ownerOrSameTeam) {
                     state.insideOwnDomain = true;
                  } else if (domain.npcOwner || !playerTeam.isEmpty() && !domain.ownerTeam.isEmpty() && !playerTeam.equals(domain.ownerTeam)) {
                     state.insideEnemyDomain = true;
                  }
               }

               // Tested even when the player is outside the radius, so being inside a closed
               // domain also sets the around flag.
               if (domain.closed && distance <= domain.radius + AROUND_DISTANCE) {
                  state.aroundClosedDomain = true;
               }
            }
         }

         PLAYER_PROXIMITY.put(player.m_20148_(), state);
         // If the around-domain effect isn't registered, the flags are still stored but no effect
         // is applied or removed.
         if (aroundEffect != null) {
            if (state.aroundClosedDomain) {
               player.m_7292_(new MobEffectInstance(aroundEffect, EFFECT_REFRESH_TICKS, 0, false, false, true));
            } else if (player.m_21023_(aroundEffect)) {
               // Removed only when the player currently has it, so players never near a domain are
               // left untouched.
               player.m_21195_(aroundEffect);
            }
         }
      }

      // Done after the loop so only players seen in this update keep an entry.
      PLAYER_PROXIMITY.keySet().removeIf(id -> !online.contains(id));
   }

   private static boolean isClosedDomainEntity(Entity entity) {
      ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
      return DOMAIN_ENTITY_ID.equals(entityId);
   }

   private static String getTeamName(Entity entity) {
      Team team = entity.m_5647_();
      return team == null ? "" : team.m_5758_();
   }

   // Reads the technique id from the jujutsucraft player capability via reflection
   private static int getTechnique(Entity entity) {
      try {
         Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
         Capability<?> capability = (Capability)variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
         Object variables = entity.getCapability(capability).resolve().orElse(null);
         return variables == null ? 0 : (int)Math.round(variables.getClass().getField("PlayerCurseTechnique").getDouble(variables));
      } catch (Throwable ignored) {
         return 0;
      }
   }

   /**
    * Reads the per-level radius by reflection; a value of zero or less, or any failure, falls back
    * to 22.
    */
   private static double getDomainRadius(ServerLevel level) {
      try {
         Class<?> mapVariablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
         Object variables = mapVariablesClass.getMethod("get", LevelAccessor.class).invoke(null, level);
         double radius = mapVariablesClass.getField("DomainExpansionRadius").getDouble(variables);
         return radius > 0.0D ? radius : DEFAULT_DOMAIN_RADIUS;
      } catch (Throwable ignored) {
         return DEFAULT_DOMAIN_RADIUS;
      }
   }

   @SubscribeEvent
   public static void onServerStopped(ServerStoppedEvent event) {
      BARRIER_DIMENSIONS.clear();
      PLAYER_PROXIMITY.clear();
      activeDomains = Collections.emptyList();
   }

   /**
    * Immutable position of one unbroken barrier, taken from its stored coordinates or its current
    * position per axis.
    */
   private static final class BarrierSnapshot {
      private final ResourceKey<Level> dimension;
      private final double x;
      private final double y;
      private final double z;

      private BarrierSnapshot(ResourceKey<Level> dimension, double x, double y, double z) {
         this.dimension = dimension;
         this.x = x;
         this.y = y;
         this.z = z;
      }
   }

   /**
    * Per-player result of one update; all flags start false and are only ever set to true during
    * that update.
    */
   private static final class DomainProximity {
      private boolean aroundClosedDomain;
      private boolean insideAnyDomain;
      private boolean insideOwnDomain;
      private boolean insideEnemyDomain;
   }

   /**
    * Immutable view of one domain as seen in a single update; its center and radius don't follow
    * the owner afterwards.
    */
   private static final class DomainRecord {
      private final UUID ownerId;
      private final String ownerTeam;
      private final int techniqueId;
      private final ResourceKey<Level> dimension;
      private final double centerX;
      private final double centerY;
      private final double centerZ;
      private final double radius;
      private final boolean closed;
      private final boolean npcOwner;

      private DomainRecord(
         UUID ownerId,
         String ownerTeam,
         int techniqueId,
         ResourceKey<Level> dimension,
         double centerX,
         double centerY,
         double centerZ,
         double radius,
         boolean closed,
         boolean npcOwner
      ) {
         this.ownerId = ownerId;
         this.ownerTeam = ownerTeam;
         this.techniqueId = techniqueId;
         this.dimension = dimension;
         this.centerX = centerX;
         this.centerY = centerY;
         this.centerZ = centerZ;
         this.radius = radius;
         this.closed = closed;
         this.npcOwner = npcOwner;
      }

      private boolean sameDimension(ServerPlayer player) {
         return this.dimension.equals(player.m_9236_().m_46472_());
      }

      /**
       * Straight-line distance in all three axes, so height counts as much as horizontal offset.
       */
      private double distanceFromCenter(ServerPlayer player) {
         double dx = player.m_20185_() - this.centerX;
         double dy = player.m_20186_() - this.centerY;
         double dz = player.m_20189_() - this.centerZ;
         return Math.sqrt(dx * dx + dy * dy + dz * dz);
      }

      private boolean contains(ServerPlayer player) {
         return this.sameDimension(player) && this.distanceFromCenter(player) <= this.radius;
      }
   }
}
