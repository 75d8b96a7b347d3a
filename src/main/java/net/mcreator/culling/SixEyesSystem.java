/*
 * Lets a player whose current JJRB technique is in the A-tier set, or is Geto's, unlock Six Eyes
 * with an item or through activateFromTrader, and rechecks that state on one tick in ten.
 * Activation layers a Six Eyes override onto the player's JJRB technique data by reflection. It
 * keeps the pre-activation data and the data it applied as JSON in the player's persistent NBT, so
 * later edits can be merged and the layer undone on deactivation. B-tier techniques get the JJC
 * flag and effect without unlocking, and other players have both stripped. Separate handlers scale
 * the JJC Domain Expansion cost by 0.6 for legitimate holders, with a persistent flag so one
 * domain activation is charged once.
 */
package net.mcreator.culling;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Static Forge handlers on the game event bus. Per-player state lives in NBT and the JJC
 * capability; only the two warning flags are shared across all players.
 */
@Mod.EventBusSubscriber(
   modid = "culling",
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class SixEyesSystem {
   private static final ResourceLocation SIX_EYES_EFFECT = new ResourceLocation("jujutsucraft", "six_eyes");
   private static final ResourceLocation SIX_EYES_ITEM = new ResourceLocation("jujutsucraft", "item_master_six_eyes");
   private static final ResourceLocation SPECIAL_GRADE = new ResourceLocation("jujutsucraft", "sorcerer_grade_special");
   private static final ResourceLocation SIX_EYES_ADVANCEMENT = new ResourceLocation("jujutsucraft", "advancement_six_eyes");
   private static final ResourceLocation INFINITY_ADVANCEMENT = new ResourceLocation("jujutsucraft", "skill_infinity");
   private static final ResourceLocation OPEN_BARRIER_ADVANCEMENT = new ResourceLocation("jujutsucraft", "mastery_open_barrier_type_domain");
   private static final ResourceLocation DOMAIN_EFFECT = new ResourceLocation("jujutsucraft", "domain_expansion");
   /**
    * Technique numbers whose characters have Six Eyes natively; they never go through activation,
    * and attemptActivation refuses them.
    */
   private static final Set<Integer> B_TIER_TECHNIQUES = Set.of(19, 13, 38, 24, 8, 14);
   /**
    * Technique numbers allowed to unlock Six Eyes, together with GETO_TECHNIQUE (see
    * canUnlockSixEyes).
    */
   private static final Set<Integer> A_TIER_TECHNIQUES = Set.of(12, 39, 7, 4, 23, 10, 20, 27);
   private static final int GETO_TECHNIQUE = 18;
   /**
    * Value of JJC's PlayerSelectCurseTechnique that must match before the shown selected cost is
    * rewritten.
    */
   private static final int DOMAIN_SELECT_INDEX = 20;
   /**
    * Six Eyes data sits under PlayerPersisted/CullingSixEyes in the entity's persistent NBT;
    * onPlayerClone carries it over on death.
    */
   private static final String PLAYER_PERSISTED = "PlayerPersisted";
   private static final String DATA_ROOT = "CullingSixEyes";
   private static final String ACTIVE = "Active";
   private static final String ACTIVATION_TECHNIQUE = "ActivationTechnique";
   /**
    * Records whether the player had their own JJRB override before activation, so restoring can
    * remove the override instead of leaving behind a copy of the base.
    */
   private static final String HAD_ORIGINAL_OVERRIDE = "HadOriginalOverride";
   /**
    * ORIGINAL holds the base data without Six Eyes changes, and APPLIED holds what was last
    * installed; comparing APPLIED with the live override detects edits made elsewhere.
    */
   private static final String ORIGINAL_OVERRIDE_JSON = "OriginalOverrideJson";
   private static final String APPLIED_OVERRIDE_JSON = "AppliedOverrideJson";
   /**
    * Stored per player; data below CURRENT_STATS_VERSION is passed through
    * migrateExistingSixEyesOverride by onPlayerTick.
    */
   private static final String STATS_VERSION = "StatsVersion";
   /**
    * Kept in the root persistent data, outside DATA_ROOT, so onPlayerClone does not carry it; it
    * is set after a charge and cleared once the domain effect is gone.
    */
   private static final String DOMAIN_COST_CHARGED = "CullingSixEyesDomainCostCharged";
   private static final int CURRENT_STATS_VERSION = 5;
   /**
    * Per-rank values written to every SorcererRank: CE max becomes 3000, CE regen is raised by 1
    * (e.g. 2.0 becomes 3.0), and defense becomes 1.2.
    */
   private static final double A_TIER_CE_MAX = 3000.0;
   private static final double A_TIER_CE_REGEN_BONUS = 1.0;
   private static final double A_TIER_DEFENSE = 1.2;
   /**
    * An original domain cost of 500 becomes round(500 × 0.6) = 300.
    */
   private static final double SIX_EYES_DOMAIN_COST_MULTIPLIER = 0.6;
   private static final Logger LOGGER = LogUtils.getLogger();
   /**
    * Each flag allows only the first JJRB or JJC reflection failure to be logged, so a failing
    * call does not flood the log every ten ticks.
    */
   private static boolean jjrbWarningPrinted;
   private static boolean jjcWarningPrinted;

   /**
    * Handles right-clicks with the Six Eyes item at highest priority. For that item the event is
    * cancelled whatever the outcome, so the item's own use never runs: FAIL is returned when
    * activation is refused, SUCCESS otherwise.
    */
   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
   public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         // Any other item returns here untouched, so ordinary right-clicks pass through.
         ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_());
         if (!SIX_EYES_ITEM.equals(itemId)) {
            return;
         }

         boolean activated = attemptActivation(player, true);
         event.setCanceled(true);
         if (!activated) {
            event.setCancellationResult(InteractionResult.FAIL);
            return;
         }

         // The item is consumed only after a successful activation, and only when the player's
         // ability flag f_35937_ is not set.
         if (!player.m_150110_().f_35937_) {
            event.getItemStack().m_41774_(1);
         }

         event.setCancellationResult(InteractionResult.SUCCESS);
      }
   }

   /**
    * Vetoes the Six Eyes effect for players not entitled to it. B-tier techniques are allowed, as
    * is an unlockable technique whose stored activation is ACTIVE and was made with the same
    * technique number. Other effects and entities are left alone.
    */
   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
   public static void preventUnauthorizedEffect(MobEffectEvent.Applicable event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         if (event.getEffectInstance() == null) {
            return;
         }

         MobEffect sixEyes = getSixEyesEffect();
         if (sixEyes != null && event.getEffectInstance().m_19544_() == sixEyes) {
            int technique = getCurrentTechniqueNumber(player);
            // e.g. a player who unlocked on one A-tier technique and switched to another fails the
            // last check, so the effect is denied until onPlayerTick deactivates them.
            boolean allowed = B_TIER_TECHNIQUES.contains(technique)
               || canUnlockSixEyes(technique)
                  && getSixEyesData(player).m_128471_(ACTIVE)
                  && getSixEyesData(player).m_128451_(ACTIVATION_TECHNIQUE) == technique;
            if (!allowed) {
               event.setResult(Event.Result.DENY);
            }
         }
      }
   }

   /**
    * Runs at lowest priority, after the domain effect has been added, and replaces JJC's queued
    * charge with the reduced one. It acts once per domain, and only for legitimate holders who
    * currently have the Six Eyes effect.
    */
   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void correctSixEyesDomainCost(MobEffectEvent.Added event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         if (event.getEffectInstance() == null) {
            return;
         }

         if (!DOMAIN_EFFECT.equals(ForgeRegistries.MOB_EFFECTS.getKey(event.getEffectInstance().m_19544_()))) {
            return;
         }

         // chargeCorrectedDomainCost sets this flag and onPlayerTick clears it once the domain
         // effect ends, so re-adding the effect during one domain does not charge twice.
         if (player.getPersistentData().m_128471_(DOMAIN_COST_CHARGED)) {
            return;
         }

         // Legitimacy and the live effect are both required, so a holder whose effect is absent
         // pays the full JJC cost.
         if (!hasLegitimateSixEyes(player)) {
            return;
         }

         MobEffect sixEyes = getSixEyesEffect();
         if (sixEyes == null || !player.m_21023_(sixEyes)) {
            return;
         }

         chargeCorrectedDomainCost(player);
      }
   }

   /**
    * On every player tick, keeps the shown cost of the selected Domain technique at the reduced
    * value for legitimate Six Eyes holders.
    */
   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void correctSelectedDomainCost(TickEvent.PlayerTickEvent event) {
      // The START phase runs before the END-phase pass in onPlayerTick.
      if (event.phase == TickEvent.Phase.START && event.player instanceof ServerPlayer player) {
         MobEffect sixEyes = getSixEyesEffect();
         if (sixEyes != null && player.m_21023_(sixEyes) && hasLegitimateSixEyes(player)) {
            maintainCorrectedSelectedDomainCost(player);
         }
      }
   }

   /**
    * Main maintenance pass, run in the END phase on one tick in ten per server player. It first
    * clears a stale domain charge flag, then sorts the player three ways. B-tier players keep
    * native Six Eyes, and any unlocked layer is removed. Active unlocked players are revalidated,
    * then migrated or reapplied. All others are stripped.
    */
   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
         // The work below runs only when f_19797_ is a multiple of 10, so migration retries and
         // effect refreshes land ten ticks apart.
         if (player.f_19797_ % 10 != 0) {
            return;
         }

         MobEffect domain = ForgeRegistries.MOB_EFFECTS.getValue(DOMAIN_EFFECT);
         if (domain == null || !player.m_21023_(domain)) {
            player.getPersistentData().m_128473_(DOMAIN_COST_CHARGED);
         }

         int technique = getCurrentTechniqueNumber(player);
         // Integer.MIN_VALUE means the JJRB lookup failed. In that case, and for any non-positive
         // number, nothing is changed, not even removal of an unauthorized effect.
         if (technique == Integer.MIN_VALUE || technique <= 0) {
            return;
         }

         CompoundTag data = getSixEyesData(player);
         // A character with native Six Eyes must not also carry an unlocked layer, so the layer is
         // removed silently before the native flag and effect are reasserted.
         if (B_TIER_TECHNIQUES.contains(technique)) {
            if (data.m_128471_(ACTIVE)) {
               deactivateATypeSixEyes(player, false);
            }

            setJjcSixEyesFlag(player, true);
            maintainSixEyesEffect(player);
            return;
         }

         if (data.m_128471_(ACTIVE)) {
            // The activation is tied to the exact technique number it was made with. Switching
            // character invalidates it, even when the new one can also unlock Six Eyes.
            boolean wrongCharacter = !canUnlockSixEyes(technique) || data.m_128451_(ACTIVATION_TECHNIQUE) != technique;
            boolean hasPerfectBody = PerfectBodySystem.hasPerfectBody(player);
            if (wrongCharacter || hasPerfectBody) {
               deactivateATypeSixEyes(player, true);
               return;
            }

            // Data below CURRENT_STATS_VERSION is migrated once, and the version
            // is written only after migration succeeds, so a failed migration is retried ten ticks
            // later.
            if (data.m_128451_(STATS_VERSION) < CURRENT_STATS_VERSION) {
               if (migrateExistingSixEyesOverride(player, technique, data)) {
                  data.m_128405_(STATS_VERSION, CURRENT_STATS_VERSION);
               }
            } else {
               // Reapplying every ten ticks costs little when nothing changed, because
               // applyATierJjrbOverride returns early while the live override still equals
               // APPLIED_OVERRIDE_JSON.
               applyATierJjrbOverride(player, technique, data);
            }

            // For Geto this advancement is granted on every pass, so a revoked one returns within
            // ten ticks.
            if (technique == GETO_TECHNIQUE) {
               grantAdvancement(player, OPEN_BARRIER_ADVANCEMENT);
            }

            setJjcSixEyesFlag(player, true);
            maintainSixEyesEffect(player);
            return;
         }

         // Reached when the technique is not B-tier and no activation is stored, which includes
         // unlockable techniques that are not yet unlocked.
         removeUnauthorizedSixEyes(player);
      }
   }

   /**
    * On respawn after death, carries the Six Eyes compound over to the new player's persisted
    * data, but only when ACTIVE; clones that are not deaths are ignored here.
    */
   @SubscribeEvent
   public static void onPlayerClone(PlayerEvent.Clone event) {
      if (event.isWasDeath()) {
         CompoundTag oldData = getSixEyesData(event.getOriginal());
         if (oldData.m_128471_(ACTIVE)) {
            getPersistedData(event.getEntity()).m_128365_(DATA_ROOT, oldData.m_6426_());
         }
      }
   }

   /**
    * Public entry that runs the full activation with chat messages shown, exactly as using the
    * item does, and reports whether it succeeded.
    */
   public static boolean activateFromTrader(ServerPlayer player) {
      return attemptActivation(player, true);
   }

   /**
    * Used by both domain-cost handlers. B-tier techniques qualify outright; a failed lookup
    * (Integer.MIN_VALUE) falls through to the stored-data check and fails canUnlockSixEyes.
    */
   public static boolean hasLegitimateSixEyes(Player player) {
      int technique = getCurrentTechniqueNumber(player);
      if (B_TIER_TECHNIQUES.contains(technique)) {
         return true;
      }

      CompoundTag data = getSixEyesData(player);
      return canUnlockSixEyes(technique) && data.m_128471_(ACTIVE) && data.m_128451_(ACTIVATION_TECHNIQUE) == technique;
   }

   /**
    * Checks in order: native Six Eyes, an unlockable technique, the Special Grade advancement, no
    * Perfect Body, and not already active. It stops at the first failure with a red message. State
    * is committed only after the JJRB override has been written.
    */
   private static boolean attemptActivation(ServerPlayer player, boolean showMessage) {
      int technique = getCurrentTechniqueNumber(player);
      if (B_TIER_TECHNIQUES.contains(technique)) {
         sendError(player, "This character already has Six Eyes.", showMessage);
         return false;
      }

      if (!canUnlockSixEyes(technique)) {
         sendError(player, "Only A-tier characters or Geto can unlock Six Eyes.", showMessage);
         return false;
      }

      if (!hasSpecialGrade(player)) {
         sendError(player, "You must reach Special Grade before unlocking an augment.", showMessage);
         return false;
      }

      if (PerfectBodySystem.hasPerfectBody(player)) {
         sendError(player, "Perfect Body and Six Eyes cannot be used together.", showMessage);
         return false;
      }

      CompoundTag data = getSixEyesData(player);
      if (data.m_128471_(ACTIVE)) {
         sendError(player, "Six Eyes is already unlocked.", showMessage);
         return false;
      }

      // Clearing both JSON keys makes applyATierJjrbOverride capture a fresh base from the live
      // data instead of reusing snapshots from an earlier activation.
      data.m_128473_(ORIGINAL_OVERRIDE_JSON);
      data.m_128473_(APPLIED_OVERRIDE_JSON);

      if (!applyATierJjrbOverride(player, technique, data)) {
         sendError(player, "Six Eyes could not update your JJRB stats.", showMessage);
         return false;
      }

      // Written only after the override succeeded, so a failed apply leaves the player inactive
      // and free to retry. The version is set to current because data written on this path needs
      // no migration.
      data.m_128379_(ACTIVE, true);
      data.m_128405_(ACTIVATION_TECHNIQUE, technique);
      data.m_128405_(STATS_VERSION, CURRENT_STATS_VERSION);
      setJjcSixEyesFlag(player, true);
      maintainSixEyesEffect(player);
      if (technique == GETO_TECHNIQUE) {
         grantAdvancement(player, OPEN_BARRIER_ADVANCEMENT);
      }

      if (showMessage) {
         String successMessage = technique == GETO_TECHNIQUE ? "Six Eyes unlocked. You are now Kenjaku, an A-tier." : "Six Eyes unlocked.";
         player.m_5661_(Component.m_237113_(successMessage).m_130940_(ChatFormatting.AQUA), false);
      }

      return true;
   }

   /**
    * Accepts A-tier numbers or Geto's. B-tier numbers are not included, and callers test them
    * separately.
    */
   private static boolean canUnlockSixEyes(int technique) {
      return A_TIER_TECHNIQUES.contains(technique) || technique == GETO_TECHNIQUE;
   }

   /**
    * Undoes an unlocked activation. It restores JJRB stats when ACTIVE, clears the JJC flag, the
    * effect, both advancements and the JJC runtime keys, then drops the whole data compound so a
    * later activation starts fresh.
    */
   private static void deactivateATypeSixEyes(ServerPlayer player, boolean showMessage) {
      CompoundTag data = getSixEyesData(player);
      if (data.m_128471_(ACTIVE)) {
         restoreOriginalJjrbOverride(player, data);
      }

      setJjcSixEyesFlag(player, false);
      removeSixEyesEffect(player);
      revokeSixEyesAdvancements(player);
      clearJjcSixEyesRuntimeData(player);
      // Removing DATA_ROOT clears ACTIVE and both JSON snapshots together.
      getPersistedData(player).m_128473_(DATA_ROOT);
      if (showMessage) {
         player.m_5661_(
            Component.m_237113_("Six Eyes was removed because your character changed or gained Perfect Body.").m_130940_(ChatFormatting.RED), false
         );
      }
   }

   /**
    * Like deactivateATypeSixEyes, but leaves the JJRB data and the stored Six Eyes data alone. It
    * runs every ten ticks for players without an activation, so it also strips a flag or effect
    * that came from elsewhere.
    */
   private static void removeUnauthorizedSixEyes(ServerPlayer player) {
      setJjcSixEyesFlag(player, false);
      removeSixEyesEffect(player);
      revokeSixEyesAdvancements(player);
      clearJjcSixEyesRuntimeData(player);
   }

   /**
    * Adds the effect with amplifier 0, no ambient flag and no particles, while still showing the
    * icon.
    */
   private static void maintainSixEyesEffect(ServerPlayer player) {
      MobEffect sixEyes = getSixEyesEffect();
      if (sixEyes == null) {
         return;
      }

      // Reapply an effectively permanent, hidden effect once the remaining duration drops
      MobEffectInstance current = player.m_21124_(sixEyes);
      // The reapply threshold is 1,000,000,000 ticks. An Integer.MAX_VALUE duration (about 2.1
      // billion) takes over a billion ticks to fall below it, so in practice the effect is
      // reapplied only when it is absent.
      if (current == null || current.m_19557_() < 1000000000) {
         player.m_7292_(new MobEffectInstance(sixEyes, Integer.MAX_VALUE, 0, false, false, true));
      }
   }

   private static void removeSixEyesEffect(ServerPlayer player) {
      MobEffect sixEyes = getSixEyesEffect();
      if (sixEyes != null && player.m_21023_(sixEyes)) {
         player.m_21195_(sixEyes);
      }
   }

   private static MobEffect getSixEyesEffect() {
      return ForgeRegistries.MOB_EFFECTS.getValue(SIX_EYES_EFFECT);
   }

   /**
    * True only when the server is available and the player has completed the Special Grade
    * advancement.
    */
   private static boolean hasSpecialGrade(ServerPlayer player) {
      MinecraftServer server = player.m_20194_();
      if (server == null) {
         return false;
      }

      Advancement advancement = server.m_129889_().m_136041_(SPECIAL_GRADE);
      return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
   }

   private static void revokeSixEyesAdvancements(ServerPlayer player) {
      revokeAdvancement(player, SIX_EYES_ADVANCEMENT);
      revokeAdvancement(player, INFINITY_ADVANCEMENT);
   }

   /**
    * Revokes by removing each completed criterion. The names are copied into a list first, so the
    * loop does not walk the progress object while revoking changes it.
    */
   private static void revokeAdvancement(ServerPlayer player, ResourceLocation id) {
      MinecraftServer server = player.m_20194_();
      if (server == null) {
         return;
      }

      Advancement advancement = server.m_129889_().m_136041_(id);
      if (advancement != null) {
         AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
         List<String> completed = new ArrayList<>();
         progress.m_8220_().forEach(completed::add);

         for (String criterion : completed) {
            player.m_8960_().m_135998_(advancement, criterion);
         }
      }
   }

   /**
    * Mirror of revokeAdvancement that awards each remaining criterion. It does nothing when the
    * advancement is unknown or already complete.
    */
   private static void grantAdvancement(ServerPlayer player, ResourceLocation id) {
      MinecraftServer server = player.m_20194_();
      if (server == null) {
         return;
      }

      Advancement advancement = server.m_129889_().m_136041_(id);
      if (advancement != null) {
         AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
         List<String> remaining = new ArrayList<>();
         progress.m_8219_().forEach(remaining::add);

         for (String criterion : remaining) {
            player.m_8960_().m_135988_(advancement, criterion);
         }
      }
   }

   /**
    * Reads JJRB's current technique by reflection, so this class works without a compile-time link
    * to JJRB. Any failure, including a missing class or a null result, yields Integer.MIN_VALUE
    * and a one-time log entry.
    */
   private static int getCurrentTechniqueNumber(Entity entity) {
      try {
         Class<?> resolver = Class.forName("com.jujutsurebalanced.data.CTResolver");
         Object result = resolver.getMethod("getCurrentTechniqueNumber", Entity.class).invoke(null, entity);
         return ((Number)result).intValue();
      } catch (Throwable exception) {
         warnJjrbOnce("Could not read the current JJRB technique.", exception);
         return Integer.MIN_VALUE;
      }
   }

   /**
    * Builds and installs the Six Eyes override for the technique. The first run stores the base
    * (the player's own override, or else JJRB's configured data) as ORIGINAL. Later runs reuse it:
    * they return early when the live override equals APPLIED, or rebase onto edits made elsewhere.
    * The base is then cloned, given Geto's Antigravity abilities, adjusted per rank, normalized,
    * saved as APPLIED, installed and synced. Returns false on any failure.
    */
   private static boolean applyATierJjrbOverride(ServerPlayer player, int technique, CompoundTag data) {
      try {
         Class<?> manager = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
         Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
         Class<?> rankClass = Class.forName("com.jujutsurebalanced.data.SorcererRank");
         UUID uuid = player.m_20148_();
         Class<?> config = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
         Object base;
         // 8 is the NBT string tag type; with no stored base, this is a first application.
         if (!data.m_128425_(ORIGINAL_OVERRIDE_JSON, 8)) {
            Object current = manager.getMethod("getOverrideForTechnique", UUID.class, int.class).invoke(null, uuid, technique);
            base = current;
            if (current == null) {
               base = config.getMethod("getCtByTechniqueNumber", int.class).invoke(null, technique);
            }

            if (base == null) {
               return false;
            }

            // The snapshot is taken before any change, so restoring can tell a player override
            // apart from the configured defaults.
            data.m_128379_(HAD_ORIGINAL_OVERRIDE, current != null);
            data.m_128359_(ORIGINAL_OVERRIDE_JSON, serializeCtData(ctDataClass, base));
         } else {
            Object current = manager.getMethod("getOverrideForTechnique", UUID.class, int.class).invoke(null, uuid, technique);
            base = parseCtData(ctDataClass, data.m_128461_(ORIGINAL_OVERRIDE_JSON));
            if (base == null) {
               return false;
            }

            // When there is no live override or no APPLIED snapshot, the stored base is used as is
            // and the layer is rebuilt from it.
            if (current != null && data.m_128425_(APPLIED_OVERRIDE_JSON, 8)) {
               String currentJson = serializeCtData(ctDataClass, current);
               if (currentJson.equals(data.m_128461_(APPLIED_OVERRIDE_JSON))) {
                  return true;
               }

               // The override was changed elsewhere: rebuild the base from it, undoing only the Six Eyes changes
               Object previousApplied = parseCtData(ctDataClass, data.m_128461_(APPLIED_OVERRIDE_JSON));
               if (previousApplied != null) {
                  Object updatedBase = cloneCtData(ctDataClass, current);
                  // e.g. with base regen 2.0, applied 3.0 and live 5.0, the new base keeps 5.0,
                  // while a live CE max of 3000 that equals applied returns to the base value. The
                  // layer below then adds 1.0, giving 6.0.
                  restoreSixEyesOwnedStats(ctDataClass, rankClass, updatedBase, base, previousApplied);
                  restoreSixEyesOwnedAbilities(ctDataClass, updatedBase, base, previousApplied);
                  base = updatedBase;
                  data.m_128379_(HAD_ORIGINAL_OVERRIDE, true);
                  data.m_128359_(ORIGINAL_OVERRIDE_JSON, serializeCtData(ctDataClass, base));
               }
            }
         }

         // Works on a copy so the stored base stays free of Six Eyes changes.
         Object override = cloneCtData(ctDataClass, base);
         if (technique == GETO_TECHNIQUE) {
            ensureKenjakuAntigravityAbilities(config, ctDataClass, override);
         }

         // Same per-rank changes as applySixEyesOwnedStats, applied to every rank returned by
         // values().
         Object[] ranks = (Object[])rankClass.getMethod("values").invoke(null);
         Method setCe = ctDataClass.getMethod("setCeMaxForRank", rankClass, double.class);
         Method getCeRegen = ctDataClass.getMethod("getCeRegenForRank", rankClass);
         Method setCeRegen = ctDataClass.getMethod("setCeRegenForRank", rankClass, double.class);
         Method setDefense = ctDataClass.getMethod("setDefenseForRank", rankClass, double.class);

         for (Object rank : ranks) {
            double normalCeRegen = ((Number)getCeRegen.invoke(override, rank)).doubleValue();
            setCe.invoke(override, rank, A_TIER_CE_MAX);
            setCeRegen.invoke(override, rank, normalCeRegen + A_TIER_CE_REGEN_BONUS);
            setDefense.invoke(override, rank, A_TIER_DEFENSE);
         }

         config.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, override);
         // APPLIED is taken after normalization, so it matches the object passed to setOverride.
         data.m_128359_(APPLIED_OVERRIDE_JSON, serializeCtData(ctDataClass, override));
         manager.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, override);
         syncJjrbOverride(uuid);
         return true;
      } catch (Throwable exception) {
         warnJjrbOnce("Could not apply the Six Eyes JJRB override.", exception);
         return false;
      }
   }

   /**
    * Reverses the layer using the live override, ORIGINAL and APPLIED. Only Six Eyes stats and
    * Antigravity abilities still equal to APPLIED go back to the base. Does nothing when any of
    * the three is absent, and failures are logged once.
    */
   private static void restoreOriginalJjrbOverride(ServerPlayer player, CompoundTag data) {
      try {
         Class<?> manager = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
         Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
         UUID uuid = player.m_20148_();
         Class<?> rankClass = Class.forName("com.jujutsurebalanced.data.SorcererRank");
         int technique = data.m_128451_(ACTIVATION_TECHNIQUE);
         Object current = manager.getMethod("getOverrideForTechnique", UUID.class, int.class).invoke(null, uuid, technique);
         Object base = parseCtData(ctDataClass, data.m_128461_(ORIGINAL_OVERRIDE_JSON));
         Object applied = parseCtData(ctDataClass, data.m_128461_(APPLIED_OVERRIDE_JSON));
         if (current != null && base != null && applied != null) {
            Object restored = cloneCtData(ctDataClass, current);
            restoreSixEyesOwnedStats(ctDataClass, rankClass, restored, base, applied);
            restoreSixEyesOwnedAbilities(ctDataClass, restored, base, applied);
            String restoredJson = serializeCtData(ctDataClass, restored);
            String baseJson = serializeCtData(ctDataClass, base);
            // If the player had no override of their own and the merged result equals the base,
            // the override is removed rather than left as a copy of the base.
            if (!data.m_128471_(HAD_ORIGINAL_OVERRIDE) && restoredJson.equals(baseJson)) {
               manager.getMethod("removeOverride", UUID.class).invoke(null, uuid);
            } else {
               manager.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, restored);
            }

            syncJjrbOverride(uuid);
         }
      } catch (Throwable exception) {
         warnJjrbOnce("Could not restore the original JJRB override.", exception);
      }
   }

   /**
    * Upgrades data stored below CURRENT_STATS_VERSION. When APPLIED is absent but ORIGINAL exists,
    * APPLIED is rebuilt by applying the Six Eyes stats and Antigravity abilities to the stored
    * base, so the normal apply can rebase onto the live override. The apply result decides whether
    * the version is raised.
    */
   private static boolean migrateExistingSixEyesOverride(ServerPlayer player, int technique, CompoundTag data) {
      try {
         if (!data.m_128425_(APPLIED_OVERRIDE_JSON, 8) && data.m_128425_(ORIGINAL_OVERRIDE_JSON, 8)) {
            Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
            Class<?> rankClass = Class.forName("com.jujutsurebalanced.data.SorcererRank");
            Class<?> configClass = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
            Object base = parseCtData(ctDataClass, data.m_128461_(ORIGINAL_OVERRIDE_JSON));
            if (base != null) {
               Object oldApplied = cloneCtData(ctDataClass, base);
               if (technique == GETO_TECHNIQUE) {
                  ensureKenjakuAntigravityAbilities(configClass, ctDataClass, oldApplied);
               }

               applySixEyesOwnedStats(ctDataClass, rankClass, oldApplied);
               data.m_128359_(APPLIED_OVERRIDE_JSON, serializeCtData(ctDataClass, oldApplied));
            }
         }

         return applyATierJjrbOverride(player, technique, data);
      } catch (Throwable exception) {
         warnJjrbOnce("Could not migrate the Six Eyes JJRB layer.", exception);
         return false;
      }
   }

   /**
    * Deep copy made through CTData's JSON round trip.
    */
   private static Object cloneCtData(Class<?> ctDataClass, Object source) throws Exception {
      Object json = ctDataClass.getMethod("toJson").invoke(source);
      Class<?> jsonObjectClass = Class.forName("com.google.gson.JsonObject");
      return ctDataClass.getMethod("fromJson", jsonObjectClass).invoke(null, json);
   }

   private static String serializeCtData(Class<?> ctDataClass, Object value) throws Exception {
      return ctDataClass.getMethod("toJson").invoke(value).toString();
   }

   /**
    * Null or empty text gives null, which callers treat as absent; malformed JSON throws to the
    * caller's catch.
    */
   private static Object parseCtData(Class<?> ctDataClass, String jsonText) throws Exception {
      if (jsonText != null && !jsonText.isEmpty()) {
         JsonObject json = JsonParser.parseString(jsonText).getAsJsonObject();
         return ctDataClass.getMethod("fromJson", JsonObject.class).invoke(null, json);
      } else {
         return null;
      }
   }

   /**
    * Used only when migration rebuilds APPLIED; it writes the same values as the loop in
    * applyATierJjrbOverride.
    */
   private static void applySixEyesOwnedStats(Class<?> ctDataClass, Class<?> rankClass, Object target) throws Exception {
      Method getRegen = ctDataClass.getMethod("getCeRegenForRank", rankClass);
      Method setCe = ctDataClass.getMethod("setCeMaxForRank", rankClass, double.class);
      Method setRegen = ctDataClass.getMethod("setCeRegenForRank", rankClass, double.class);
      Method setDefense = ctDataClass.getMethod("setDefenseForRank", rankClass, double.class);

      for (Object rank : rankClass.getEnumConstants()) {
         double regen = ((Number)getRegen.invoke(target, rank)).doubleValue();
         setCe.invoke(target, rank, A_TIER_CE_MAX);
         setRegen.invoke(target, rank, regen + A_TIER_CE_REGEN_BONUS);
         setDefense.invoke(target, rank, A_TIER_DEFENSE);
      }
   }

   /**
    * Reverts CE max, CE regen and defense rank by rank.
    */
   private static void restoreSixEyesOwnedStats(Class<?> ctDataClass, Class<?> rankClass, Object target, Object base, Object applied) throws Exception {
      restoreOwnedRankStat(ctDataClass, rankClass, target, base, applied, "getCeMaxForRank", "setCeMaxForRank");
      restoreOwnedRankStat(ctDataClass, rankClass, target, base, applied, "getCeRegenForRank", "setCeRegenForRank");
      restoreOwnedRankStat(ctDataClass, rankClass, target, base, applied, "getDefenseForRank", "setDefenseForRank");
   }

   /**
    * Compares target with applied for each rank, within 1e-7. e.g. target 3000, applied 3000 and
    * base 1500 give 1500, while a target of 3500 stays 3500.
    */
   private static void restoreOwnedRankStat(
      Class<?> ctDataClass, Class<?> rankClass, Object target, Object base, Object applied, String getterName, String setterName
   ) throws Exception {
      Method getter = ctDataClass.getMethod(getterName, rankClass);
      Method setter = ctDataClass.getMethod(setterName, rankClass, double.class);

      for (Object rank : rankClass.getEnumConstants()) {
         double targetValue = ((Number)getter.invoke(target, rank)).doubleValue();
         double appliedValue = ((Number)getter.invoke(applied, rank)).doubleValue();
         // Only values still equal to what Six Eyes set are reverted; other edits are kept
         if (Math.abs(targetValue - appliedValue) < 1.0E-7) {
            setter.invoke(target, rank, ((Number)getter.invoke(base, rank)).doubleValue());
         }
      }
   }

   /**
    * Touches only Antigravity abilities. Those absent from the base but present in applied were
    * added by Six Eyes and are removed. Those in both have their enabled state reset to the
    * base's, but only while it still matches applied. Abilities added elsewhere are left alone.
    */
   private static void restoreSixEyesOwnedAbilities(Class<?> ctDataClass, Object target, Object base, Object applied) throws Exception {
      Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");
      Method getAbilityId = abilityClass.getMethod("getAbilityId");
      Method getSkillId = abilityClass.getMethod("getSkillId");
      Method isEnabled = abilityClass.getMethod("isEnabled");
      Method setEnabled = abilityClass.getMethod("setEnabled", boolean.class);
      Map<Integer, Object> baseById = new HashMap<>();
      Map<Integer, Object> appliedById = new HashMap<>();

      for (Object ability : (List)ctDataClass.getMethod("getAbilities").invoke(base)) {
         baseById.put(((Number)getAbilityId.invoke(ability)).intValue(), ability);
      }

      for (Object ability : (List)ctDataClass.getMethod("getAbilities").invoke(applied)) {
         appliedById.put(((Number)getAbilityId.invoke(ability)).intValue(), ability);
      }

      Iterator<Object> iterator = ((List)ctDataClass.getMethod("getAbilities").invoke(target)).iterator();

      while (iterator.hasNext()) {
         Object ability = iterator.next();
         int abilityId = ((Number)getAbilityId.invoke(ability)).intValue();
         int skillId = ((Number)getSkillId.invoke(ability)).intValue();
         // Same fixed ability and skill ids that ensureKenjakuAntigravityAbilities treats as
         // Antigravity; the two checks must stay in step.
         boolean antigravity = abilityId == 14002 || abilityId == 14003 || skillId == 1805 || skillId == 1803;
         if (antigravity) {
            Object baseAbility = baseById.get(abilityId);
            Object appliedAbility = appliedById.get(abilityId);
            if (baseAbility == null && appliedAbility != null) {
               // Removal goes through the iterator so the target list can shrink during the scan.
               iterator.remove();
            } else if (baseAbility != null && appliedAbility != null && isEnabled.invoke(ability).equals(isEnabled.invoke(appliedAbility))) {
               setEnabled.invoke(ability, (Boolean)isEnabled.invoke(baseAbility));
            }
         }
      }
   }

   /**
    * Copies each Antigravity ability from JJRB's configured Geto data into the override and
    * enables it, or enables the existing entry with the same ability id. Throws when there is no
    * Geto data, which callers catch as a failed apply.
    */
   private static void ensureKenjakuAntigravityAbilities(Class<?> configClass, Class<?> ctDataClass, Object kenjakuOverride) throws Exception {
      Object configuredGeto = configClass.getMethod("getCtByTechniqueNumber", int.class).invoke(null, GETO_TECHNIQUE);
      if (configuredGeto == null) {
         throw new IllegalStateException("JJRB returned no configured Geto data for Antigravity.");
      }

      Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");
      List<Object> targetAbilities = (List)ctDataClass.getMethod("getAbilities").invoke(kenjakuOverride);
      List<?> configuredAbilities = (List)ctDataClass.getMethod("getAbilities").invoke(configuredGeto);
      Method getAbilityId = abilityClass.getMethod("getAbilityId");
      Method getSkillId = abilityClass.getMethod("getSkillId");
      Method setEnabled = abilityClass.getMethod("setEnabled", boolean.class);

      for (Object configuredAbility : configuredAbilities) {
         int abilityId = ((Number)getAbilityId.invoke(configuredAbility)).intValue();
         int skillId = ((Number)getSkillId.invoke(configuredAbility)).intValue();
         boolean isAntigravity = abilityId == 14002 || abilityId == 14003 || skillId == 1805 || skillId == 1803;
         if (isAntigravity) {
            Object existing = null;

            for (Object targetAbility : targetAbilities) {
               int targetAbilityId = ((Number)getAbilityId.invoke(targetAbility)).intValue();
               if (targetAbilityId == abilityId) {
                  existing = targetAbility;
                  break;
               }
            }

            if (existing != null) {
               setEnabled.invoke(existing, true);
            } else {
               // New entries are JSON copies, so the override shares no ability objects with the
               // configured data.
               Object json = abilityClass.getMethod("toJson").invoke(configuredAbility);
               Class<?> jsonObjectClass = Class.forName("com.google.gson.JsonObject");
               Object copy = abilityClass.getMethod("fromJson", jsonObjectClass).invoke(null, json);
               setEnabled.invoke(copy, true);
               targetAbilities.add(copy);
            }
         }
      }
   }

   /**
    * Called after every set or remove, so the change is pushed to the player when online.
    */
   private static void syncJjrbOverride(UUID uuid) throws Exception {
      Class<?> packet = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
      packet.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, uuid);
   }

   /**
    * When the selected index matches DOMAIN_SELECT_INDEX, sets the shown cost to round(max(0,
    * original) × 0.6); e.g. 333 gives 199.8, rounded to 200. It syncs only when the value differs
    * by 0.001 or more, so steady ticks send nothing.
    */
   private static void maintainCorrectedSelectedDomainCost(ServerPlayer player) {
      try {
         Object variables = getJjcVariables(player);
         if (variables == null) {
            return;
         }

         Field selectedField = variables.getClass().getField("PlayerSelectCurseTechnique");
         // The index is stored as a double and rounded before the comparison, so 19.6 counts the
         // same as 20.0.
         if (!((int)Math.round(selectedField.getDouble(variables)) != DOMAIN_SELECT_INDEX)) {
            Field originalCostField = variables.getClass().getField("PlayerSelectCurseTechniqueCostOrgin");
            Field selectedCostField = variables.getClass().getField("PlayerSelectCurseTechniqueCost");
            double correctedCost = Math.round(Math.max(0.0, originalCostField.getDouble(variables)) * SIX_EYES_DOMAIN_COST_MULTIPLIER);
            if (!(Math.abs(selectedCostField.getDouble(variables) - correctedCost) < 0.001)) {
               selectedCostField.setDouble(variables, correctedCost);
               syncJjcVariables(variables, player);
            }
         }
      } catch (Throwable exception) {
         warnJjcOnce("Could not correct the selected Six Eyes Domain cost.", exception);
      }
   }

   /**
    * Replaces JJC's queued domain charge with the reduced one. e.g. original cost 500,
    * used_technique_cost 500, pending change -500 and power 2000: a refund of 500 brings the
    * pending change to 0, and power drops by 300 to 1700.
    */
   private static void chargeCorrectedDomainCost(ServerPlayer player) {
      try {
         Object variables = getJjcVariables(player);
         if (variables == null) {
            return;
         }

         Field currentField = variables.getClass().getField("PlayerCursePower");
         Field changeField = variables.getClass().getField("PlayerCursePowerChange");
         Field originalCostField = variables.getClass().getField("PlayerSelectCurseTechniqueCostOrgin");
         double originalCost = Math.max(0.0, originalCostField.getDouble(variables));
         double queuedJjcCost = Math.max(0.0, player.getPersistentData().m_128459_("used_technique_cost"));
         double pendingChange = changeField.getDouble(variables);
         // Cancel the pending JJC charge and deduct the reduced cost directly instead
         double queuedRefund = Math.min(queuedJjcCost, Math.max(0.0, -pendingChange));
         changeField.setDouble(variables, pendingChange + queuedRefund);
         // Power is floored at 0.
         currentField.setDouble(variables, Math.max(0.0, currentField.getDouble(variables) - originalCost * SIX_EYES_DOMAIN_COST_MULTIPLIER));
         syncJjcVariables(variables, player);
         // Set only after success; when an exception skips it, a later Added event for the domain
         // can try again.
         player.getPersistentData().m_128379_(DOMAIN_COST_CHARGED, true);
      } catch (Throwable exception) {
         warnJjcOnce("Could not correct the Six Eyes Domain cost.", exception);
      }
   }

   /**
    * Returns JJC's player-variables capability, or null when the entity has none; a missing class
    * or field throws to the caller.
    */
   private static Object getJjcVariables(Entity entity) throws Exception {
      Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
      Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
      Capability<?> capability = (Capability<?>)capabilityObject;
      return entity.getCapability(capability).resolve().orElse(null);
   }

   private static void syncJjcVariables(Object variables, ServerPlayer player) throws Exception {
      variables.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(variables, player);
   }

   /**
    * Writes FlagSixEyes and syncs only when the value changes, so the ten-tick loop does not sync
    * on every pass.
    */
   private static void setJjcSixEyesFlag(ServerPlayer player, boolean enabled) {
      try {
         Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
         Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
         Capability<?> capability = (Capability<?>)capabilityObject;
         Object variables = player.getCapability(capability).resolve().orElse(null);
         if (variables == null) {
            return;
         }

         Field flag = variables.getClass().getField("FlagSixEyes");
         if (flag.getBoolean(variables) == enabled) {
            return;
         }

         flag.setBoolean(variables, enabled);
         variables.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(variables, player);
      } catch (Throwable exception) {
         warnJjcOnce("Could not update JJC's Six Eyes flag.", exception);
      }
   }

   /**
    * Clears JJC's Six Eyes runtime keys from the root persistent data: two fixed keys plus every
    * key starting with DataSixEyes.
    */
   private static void clearJjcSixEyesRuntimeData(ServerPlayer player) {
      CompoundTag data = player.getPersistentData();
      data.m_128473_("flag_sixEyes");
      data.m_128473_("cnt_sixEyes");
      // The key names are copied first so removing entries does not disturb the key set being
      // iterated.
      List<String> keys = new ArrayList<>(data.m_128431_());

      for (String key : keys) {
         if (key.startsWith("DataSixEyes")) {
            data.m_128473_(key);
         }
      }
   }

   /**
    * Creates PlayerPersisted when it is not a compound (type 10), so callers get a compound they
    * can write into.
    */
   private static CompoundTag getPersistedData(Player player) {
      CompoundTag root = player.getPersistentData();
      if (!root.m_128425_(PLAYER_PERSISTED, 10)) {
         root.m_128365_(PLAYER_PERSISTED, new CompoundTag());
      }

      return root.m_128469_(PLAYER_PERSISTED);
   }

   /**
    * Creates the Six Eyes compound the same way; callers write ACTIVE and the JSON snapshots into
    * the returned tag.
    */
   private static CompoundTag getSixEyesData(Player player) {
      CompoundTag persisted = getPersistedData(player);
      if (!persisted.m_128425_(DATA_ROOT, 10)) {
         persisted.m_128365_(DATA_ROOT, new CompoundTag());
      }

      return persisted.m_128469_(DATA_ROOT);
   }

   /**
    * Red chat message, suppressed when showMessage is false.
    */
   private static void sendError(ServerPlayer player, String message, boolean showMessage) {
      if (showMessage) {
         player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.RED), false);
      }
   }

   /**
    * Logs at error level with the stack trace only the first time since the class loaded; later
    * JJRB failures are silent.
    */
   private static void warnJjrbOnce(String message, Throwable exception) {
      if (!jjrbWarningPrinted) {
         jjrbWarningPrinted = true;
         LOGGER.error(message, exception);
      }
   }

   private static void warnJjcOnce(String message, Throwable exception) {
      if (!jjcWarningPrinted) {
         jjcWarningPrinted = true;
         LOGGER.error(message, exception);
      }
   }
}
