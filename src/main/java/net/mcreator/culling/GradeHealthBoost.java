/*
 * Keeps a player's maximum health in line with the sorcerer grade advancements they hold, adding a
 * fixed-ID attribute modifier of 0, 20 or 40 points. Every end-of-tick, a qualifying advancement
 * and a respawn all funnel into reconcile, which first runs a one-time migration, then rewrites
 * the modifier when needed. It heals only by the capacity the change really added, and sends
 * attribute and health packets so the client sees the new values. Persistent data shares state
 * between calls: the last bonus applied and a version stamp that, at 2 or more, marks migration as
 * done.
 */
package net.mcreator.culling;

import java.util.List;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GradeHealthBoost {
   /**
    * Fixed modifier ID, so each reconcile finds and replaces its own modifier instead of stacking
    * new ones.
    */
   private static final UUID BONUS_ID = UUID.fromString("b9c85726-fba2-43d9-b49d-734322be248a");
   private static final String VERSION = "CullingGradeHealthVersion";
   private static final String LAST_BONUS = "CullingGradeHealthBonus";
   private static final String OLD_APPLIED = "CullingGradeHealthBoostAmplifier";
   private static final String OLD_BASE = "CullingGradeHealthBoostBaseAmplifier";
   private static final String OLD_RESPAWN_HEAL = "CullingGradeHealthHealAfterRespawn";
   /**
    * Set after the first reflection failure, so the error is printed once per server run even
    * though reconcile retries every tick.
    */
   private static boolean warned;

   private GradeHealthBoost() {
      super();
   }

   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      // Runs once per tick per server player, so reconcile must be cheap when nothing has changed.
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
         reconcile(player);
      }
   }

   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onGradeEarned(AdvancementEvent.AdvancementEarnEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         String id = event.getAdvancement().m_138327_().toString();
         // Only the two grades that change the bonus trigger an immediate reconcile; the tick
         // handler would catch any other change on the next tick anyway.
         if (id.equals("jujutsucraft:sorcerer_grade_1") || id.equals("jujutsucraft:sorcerer_grade_special")) {
            reconcile(player);
         }
      }
   }

   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         // Drops the legacy respawn-heal flag before reconcile, so respawn health comes only from
         // the capacity rule below.
         player.getPersistentData().m_128473_("CullingGradeHealthHealAfterRespawn");
         reconcile(player);
      }
   }

   private static void reconcile(ServerPlayer player) {
      // Dead or zero-health players are skipped, so a bonus change never revives anyone by raising
      // their health.
      if (player.m_6084_() && !(player.m_21223_() <= 0.0F)) {
         AttributeInstance maximum = player.m_21051_(Attributes.f_22276_);
         if (maximum != null) {
            CompoundTag data = player.getPersistentData();
            float oldHealth = player.m_21223_();
            float oldMaximum = player.m_21233_();
            // Read before migrateOldBoost, because that call stamps version 2, which would hide
            // that this pass is the migrating one.
            boolean migrating = data.m_128451_("CullingGradeHealthVersion") < 2;
            // A failed migration leaves the modifier untouched and returns, so the whole step is
            // retried on the next tick.
            if (!migrateOldBoost(player)) {
               return;
            }

            AttributeModifier existing = maximum.m_22111_(BONUS_ID);
            // The stored bonus comes first; without one, the live modifier's amount is used, and
            // with neither, 0.
            double previous = data.m_128441_("CullingGradeHealthBonus")
               ? data.m_128459_("CullingGradeHealthBonus")
               : (existing == null ? 0.0 : existing.m_22218_());
            double desired = GradeHealthBoost.requiredBonus(player);
            // A missing modifier counts as changed only when a bonus is wanted; an existing one
            // must match both the amount and the ADDITION operation.
            boolean changed = existing == null ? desired != 0.0 : existing.m_22218_() != desired || existing.m_22217_() != AttributeModifier.Operation.ADDITION;
            if (changed) {
               // The old modifier is removed before the new one is added, because one ID cannot
               // carry two modifiers; a desired value of 0 just leaves it removed.
               maximum.m_22120_(BONUS_ID);
               if (desired > 0.0) {
                  maximum.m_22125_(new AttributeModifier(BONUS_ID, "culling.grade_health", desired, AttributeModifier.Operation.ADDITION));
               }
            }

            data.m_128347_("CullingGradeHealthBonus", desired);
            data.m_128473_("CullingGradeHealthHealAfterRespawn");
            // Only heal by the capacity that was actually added by this bonus change.
            double newCapacity = migrating ? Math.max(0.0F, player.m_21233_() - oldMaximum) : Math.min(Math.max(0.0, desired - previous), Math.max(0.0F, player.m_21233_() - oldMaximum));
            // Also clamps health to the new maximum, which is how a lowered bonus trims current
            // health.
            float health = adjustedHealth(oldHealth, player.m_21233_(), newCapacity);
            if (health != player.m_21223_()) {
               player.m_21153_(health);
            }

            // Packets go out only on a change or a migration, to avoid sending two packets per
            // player every tick.
            if (changed || migrating) {
               player.f_8906_
                  .m_9829_(new ClientboundUpdateAttributesPacket(player.m_19879_(), List.of(maximum)));
               player.f_8906_
                  .m_9829_(
                     new ClientboundSetHealthPacket(
                        player.m_21223_(), player.m_36324_().m_38702_(), player.m_36324_().m_38722_()
                     )
                  );
            }
         }
      }
   }

   /**
    * Example: health 30, maximum 60, capacity 20 gives 50; health 50 with the same numbers is
    * capped at 60. A negative capacity adds nothing.
    */
   private static float adjustedHealth(float health, float maximum, double newCapacity) {
      return (float)Math.min(maximum, health + Math.max(0.0, newCapacity));
   }

   /**
    * Example: special grade with the cap off gives 40; special with the cap on, or grade 1 alone,
    * gives 20; neither gives 0.
    */
   private static double requiredBonus(ServerPlayer player) {
      boolean special = has(player, "jujutsucraft:sorcerer_grade_special");
      if (special && !GradeCapCommand.isGradeCapEnabled(player.m_20194_())) {
         return 40.0;
      }
      return !special && !has(player, "jujutsucraft:sorcerer_grade_1") ? 0.0 : 20.0;
   }

   /**
    * An advancement that is not registered on this server counts as not held, rather than
    * throwing.
    */
   private static boolean has(ServerPlayer player, String id) {
      Advancement advancement = player.m_20194_().m_129889_().m_136041_(new ResourceLocation(id));
      return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
   }

   /**
    * Stamps version 2 after a successful run and returns true; false means the capability or
    * reflection was unavailable and the caller must retry. If the current effect looks like one
    * this code or the other mod applied, it resets the effect's amplifier to the value the other
    * mod would compute itself.
    */
   private static boolean migrateOldBoost(ServerPlayer player) {
      CompoundTag data = player.getPersistentData();
      if (data.m_128451_("CullingGradeHealthVersion") >= 2) {
         return true;
      }

      MobEffectInstance current = player.m_21124_(MobEffects.f_19616_);
      // Owned means the effect's amplifier still equals the one this code stored under the legacy
      // key.
      boolean owned = current != null
         && data.m_128441_("CullingGradeHealthBoostAmplifier")
         && current.m_19564_() == data.m_128451_("CullingGradeHealthBoostAmplifier");
      // Counts as the other mod's effect when a flag on the instance is off and its duration is -1
      // or above 1,000,000 ticks.
      boolean nativeHidden = current != null
         && !current.m_19572_()
         && (current.m_19557_() == -1 || current.m_19557_() > 1000000);
      if (owned || nativeHidden) {
         try {
            Object variables = variables(player);
            // A player whose capability is not attached yet is left unstamped, so migration runs
            // again on a later tick.
            if (variables == null) {
               return false;
            }

            double level = number(variables, "PlayerLevel");
            double first = number(variables, "PlayerCurseTechnique");
            double second = number(variables, "PlayerCurseTechnique2");
            double former = number(variables, "PlayerCursePowerFormer");
            MobEffect sukuna = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "sukuna_effect"));
            MobEffectInstance transformation = sukuna == null ? null : player.m_21124_(sukuna);
            // The transformation effect's amplifier plus one, capped at 20; amplifier 4 gives
            // level 5, and no effect gives 0.
            int sukunaLevel = transformation == null ? 0 : Math.min(transformation.m_19564_() + 1, 20);
            int expected = nativeHealthAmplifier(level, first, second, former, sukunaLevel);
            // The effect is replaced only when its amplifier differs; an expected -1 removes it
            // with nothing added back.
            if (current.m_19564_() != expected) {
               player.m_21195_(MobEffects.f_19616_);
               if (expected >= 0) {
                  player.m_7292_(new MobEffectInstance(MobEffects.f_19616_, -1, expected, false, false, false));
               }
            }
         } catch (ReflectiveOperationException exception) {
            // Returning false keeps the version unstamped, so the repair is retried while the
            // message prints only once.
            if (!warned) {
               warned = true;
               System.err.println("[Culling Grade Health] Legacy repair failed: " + exception);
            }
            return false;
         }
      }

      // Legacy keys are cleared whether or not a repair ran, so old data never feeds later passes.
      data.m_128473_("CullingGradeHealthBoostAmplifier");
      data.m_128473_("CullingGradeHealthBoostBaseAmplifier");
      data.m_128473_("CullingGradeHealthHealAfterRespawn");
      data.m_128405_("CullingGradeHealthVersion", 2);
      return true;
   }

   // Computes the health boost amplifier the player should have without this mod's bonus; -1 means none.
   private static int nativeHealthAmplifier(double level, double first, double second, double former, int sukunaLevel) {
      if (first == 0.0) {
         return -1;
      }
      // Technique 21 in either slot boosts the level by the larger of +3 and ×1.2: 10 becomes 13,
      // 20 becomes 24.
      if (first == 21.0 || second == 21.0) {
         level = Math.max(level + 3.0, level * 1.2);
      }
      // Examples: transformation level 4 gives 15 + 2 = 17, level 15 gives 25, and level 20 gives
      // 35; the result is never lower than the level already reached.
      if (sukunaLevel > 0) {
         double transformed;
         if (sukunaLevel <= 10) {
            transformed = 15L + Math.round(Math.floor(sukunaLevel * 0.5));
         } else if (sukunaLevel <= 19) {
            transformed = 10L + Math.round(Math.floor(sukunaLevel));
         } else {
            transformed = 35.0;
         }
         level = Math.max(level, transformed);
      }
      // A former value of 0 adds the larger of +6 and ×1.3; a value from 0 to 100, not including
      // 100, adds the larger of +3 and ×1.2; 100 or more adds nothing.
      if (former == 0.0) {
         level = Math.max(level + 6.0, level * 1.3);
      } else if (former < 100.0) {
         level = Math.max(level + 3.0, level * 1.2);
      }
      // Example: level 12, first 5, former 100, no transformation gives 11, then 11 / 3 = 3.67,
      // rounded to amplifier 4.
      level = Math.max(level - 1.0, 0.0);
      if (level <= 0.0) {
         return -1;
      }
      // Below 19 the amplifier is level / 3 capped at 4 and rounded; at 19 or above it jumps
      // straight to 9.
      int health = (int)Math.round(level >= 19.0 ? 9.0 : Math.min(level / 3.0, 4.0));
      // Any active transformation lifts the amplifier to at least 14.
      return sukunaLevel > 0 ? Math.max(health, 14) : health;
   }

   /**
    * Reads a public double field by name; a missing field throws, which makes migrateOldBoost give
    * up for this tick.
    */
   private static double number(Object variables, String name) throws ReflectiveOperationException {
      return variables.getClass().getField(name).getDouble(variables);
   }

   // Looks up the jujutsucraft player variables capability reflectively.
   private static Object variables(ServerPlayer player) throws ReflectiveOperationException {
      Class<?> type = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
      Capability<?> capability = (Capability<?>)type.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
      // Gives null instead of throwing when the player has no such capability attached.
      return player.getCapability(capability).resolve().orElse(null);
   }
}
