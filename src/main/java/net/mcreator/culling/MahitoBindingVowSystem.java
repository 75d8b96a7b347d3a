/*
 * Enforces the Mahito rules in a Forge server: while the armored-form effect is active, configured
 * weapons are blocked through the tick, attack, right-click and damage events, and a per-tick gate
 * uses reflection on the external com.jujutsurebalanced CT override manager to disable the armored
 * ability until canActivateArmoredForm allows it. The gate saves JSON snapshots so it can restore
 * the ability later, and a one-time pass unwinds older idle-transfiguration lock tags. The single
 * Body Repel projectile (skill 1508) is tracked in three static maps. sampleSingleBodyRepelRelease
 * freezes the owner's sneak state, joining projectiles are queued and resolved at server tick end,
 * and the first contact found by the tick, attack and damage handlers decides whether the
 * projectile carries its owner and grabs a target. ThinWallBreaking clears thin walls in the
 * projectile's path. Death, logout, clone, dimension change and server stop all purge the maps.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Every handler is static and registered on the Forge game bus; the private constructor below
 * keeps the class from being instantiated.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MahitoBindingVowSystem {
   /**
    * Compared with BindingVowContext.getTechnique, and also passed as the technique index to the
    * override manager and CTResolver.
    */
   private static final int MAHITO_TECHNIQUE = 15;
   /**
    * Matched against either the ability id or the skill id in armoredFormAbility, so an ability
    * that carries 1515 in either field is the one the gate toggles.
    */
   private static final int ARMORED_FORM_SKILL = 1515;
   /**
    * Persistent-data compound whose presence means the gate has disabled the ability. It holds
    * HadOverride, Enabled, OriginalJson and AppliedJson for the restore path.
    */
   private static final String FORM_GATE = "CullingMahitoFormGate";
   /**
    * maintainFormGate runs on every player tick, so this flag limits its reflective failure log to
    * a single report for the lifetime of the class.
    */
   private static boolean warnedAboutFormGate;
   /**
    * Ability id whose enabled flag restoreIdleEnabledState copies from the saved baseline back
    * into the current override.
    */
   private static final int IDLE_TRANSFIGURATION_SKILL = 1505;
   /**
    * Reapplied at the start of every player tick, so the item cooldown keeps renewing for as long
    * as the form and the weapon stay together.
    */
   private static final int HELD_ITEM_COOLDOWN_TICKS = 5;
   /**
    * Length of the combat-cooldown effect. applyAttackCancelCooldown leaves an existing instance
    * alone when it is at 9 or more.
    */
   private static final int ATTACK_CANCEL_COOLDOWN_TICKS = 10;
   /**
    * The effect whose presence isArmoredMahito tests, and whose application
    * restrictArmoredFormApplication can deny.
    */
   private static final ResourceLocation ISBODK_EFFECT_ID =
           new ResourceLocation("jujutsucraft", "instant_spirit_bodyof_distorted_killing_effect");
   private static final ResourceLocation COMBAT_COOLDOWN_ID =
           new ResourceLocation("jujutsucraft", "cooldown_time_combat");
   /**
    * Fallback list used only when HigurumaConfiscationBindingVowSystem.isConfiguredWeapon cannot
    * be called or gives no Boolean. Entries are matched against the item path inside the
    * jujutsucraft namespace only.
    */
   private static final Set<String> REWORKED_WEAPON_IDS = Set.of(
           "hammer", "slaughter_demon", "sword_okkotsu_yuta", "sword_black",
           "naginata", "weapon_nanami", "nyoi_staff", "mei_mei_axe",
           "sword_ogi", "blazing_courage", "sword_miwa_kasumi",
           "fester_life_blade", "garuda_item", "dragon_bone",
           "knife", "sword_shigemo", "sword_kusakabe", "g_staff",
           "itadori_arm", "split_soul_katana", "inverted_spear_of_heaven",
           "black_rope", "playful_cloud", "sword_of_extermination",
           "supreme_martial_solution", "hiten", "gavel",
           "gavel_long", "gavel_big", "executioners_sword"
   );
   /**
    * Old lock keys are only read by restoreLegacyIdleTransfigurationLock, whose finally block
    * removes all five of them.
    */
   private static final String LEGACY_LOCK_ACTIVE = "CullingMahitoIdleTransfigurationLockActive";
   private static final String LEGACY_LOCK_TECHNIQUE = "CullingMahitoIdleTransfigurationLockTechnique";
   private static final String LEGACY_HAD_OVERRIDE = "CullingMahitoIdleTransfigurationHadOverride";
   private static final String LEGACY_ORIGINAL_JSON = "CullingMahitoIdleTransfigurationOriginalJson";
   private static final String LEGACY_APPLIED_JSON = "CullingMahitoIdleTransfigurationAppliedJson";

   /**
    * Limits the legacy-restore failure report to one printout.
    */
   private static boolean warnedAboutLegacyCleanup;
   /**
    * Used both as the owner's active skill id and as the rounded "skill" number stored on a
    * body_repel projectile.
    */
   private static final int SINGLE_BODY_REPEL = 1508;
   /**
    * CullingGrabProcedure carry slot for the owner riding the projectile; BODY_TARGET_SLOT is the
    * slot for the first target it grabs.
    */
   private static final String BODY_SELF_SLOT = "mahito_body_repel_self";
   private static final String BODY_TARGET_SLOT = "mahito_body_repel_first_hit";
   /**
    * Stored on the projectile as well as in BodyShot, so a BodyShot rebuilt for the same
    * projectile cannot take a second first contact.
    */
   private static final String BODY_FIRST_USED = "CullingMahitoBodyRepelFirstContactUsed";
   /**
    * Marks that the owner's sneak state has been sampled, so selfRequested is decided only once
    * per projectile.
    */
   private static final String BODY_RIDE_SAMPLED = "CullingMahitoBodyRepelRideSampled";
   /**
    * Keyed by projectile UUID; entries are created in bodyShot and removed when ownership fails or
    * a participant leaves.
    */
   private static final Map<UUID, BodyShot> BODY_SHOTS = new HashMap<>();
   /**
    * Projectiles seen joining a server level, resolved into BodyShots at the end of the next
    * server tick and then cleared.
    */
   private static final Map<UUID, Entity> PENDING_BODY_ENTITIES = new HashMap<>();
   /**
    * Keyed by player UUID; holds the sneak state captured at the moment the skill input was
    * released.
    */
   private static final Map<UUID, BodyReleaseInput> BODY_RELEASE_INPUTS = new HashMap<>();

   private MahitoBindingVowSystem() {
   }

   /**
    * Runs at HIGHEST priority in the START phase for every server player. The legacy cleanup and
    * the form gate run before the armored check, so they apply to every player. Only an armored
    * Mahito holding a configured weapon then gets the item cooldown and the attack cancel.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void maintainArmorWeaponRestriction(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.START && event.player instanceof ServerPlayer player) {
         restoreLegacyIdleTransfigurationLock(player);
         maintainFormGate(player, false);
         if (!isArmoredMahito(player)) return;
         ItemStack held = player.m_21205_();
         if (!isConfiguredWeapon(held)) return;
         player.m_36335_().m_41524_(held.m_41720_(), HELD_ITEM_COOLDOWN_TICKS);
         cancelWeaponAttack(player);
      }
   }

   /**
    * Cancels the melee attack event itself, then clears any charge and input so the attack is not
    * retried from stored state.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void blockArmorWeaponM1(AttackEntityEvent event) {
      if (event.getEntity() instanceof ServerPlayer player
              && isArmoredMahito(player) && isConfiguredWeapon(player.m_21205_())) {
         event.setCanceled(true);
         cancelWeaponAttack(player);
      }
   }

   /**
    * Fails the right-click use of a configured weapon in the armored form, with the same charge
    * and input cancel as the melee path.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void blockArmorWeaponUse(PlayerInteractEvent.RightClickItem event) {
      if (event.getEntity() instanceof ServerPlayer player
              && isArmoredMahito(player) && isConfiguredWeapon(event.getItemStack())) {
         event.setCanceled(true);
         event.setCancellationResult(InteractionResult.FAIL);
         cancelWeaponAttack(player);
      }
   }

   /**
    * Catches damage that got past the other blocks. Only damage ids containing damage_combat or
    * damage_curse are cancelled, so other damage types from an armored attacker holding such a
    * weapon still land.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void blockArmorWeaponDamage(LivingAttackEvent event) {
      if (event.getSource().m_7639_() instanceof ServerPlayer attacker
              && isArmoredMahito(attacker) && isConfiguredWeapon(attacker.m_21205_())) {
         String damageId = event.getSource().m_19385_();
         if (damageId != null && (damageId.contains("damage_combat")
                 || damageId.contains("damage_curse"))) {
            event.setCanceled(true);
            cancelWeaponAttack(attacker);
         }
      }
   }

   /**
    * Returns false at once when any of the three state checks on the player fails. Otherwise any
    * one of three routes unlocks the form: a culling:black_flash effect with a nonzero m_19557_,
    * BlackFlashZoneSystem level 2 or higher, or a jujutsucraft:zone effect with nonzero m_19557_
    * and m_19564_ of at least 1. An unregistered effect just closes its own route. Example: zone
    * system level 1 and a zone effect with m_19564_ 0 gives false.
    */
   public static boolean canActivateArmoredForm(ServerPlayer player) {
      if (!player.m_6084_() || player.m_213877_() || player.m_5833_()) return false;
      MobEffect flash = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("culling", "black_flash"));
      MobEffectInstance blackFlash = flash == null ? null : player.m_21124_(flash);
      if (blackFlash != null && blackFlash.m_19557_() != 0) return true;

      if (BlackFlashZoneSystem.getZoneLevel(player) >= 2) return true;

      MobEffect zone = ForgeRegistries.MOB_EFFECTS
              .getValue(new ResourceLocation("jujutsucraft", "zone"));
      MobEffectInstance current = zone == null ? null : player.m_21124_(zone);
      return current != null && current.m_19557_() != 0 && current.m_19564_() >= 1;
   }

   /**
    * LOWEST priority, so this decision comes after other handlers. A player who already has the
    * effect passes, so refreshing an active form is never denied. The message goes only to this
    * player.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void restrictArmoredFormApplication(MobEffectEvent.Applicable event) {
      if (event.getEntity() instanceof ServerPlayer player
              && event.getEffectInstance() != null
              && BindingVowContext.getTechnique(player) == MAHITO_TECHNIQUE
              && ISBODK_EFFECT_ID.equals(ForgeRegistries.MOB_EFFECTS
              .getKey(event.getEffectInstance().m_19544_()))
              && !player.m_21023_(event.getEffectInstance().m_19544_())
              && !canActivateArmoredForm(player)) {
         event.setResult(Event.Result.DENY);
         player.m_5661_(Component.m_237113_(
                 "Instant Spirit Body requires Zone Level 2 or the Black Flash effect."), true);
      }
   }

   /**
    * Has two modes. Locked disables the armored ability while a living Mahito cannot use it yet.
    * Otherwise, or when restoreOnly is set on logout and clone, it restores what the lock changed.
    * When nothing is locked and no FORM_GATE tag exists, the method returns before any reflection,
    * which keeps the per-tick cost low.
    */
   private static void maintainFormGate(ServerPlayer player, boolean restoreOnly) {
      CompoundTag persistent = player.getPersistentData();
      boolean locked = !restoreOnly && player.m_6084_() && !player.m_5833_()
              && BindingVowContext.getTechnique(player) == MAHITO_TECHNIQUE
              && !isArmoredMahito(player) && !canActivateArmoredForm(player);
      if (!locked && !persistent.m_128441_(FORM_GATE)) return;
      try {
         Class<?> manager = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
         Class<?> ct = Class.forName("com.jujutsurebalanced.data.CTData");
         Object override = manager.getMethod("getOverrideForTechnique", UUID.class, int.class)
                 .invoke(null, player.m_20148_(), MAHITO_TECHNIQUE);
         // Fields are read from this compound on the unlock path; on the lock path it is stored
         // under FORM_GATE only at the first lock.
         CompoundTag saved = persistent.m_128469_(FORM_GATE);
         if (!locked) {
            if (override != null) {
               String currentJson = serializeCtData(ct, override);
               // A match means the override is still exactly what the lock applied, so the
               // player's earlier state can be put back whole: the saved original override, or no
               // override at all.
               if (currentJson.equals(saved.m_128461_("AppliedJson"))) {
                  if (saved.m_128471_("HadOverride")) manager.getMethod("setOverride", UUID.class, ct)
                          .invoke(null, player.m_20148_(), parseCtData(ct, saved.m_128461_("OriginalJson")));
                  else manager.getMethod("removeOverride", UUID.class).invoke(null, player.m_20148_());
               } else {
                  // The override changed after the lock, so only the armored ability's enabled
                  // flag is restored, on a copy, leaving the other edits in place.
                  Object restored = cloneCtData(ct, override);
                  Object ability = armoredFormAbility(ct, restored);
                  // Returning here skips the removal below, so FORM_GATE stays and the restore is
                  // tried again on a later tick.
                  if (ability == null) return;
                  // Only a disabled ability is switched back, to the saved Enabled value, and only
                  // then is the edited copy written back.
                  if (ability != null && !(boolean) ability.getClass()
                          .getMethod("isEnabled").invoke(ability)) {
                     ability.getClass().getMethod("setEnabled", boolean.class)
                             .invoke(ability, saved.m_128471_("Enabled"));
                     manager.getMethod("setOverride", UUID.class, ct)
                             .invoke(null, player.m_20148_(), restored);
                  }
               }
               syncJjrbOverride(player.m_20148_());
            }
            // Runs after either branch, and also when no override exists any more, so the gate
            // state is dropped in those cases.
            persistent.m_128473_(FORM_GATE);
            return;
         }
         // The lock path reads the effective CT for technique 15 through CTResolver rather than
         // the raw override, so it also works when the player has no override yet.
         Object current = Class.forName("com.jujutsurebalanced.data.CTResolver")
                 .getMethod("getCtForPlayer", Entity.class, int.class)
                 .invoke(null, player, MAHITO_TECHNIQUE);
         if (current == null) return;
         Object updated = cloneCtData(ct, current);
         Object ability = armoredFormAbility(ct, updated);
         // Nothing is written when the ability is missing or already disabled, which keeps
         // repeated ticks from rewriting the override.
         if (ability == null || !(boolean) ability.getClass().getMethod("isEnabled")
                 .invoke(ability)) return;
         // Records the pre-lock state only on the first lock. OriginalJson is taken from the
         // resolved CT before the ability is switched off.
         if (!persistent.m_128441_(FORM_GATE)) {
            saved.m_128379_("HadOverride", override != null);
            saved.m_128379_("Enabled", true);
            saved.m_128359_("OriginalJson", serializeCtData(ct, current));
            persistent.m_128365_(FORM_GATE, saved);
         }
         ability.getClass().getMethod("setEnabled", boolean.class).invoke(ability, false);
         // AppliedJson is set once, so the unlock comparison always uses the first state this gate
         // applied.
         if (saved.m_128461_("AppliedJson").isEmpty()) {
            saved.m_128359_("AppliedJson", serializeCtData(ct, updated));
         }
         manager.getMethod("setOverride", UUID.class, ct)
                 .invoke(null, player.m_20148_(), updated);
         syncJjrbOverride(player.m_20148_());
      } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
         if (!warnedAboutFormGate) {
            warnedAboutFormGate = true;
            LogUtils.getLogger().error(
                    "[Culling] Mahito form eligibility lookup failed.", failure);
         }
      } catch (Exception failure) {
         if (!warnedAboutFormGate) {
            warnedAboutFormGate = true;
            LogUtils.getLogger().error(
                    "[Culling] Mahito form eligibility update failed.", failure);
         }
      }
   }

   /**
    * Walks the CTData ability list in order and returns the first ability whose ability id or
    * skill id is 1515, or null when none matches.
    */
   private static Object armoredFormAbility(Class<?> ct, Object data) throws Exception {
      for (Object ability : (List<?>) ct.getMethod("getAbilities").invoke(data)) {
         Class<?> type = ability.getClass();
         int id = ((Number) type.getMethod("getAbilityId").invoke(ability)).intValue();
         int skill = ((Number) type.getMethod("getSkillId").invoke(ability)).intValue();
         if (id == ARMORED_FORM_SKILL || skill == ARMORED_FORM_SKILL) return ability;
      }
      return null;
   }

   /**
    * True only when the player passes m_6084_, has technique 15, and holds the registered
    * armored-form effect. If the effect is not registered, the result is false.
    */
   private static boolean isArmoredMahito(ServerPlayer player) {
      if (!player.m_6084_() || BindingVowContext.getTechnique(player) != MAHITO_TECHNIQUE) return false;
      MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(ISBODK_EFFECT_ID);
      return effect != null && player.m_21023_(effect);
   }

   /**
    * The Higuruma system's own check is tried first through reflection, so both systems use one
    * weapon definition when it is present. Any throwable or non-Boolean result falls back to the
    * local list. Example: jujutsucraft:knife is configured under the fallback, and an item with
    * the same path in another namespace is not.
    */
   private static boolean isConfiguredWeapon(ItemStack stack) {
      if (stack == null || stack.m_41619_()) return false;
      try {
         Class<?> system = Class.forName(
                 "net.mcreator.culling.HigurumaConfiscationBindingVowSystem");
         Object result = system.getMethod("isConfiguredWeapon", ItemStack.class)
                 .invoke(null, stack);
         if (result instanceof Boolean configured) return configured;
      } catch (Throwable ignored) {
      }
      ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
      return itemId != null && "jujutsucraft".equals(itemId.m_135827_())
              && REWORKED_WEAPON_IDS.contains(itemId.m_135815_());
   }

   /**
    * Clears a charged physical attack, adds the short combat cooldown, then wipes the stored
    * attack inputs.
    */
   private static void cancelWeaponAttack(ServerPlayer player) {
      PhysicalAttackChargeSystem.cancelPhysicalAttackCharge(player);
      applyAttackCancelCooldown(player);
      clearPhysicalAttackInput(player);
   }

   /**
    * Runs only when the physical-attack mode reads TRUE; null and false leave the data untouched.
    * It resets the key press, attack flags and four counters in persistent data so no queued
    * attack fires.
    */
   private static void clearPhysicalAttackInput(ServerPlayer player) {
      Boolean physicalAttack = PhysicalAttackChargeSystem.getJjcPhysicalAttackMode(player);
      if (!Boolean.TRUE.equals(physicalAttack)) return;

      CompoundTag data = player.getPersistentData();
      data.m_128379_("PRESS_Z", false);
      data.m_128379_("attack", false);
      data.m_128379_("flag_attack", false);
      data.m_128347_("cnt1", 0.0D);
      data.m_128347_("cnt2", 0.0D);
      data.m_128347_("cnt3", 0.0D);
      data.m_128347_("cnt6", 0.0D);
   }

   /**
    * A current instance with m_19557_ of 9 or more is kept, so a longer cooldown from elsewhere is
    * not shortened. Example: 4 is replaced by a new 10 at amplifier 1 with all three flags false,
    * while 30 stays as it is.
    */
   private static void applyAttackCancelCooldown(ServerPlayer player) {
      MobEffect cooldown = ForgeRegistries.MOB_EFFECTS.getValue(COMBAT_COOLDOWN_ID);
      if (cooldown == null) return;

      MobEffectInstance current = player.m_21124_(cooldown);
      if (current != null && current.m_19557_()
              >= ATTACK_CANCEL_COOLDOWN_TICKS - 1) return;

      player.m_7292_(new MobEffectInstance(
              cooldown, ATTACK_CANCEL_COOLDOWN_TICKS, 1, false, false, false));
   }

   /**
    * Runs only for players flagged by LEGACY_LOCK_ACTIVE. An untouched override, one matching
    * AppliedJson, is restored to the original or removed. A changed override keeps its edits but
    * gets its idle ability flag copied from the baseline. Without a current override the manager
    * is left alone. In every case the finally block clears the tags, so this runs at most once per
    * flagged player.
    */
   private static void restoreLegacyIdleTransfigurationLock(ServerPlayer player) {
      CompoundTag data = player.getPersistentData();
      if (!data.m_128471_(LEGACY_LOCK_ACTIVE)) return;

      try {
         Class<?> managerClass = Class.forName(
                 "com.jujutsurebalanced.data.PlayerCTOverrideManager");
         Class<?> configClass = Class.forName(
                 "com.jujutsurebalanced.data.CTConfigManager");
         Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
         UUID uuid = player.m_20148_();
         // Falls back to technique 15 when no technique was recorded with the lock.
         int technique = data.m_128441_(LEGACY_LOCK_TECHNIQUE)
                 ? data.m_128451_(LEGACY_LOCK_TECHNIQUE) : MAHITO_TECHNIQUE;

         Object currentOverride = managerClass
                 .getMethod("getOverrideForTechnique", UUID.class, int.class)
                 .invoke(null, uuid, technique);
         String originalJson = data.m_128461_(LEGACY_ORIGINAL_JSON);
         String appliedJson = data.m_128461_(LEGACY_APPLIED_JSON);
         boolean hadOverride = data.m_128471_(LEGACY_HAD_OVERRIDE);

         if (currentOverride != null) {
            String currentJson = serializeCtData(ctDataClass, currentOverride);
            // An empty AppliedJson never counts as a match, so that case always takes the
            // partial-restore branch.
            if (!appliedJson.isEmpty() && currentJson.equals(appliedJson)) {
               if (hadOverride && !originalJson.isEmpty()) {
                  Object restored = parseCtData(ctDataClass, originalJson);
                  managerClass.getMethod("setOverride", UUID.class, ctDataClass)
                          .invoke(null, uuid, restored);
               } else {
                  managerClass.getMethod("removeOverride", UUID.class).invoke(null, uuid);
               }
            } else {
               // parseCtData returns null for an empty OriginalJson, and restoreIdleEnabledState
               // then treats the idle ability as enabled.
               Object baseline = parseCtData(ctDataClass, originalJson);
               Object restored = cloneCtData(ctDataClass, currentOverride);
               restoreIdleEnabledState(restored, baseline);
               // The edited copy is normalized through CTConfigManager before it is stored as the
               // override.
               configClass.getMethod("normalizeOverrideAbilityIds",
                       ctDataClass).invoke(null, restored);
               managerClass.getMethod("setOverride", UUID.class, ctDataClass)
                       .invoke(null, uuid, restored);
            }
            syncJjrbOverride(uuid);
         }
      } catch (ClassNotFoundException ignored) {
         // JJRB is not installed; only the stale tags are cleared.
      } catch (Throwable exception) {
         warnLegacyCleanupOnce(exception);
      } finally {
         clearLegacyLockTags(data);
      }
   }

   /**
    * The first 1505 ability in the baseline sets the flag; true is used when the baseline is null
    * or has none. Every 1505 ability in the target then receives that flag. Example: a baseline
    * with 1505 disabled disables all 1505 entries in the target.
    */
   private static void restoreIdleEnabledState(Object target, Object baseline) throws Exception {
      if (target == null) return;
      Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
      Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");
      Method getAbilityId = abilityClass.getMethod("getAbilityId");
      Method isEnabled = abilityClass.getMethod("isEnabled");
      Method setEnabled = abilityClass.getMethod("setEnabled", boolean.class);
      boolean enabled = true;
      if (baseline != null) {
         for (Object ability : (List<?>) ctDataClass.getMethod("getAbilities").invoke(baseline)) {
            int abilityId = ((Number) getAbilityId.invoke(ability)).intValue();
            if (abilityId == IDLE_TRANSFIGURATION_SKILL) {
               enabled = (boolean) isEnabled.invoke(ability);
               break;
            }
         }
      }
      for (Object ability : (List<?>) ctDataClass.getMethod("getAbilities").invoke(target)) {
         int abilityId = ((Number) getAbilityId.invoke(ability)).intValue();
         if (abilityId == IDLE_TRANSFIGURATION_SKILL) setEnabled.invoke(ability, enabled);
      }
   }

   /**
    * Rebuilds a CTData from the source's toJson output through the static fromJson. Callers edit
    * the result and pass it to setOverride.
    */
   private static Object cloneCtData(Class<?> ctDataClass, Object source) throws Exception {
      Object json = ctDataClass.getMethod("toJson").invoke(source);
      Class<?> jsonObjectClass = Class.forName("com.google.gson.JsonObject");
      return ctDataClass.getMethod("fromJson", jsonObjectClass).invoke(null, json);
   }

   /**
    * Returns the string form of toJson, which is used for the AppliedJson equality checks and for
    * storage in NBT strings.
    */
   private static String serializeCtData(Class<?> ctDataClass, Object ctData) throws Exception {
      return ctDataClass.getMethod("toJson").invoke(ctData).toString();
   }

   /**
    * Returns null for null or empty text. Otherwise it parses with Gson's JsonParser.parseString
    * and converts through getAsJsonObject, which throws for non-object JSON, before calling
    * fromJson.
    */
   private static Object parseCtData(Class<?> ctDataClass, String jsonText) throws Exception {
      if (jsonText == null || jsonText.isEmpty()) return null;
      Class<?> parserClass = Class.forName("com.google.gson.JsonParser");
      Object jsonElement = parserClass.getMethod("parseString", String.class)
              .invoke(null, jsonText);
      Object jsonObject = jsonElement.getClass().getMethod("getAsJsonObject").invoke(jsonElement);
      Class<?> jsonObjectClass = Class.forName("com.google.gson.JsonObject");
      return ctDataClass.getMethod("fromJson", jsonObjectClass).invoke(null, jsonObject);
   }

   /**
    * Asks the external mod to push the changed override to the player, if that player is online.
    */
   private static void syncJjrbOverride(UUID uuid) throws Exception {
      Class<?> packetClass = Class.forName(
              "com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
      packetClass.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, uuid);
   }

   private static void clearLegacyLockTags(CompoundTag data) {
      data.m_128473_(LEGACY_LOCK_ACTIVE);
      data.m_128473_(LEGACY_LOCK_TECHNIQUE);
      data.m_128473_(LEGACY_HAD_OVERRIDE);
      data.m_128473_(LEGACY_ORIGINAL_JSON);
      data.m_128473_(LEGACY_APPLIED_JSON);
   }

   /**
    * Prints the first legacy-restore failure with its stack trace to standard error and stays
    * silent after that.
    */
   private static void warnLegacyCleanupOnce(Throwable exception) {
      if (warnedAboutLegacyCleanup) return;
      warnedAboutLegacyCleanup = true;
      System.err.println("[Culling] Could not restore Mahito's legacy Idle Transfiguration override.");
      exception.printStackTrace();
   }

   /**
    * Runs at HIGH priority in the START phase. The sneak state is copied on each tick until
    * PRESS_Z goes false, then frozen by released, so bodyShot sees the state at the moment of
    * release. Example: sneaking while holding and releasing freezes sneaking as true. A dead
    * player, or one whose active skill is not 1508, loses the entry.
    */
   @SubscribeEvent(priority = EventPriority.HIGH)
   public static void sampleSingleBodyRepelRelease(TickEvent.PlayerTickEvent event) {
      if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) return;
      if (!player.m_6084_() || BindingVowContext.getActiveSkillId(player) != SINGLE_BODY_REPEL) {
         BODY_RELEASE_INPUTS.remove(player.m_20148_());
         return;
      }
      BodyReleaseInput input = BODY_RELEASE_INPUTS.computeIfAbsent(
              player.m_20148_(), ignored -> new BodyReleaseInput());
      if (input.released) return;
      input.sneaking = player.m_6144_();
      if (!player.getPersistentData().m_128471_("PRESS_Z")) {
         input.released = true;
      }
   }

   /**
    * Runs on the server side only, since the level must not report client side. Every body_repel
    * entity is queued; whether it is the single variant is checked when the queue is resolved.
    */
   @SubscribeEvent
   public static void rememberBodyRepelSpawn(EntityJoinLevelEvent event) {
      if (!event.getLevel().m_5776_() && isBodyRepelEntity(event.getEntity())) {
         PENDING_BODY_ENTITIES.put(event.getEntity().m_20148_(), event.getEntity());
      }
   }

   /**
    * True for entities of type jujutsucraft:body_repel; a null entity or an unregistered type
    * gives false.
    */
   private static boolean isBodyRepelEntity(Entity entity) {
      if (entity == null) return false;
      ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
      return id != null && "jujutsucraft".equals(id.m_135827_())
              && "body_repel".equals(id.m_135815_());
   }

   /**
    * Adds the state checks and a server-level requirement to the type check. The "skill" value is
    * stored as a double and rounded before comparing, so 1508.0 qualifies.
    */
   private static boolean isSingleBodyRepel(Entity entity) {
      return isBodyRepelEntity(entity) && entity.m_6084_() && !entity.m_213877_()
              && entity.m_9236_() instanceof ServerLevel
              && Math.round(entity.getPersistentData().m_128459_("skill")) == SINGLE_BODY_REPEL;
   }

   /**
    * Returns the cached shot when there is one. Otherwise it returns null when the projectile
    * fails isSingleBodyRepel, when OWNER_UUID does not parse (an empty string fails to parse too),
    * or when the owner is not a ServerPlayer found in that level. The ride sample happens only
    * once, and selfRequested needs the projectile's f_19797_ to be at most 1, so a shot first
    * resolved later never carries its owner.
    */
   private static BodyShot bodyShot(Entity projectile) {
      if (!isSingleBodyRepel(projectile)) return null;
      BodyShot existing = BODY_SHOTS.get(projectile.m_20148_());
      if (existing != null) return existing;
      ServerLevel level = (ServerLevel) projectile.m_9236_();
      UUID ownerId;
      try {
         ownerId = UUID.fromString(projectile.getPersistentData().m_128461_("OWNER_UUID"));
      } catch (IllegalArgumentException ignored) {
         return null;
      }
      Entity ownerEntity = level.m_8791_(ownerId);
      if (!(ownerEntity instanceof ServerPlayer owner)) return null;
      BodyShot shot = new BodyShot(projectile, owner);
      shot.firstUsed = projectile.getPersistentData().m_128471_(BODY_FIRST_USED);
      BODY_SHOTS.put(projectile.m_20148_(), shot);
      if (!projectile.getPersistentData().m_128471_(BODY_RIDE_SAMPLED)) {
         projectile.getPersistentData().m_128379_(BODY_RIDE_SAMPLED, true);
         BodyReleaseInput input = BODY_RELEASE_INPUTS.get(ownerId);
         // The frozen release sample is preferred; the owner's live sneak state is used only when
         // no input was recorded.
         boolean sneakRelease = input == null ? owner.m_6144_() : input.sneaking;
         shot.selfRequested = sneakRelease && projectile.f_19797_ <= 1;
      }
      return shot;
   }

   /**
    * Rejects null, the owner, the projectile itself, entities failing the state checks, entities
    * in another level, armor stands, and types tagged forge:ranged_ammo.
    */
   private static boolean validBodyTarget(BodyShot shot, LivingEntity target) {
      if (target == null || target == shot.owner || target == shot.projectile
              || !target.m_6084_() || target.m_213877_() || target.m_5833_()
              || target.m_9236_() != shot.projectile.m_9236_() || target instanceof ArmorStand) return false;
      TagKey<EntityType<?>> ranged = TagKey.m_203882_(Registries.f_256939_,
              new ResourceLocation("forge", "ranged_ammo"));
      return !target.m_6095_().m_204039_(ranged);
   }

   /**
    * Same team by BindingVowContext, or a nonzero friend_num on the projectile that equals the
    * target's. Example: both at 3 match, but 0 on the projectile never matches this way.
    */
   private static boolean sameBodyTeam(BodyShot shot, LivingEntity target) {
      return BindingVowContext.sameTeam(shot.owner, target)
              || (shot.projectile.getPersistentData().m_128459_("friend_num") != 0.0D
              && target.getPersistentData().m_128459_("friend_num")
              == shot.projectile.getPersistentData().m_128459_("friend_num"));
   }

   /**
    * One-shot per shot. Records the target and the server tick from m_129921_. perfectBlocked is
    * true unless the guard procedure returns exactly FALSE, so a failed reflective call also
    * counts as blocked. Friendly contacts are confirmed at once because no damage event follows;
    * hostile ones wait for confirmBodyRepelHit.
    */
   private static void consumeFirstBodyContact(BodyShot shot, LivingEntity target, boolean friendlyContact) {
      if (shot.firstUsed || !validBodyTarget(shot, target)) return;
      shot.firstUsed = true;
      shot.projectile.getPersistentData().m_128379_(BODY_FIRST_USED, true);
      shot.firstTarget = target;
      shot.firstTick = ((ServerLevel) shot.projectile.m_9236_()).m_7654_().m_129921_();
      shot.perfectBlocked = !JjcAccess.canGrabThroughGuard(target);
      shot.confirmed = friendlyContact && !shot.perfectBlocked;
   }

   /**
    * Called for every living entity's tick at LOWEST priority; bodyShot filters out everything but
    * live single Body Repel projectiles. It is skipped once the first contact is used, the shot is
    * stopped, or move is 1.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void checkFriendlyBodyRepelContact(LivingEvent.LivingTickEvent event) {
      LivingEntity projectile = event.getEntity();
      BodyShot shot = bodyShot(projectile);
      if (shot == null || shot.firstUsed || projectile.getPersistentData().m_128471_("Stop")
              || projectile.getPersistentData().m_128459_("move") == 1.0D) return;
      ServerLevel level = (ServerLevel) projectile.m_9236_();
      Vec3 look = projectile.m_20154_();
      // The probe sits half a width ahead along the look vector, at 0.9 of the height. Example:
      // width 0.6 puts the center 0.3 ahead with a radius of (1 + 0.6) / 2 = 0.8.
      double halfWidth = projectile.m_20205_() * 0.5D;
      Vec3 center = new Vec3(
              projectile.m_20185_() + look.f_82479_ * halfWidth,
              projectile.m_20186_() + projectile.m_20206_() * 0.9D + look.f_82480_ * halfWidth,
              projectile.m_20189_() + look.f_82481_ * halfWidth
      );
      double radius = (1.0D + projectile.m_20205_()) * 0.5D;
      AABB hitbox = new AABB(center, center).m_82400_(radius);
      LivingEntity first = null;
      double firstDistance = Double.MAX_VALUE;
      // Keeps the valid candidate with the smallest m_20280_ distance. Only that nearest one is
      // considered below.
      for (LivingEntity candidate : level.m_6443_(LivingEntity.class, hitbox,
              target -> validBodyTarget(shot, target))) {
         double distance = projectile.m_20280_(candidate);
         if (distance < firstDistance) {
            firstDistance = distance;
            first = candidate;
         }
      }
      // A friendly nearest candidate that passes m_142582_ is recorded here. A hostile nearest
      // candidate does nothing, leaving its first contact to rememberFirstBodyRepelHit.
      if (first != null && sameBodyTeam(shot, first) && projectile.m_142582_(first)) {
         consumeFirstBodyContact(shot, first, true);
      }
   }

   /**
    * Checks m_7640_ first and m_7639_ second, and returns whichever is a live single Body Repel
    * projectile, or null.
    */
   private static Entity bodyDamageSource(DamageSource source) {
      if (isSingleBodyRepel(source.m_7640_())) return source.m_7640_();
      return isSingleBodyRepel(source.m_7639_()) ? source.m_7639_() : null;
   }

   /**
    * HIGHEST priority, so the contact is recorded before later handlers can cancel the attack.
    * Attacks of zero amount are ignored.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void rememberFirstBodyRepelHit(LivingAttackEvent event) {
      Entity projectile = bodyDamageSource(event.getSource());
      BodyShot shot = projectile == null ? null : bodyShot(projectile);
      if (shot != null && event.getAmount() > 0.0F) consumeFirstBodyContact(shot, event.getEntity(), false);
   }

   /**
    * LOWEST priority, and it reads BODY_SHOTS without creating anything. It confirms only damage
    * above zero to the recorded target, landing on the same server tick as the contact. Example:
    * contact and damage both on tick 1200 confirm the grab; if the damage is cancelled before this
    * runs, the target is never grabbed.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void confirmBodyRepelHit(LivingDamageEvent event) {
      Entity projectile = bodyDamageSource(event.getSource());
      BodyShot shot = projectile == null ? null : BODY_SHOTS.get(projectile.m_20148_());
      if (shot == null || shot.perfectBlocked || shot.firstTarget != event.getEntity()
              || event.getAmount() <= 0.0F) return;
      int tick = ((ServerLevel) projectile.m_9236_()).m_7654_().m_129921_();
      if (tick == shot.firstTick) shot.confirmed = true;
   }

   /**
    * HIGHEST priority. This stops once move is 1 or cnt1 reaches 40.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void breakSingleBodyRepelWalls(LivingEvent.LivingTickEvent event) {
      Entity projectile = event.getEntity();
      if (!isSingleBodyRepel(projectile) || projectile.getPersistentData().m_128459_("move") == 1.0D
              || projectile.getPersistentData().m_128459_("cnt1") >= 40.0D) return;
      BodyShot shot = bodyShot(projectile);
      if (shot == null) return;
      Vec3 velocity = projectile.m_20184_();
      // A near-zero motion vector (squared length under 1e-8) falls back to the stored x/y/z_power
      // values, so a fresh shot still has a direction to clear.
      if (velocity.m_82556_() < 1.0E-8D) {
         CompoundTag data = projectile.getPersistentData();
         velocity = new Vec3(data.m_128459_("x_power"), data.m_128459_("y_power"),
                 data.m_128459_("z_power"));
      }
      // Carried bodies are included so walls are cleared for the owner and the target riding
      // along, not only for the projectile's own box.
      List<AABB> bodies = new ArrayList<>();
      bodies.add(projectile.m_20191_());
      LivingEntity self = CullingGrabProcedure.getCarriedTarget(projectile, BODY_SELF_SLOT);
      LivingEntity target = CullingGrabProcedure.getCarriedTarget(projectile, BODY_TARGET_SLOT);
      if (self != null) bodies.add(self.m_20191_());
      if (target != null) bodies.add(target.m_20191_());
      boolean blocked = ThinWallBreaking.clear(shot.owner, projectile, bodies, velocity,
              projectile.getPersistentData().m_128459_("cnt6"));
      // After a blocked result, each body box is moved along the velocity. Any collision or
      // barrier block on that path sets Stop, which the contact handler and other code read.
      if (!blocked) return;
      ServerLevel level = (ServerLevel) projectile.m_9236_();
      for (AABB body : bodies) {
         AABB path = body.m_82369_(velocity).m_82406_(1.0E-5D);
         if (level.m_186434_(projectile, path).iterator().hasNext()
                 || level.m_45556_(path).anyMatch(state -> state.m_204336_(ThinWallBreaking.BARRIER_TAG))) {
            projectile.getPersistentData().m_128379_("Stop", true);
            return;
         }
      }
   }

   /**
    * END phase. Queued entities are resolved into BodyShots first, and any that fail are dropped
    * when the queue is cleared. Both loops use copies because bodyShot adds to BODY_SHOTS and the
    * ownership check removes from it.
    */
   @SubscribeEvent(priority = EventPriority.NORMAL)
   public static void maintainSingleBodyRepelRiders(TickEvent.ServerTickEvent event) {
      if (event.phase != TickEvent.Phase.END) return;
      for (Entity pending : new ArrayList<>(PENDING_BODY_ENTITIES.values())) bodyShot(pending);
      PENDING_BODY_ENTITIES.clear();
      for (BodyShot shot : new ArrayList<>(BODY_SHOTS.values())) {
         Entity projectile = shot.projectile;
         // The owner must be alive, not removed, in the projectile's level, and still be the owner
         // stored on the projectile. Otherwise all carries are released and the shot is dropped.
         boolean owns = isSingleBodyRepel(projectile) && shot.owner.m_6084_()
                 && !shot.owner.m_213877_() && shot.owner.m_9236_() == projectile.m_9236_()
                 && shot.owner.m_20149_().equals(
                 projectile.getPersistentData().m_128461_("OWNER_UUID"));
         if (!owns) {
            CullingGrabProcedure.releaseCarries(projectile);
            BODY_SHOTS.remove(projectile.m_20148_());
            continue;
         }
         // The self carry is tried up to 3 times, or until it attaches or the projectile's
         // f_19797_ passes 3, at a -0.35 offset.
         if (shot.selfRequested && !shot.selfAttempted) {
            boolean attached = CullingGrabProcedure.beginCarryWithClearance(
                    projectile, shot.owner, BODY_SELF_SLOT, -0.35D);
            shot.selfAttempts++;
            shot.selfAttempted = attached || shot.selfAttempts >= 3 || projectile.f_19797_ > 3;
         }
         // The first-target grab is attempted once only. It needs a confirmed, unblocked,
         // uncancelled contact with a target that is still valid, and uses a 0.65 offset.
         if (shot.firstTarget != null && !shot.firstAttempted) {
            shot.firstAttempted = true;
            if (shot.confirmed && !shot.perfectBlocked && !shot.pendingCanceled
                    && validBodyTarget(shot, shot.firstTarget)) CullingGrabProcedure.beginCarry(
                    projectile, shot.firstTarget, BODY_TARGET_SLOT, 0.65D);
         }
         CullingGrabProcedure.refreshCarry(projectile, BODY_SELF_SLOT);
         CullingGrabProcedure.refreshCarry(projectile, BODY_TARGET_SLOT);
      }
   }

   /**
    * Any teleporting entity is released from carries. A teleporting first target cancels its
    * pending grab, and a teleporting owner ends the self-carry attempts.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onBodyRepelTeleport(EntityTeleportEvent event) {
      Entity entity = event.getEntity();
      CullingGrabProcedure.releaseFor(entity);
      for (BodyShot shot : BODY_SHOTS.values()) {
         if (shot.firstTarget == entity) shot.pendingCanceled = true;
         if (shot.owner == entity) shot.selfAttempted = true;
      }
   }

   /**
    * An owner or projectile leaving ends the whole shot, with its carries released. A departing
    * first target only marks the grab as attempted, so the shot keeps flying.
    */
   private static void cleanupBodyRepelParticipant(Entity entity) {
      BODY_RELEASE_INPUTS.remove(entity.m_20148_());
      CullingGrabProcedure.releaseFor(entity);
      for (BodyShot shot : new ArrayList<>(BODY_SHOTS.values())) {
         if (shot.owner == entity || shot.projectile == entity) {
            CullingGrabProcedure.releaseCarries(shot.projectile);
            BODY_SHOTS.remove(shot.projectile.m_20148_());
         } else if (shot.firstTarget == entity) {
            shot.firstAttempted = true;
         }
      }
      PENDING_BODY_ENTITIES.remove(entity.m_20148_());
   }

   @SubscribeEvent
   public static void onBodyRepelParticipantDeath(LivingDeathEvent event) {
      cleanupBodyRepelParticipant(event.getEntity());
   }

   /**
    * The form gate is restored before cleanup, so the override goes back while the player object
    * is still at hand.
    */
   @SubscribeEvent
   public static void onBodyRepelParticipantLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) maintainFormGate(player, true);
      cleanupBodyRepelParticipant(event.getEntity());
   }

   @SubscribeEvent
   public static void onBodyRepelParticipantClone(PlayerEvent.Clone event) {
      // Both the old and the new player objects are cleaned, because either one may be referenced
      // by shots or carries.
      if (event.getOriginal() instanceof ServerPlayer player) maintainFormGate(player, true);
      cleanupBodyRepelParticipant(event.getOriginal());
      cleanupBodyRepelParticipant(event.getEntity());
   }

   @SubscribeEvent
   public static void onBodyRepelParticipantDimensionChange(
           PlayerEvent.PlayerChangedDimensionEvent event) {
      cleanupBodyRepelParticipant(event.getEntity());
   }

   /**
    * Clears the static maps so entity references do not survive into another server run in the
    * same JVM.
    */
   @SubscribeEvent
   public static void onBodyRepelServerStopped(ServerStoppedEvent event) {
      BODY_SHOTS.clear();
      PENDING_BODY_ENTITIES.clear();
      BODY_RELEASE_INPUTS.clear();
   }

   /**
    * Per-projectile state shared by the tick, attack, damage and server-tick handlers. The
    * first-target fields are written once by consumeFirstBodyContact.
    */
   private static final class BodyShot {
      private final Entity projectile;
      private final ServerPlayer owner;
      /**
       * selfRequested is decided once from the release sample; selfAttempted and selfAttempts
       * limit the carry tries for the owner.
       */
      private boolean selfRequested;
      private boolean selfAttempted;
      private int selfAttempts;
      private boolean firstUsed;
      private boolean firstAttempted;
      /**
       * perfectBlocked and pendingCanceled both veto the first-target grab; confirmed is required
       * for it.
       */
      private boolean perfectBlocked;
      private boolean pendingCanceled;
      private boolean confirmed;
      /**
       * The server tick of the first contact, compared in confirmBodyRepelHit.
       */
      private int firstTick;
      private LivingEntity firstTarget;

      private BodyShot(Entity projectile, ServerPlayer owner) {
         this.projectile = projectile;
         this.owner = owner;
      }
   }

   /**
    * released freezes sneaking once the skill input is let go.
    */
   private static final class BodyReleaseInput {
      private boolean released;
      private boolean sneaking;
   }

   /**
    * Finds walls at most two blocks thick, with open space on both sides, along the projectile's
    * main movement directions. Such columns are broken when the rules and the block hardness
    * allow; anything else is reported as blocked.
    */
   private static final class ThinWallBreaking {
      private static final TagKey<Block> BARRIER_TAG = BlockTags.create(
              new ResourceLocation("jujutsucraft", "barrier"));
      /**
       * A column of 1 or 2 solid blocks is breakable; a third solid block makes the wall count as
       * too thick.
       */
      private static final int MAX_DEPTH = 2;
      private static final double SIDE_CLEARANCE = 0.35D;

      /**
       * Returns true when something stopped the path: an unloaded or thick wall, a refused
       * permission, or a failed break. Invalid input returns false. A direction is used when its
       * velocity component points the same way and is at least 35% of the largest one. Example:
       * (1.0, 0.2, -0.5) uses +X and -Z but not +Y, since 0.2 is under 0.35.
       */
      private static boolean clear(ServerPlayer owner, Entity carrier, List<AABB> bodies, Vec3 velocity, double charge) {
         if (!(carrier.m_9236_() instanceof ServerLevel level) || owner.m_9236_() != level || !owner.m_6084_()
                 || !Double.isFinite(velocity.m_82556_()) || velocity.m_82556_() < 1.0E-8D) return false;
         List<List<BlockPos>> columns = new ArrayList<>();
         boolean blocked = false;
         double strongest = Math.max(Math.abs(velocity.f_82479_),
                 Math.max(Math.abs(velocity.f_82480_), Math.abs(velocity.f_82481_)));
         for (Direction direction : Direction.values()) {
            double component = switch (direction.m_122434_()) {
               case X -> velocity.f_82479_;
               case Y -> velocity.f_82480_;
               case Z -> velocity.f_82481_;
            };
            int sign = direction.m_122421_() == Direction.AxisDirection.POSITIVE ? 1 : -1;
            if (component * sign <= 0.0D || Math.abs(component) < strongest * 0.35D) continue;
            for (AABB body : bodies) blocked |= collect(level, body, direction, velocity, columns);
         }
         // Without m_36326_, the f_46132_ game rule, or mob-griefing approval for the owner and a
         // separate carrier, nothing breaks, and any collected column counts as blocked.
         if (!owner.m_36326_() || !level.m_46469_().m_46207_(GameRules.f_46132_)
                 || !ForgeEventFactory.getMobGriefingEvent(level, owner)
                 || (carrier != owner && !ForgeEventFactory.getMobGriefingEvent(level, carrier))) {
            return blocked || !columns.isEmpty();
         }
         MobEffectInstance strength = owner.m_21124_(MobEffects.f_19600_);
         // Power is (4 + amplifier / 16) × (1 + charge × 0.2), with the amplifier clamped to 0..50
         // and the charge to 0..5. Example: no effect and charge 2 gives 4 × 1.4 = 5.6; amplifier
         // 16 and charge 5 gives 5 × 2 = 10.
         int amplifier = strength == null ? 0 : Mth.m_14045_(strength.m_19564_(), 0, 50);
         double power = (4.0D + amplifier / 16.0D) * (1.0D + Mth.m_14008_(charge, 0.0D, 5.0D) * 0.2D);
         Map<BlockPos, BlockState> approved = new LinkedHashMap<>();
         Map<BlockPos, Boolean> permission = new HashMap<>();
         // Each column is all or nothing. Every block must pass canBreak, then the destroy and
         // break events, cached per position so each fires once across columns, then a recheck
         // that the events did not change any snapshotted state.
         for (List<BlockPos> column : columns) {
            Map<BlockPos, BlockState> snapshot = new LinkedHashMap<>();
            boolean allowed = true;
            for (BlockPos pos : column) {
               BlockState state = level.m_8055_(pos);
               if (!canBreak(owner, carrier, level, pos, state, power)) {
                  allowed = false;
                  break;
               }
               snapshot.put(pos, state);
            }
            if (allowed) for (var entry : snapshot.entrySet()) {
               boolean decision = permission.computeIfAbsent(entry.getKey(), pos ->
                       ForgeEventFactory.onEntityDestroyBlock(owner, pos, entry.getValue())
                               && (carrier == owner || !(carrier instanceof LivingEntity living)
                               || ForgeEventFactory.onEntityDestroyBlock(living, pos, entry.getValue()))
                               && !MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(
                               level, pos, entry.getValue(), owner)));
               if (!decision) { allowed = false; break; }
            }
            if (allowed) for (var entry : snapshot.entrySet()) {
               if (!level.m_8055_(entry.getKey()).equals(entry.getValue())) {
                  allowed = false;
                  break;
               }
            }
            if (allowed) approved.putAll(snapshot);
            else blocked = true;
         }
         boolean destroyed = false;
         Vec3 direction = velocity.m_82541_();
         // Approved blocks are checked again just before they become air with flag 3. A failed
         // block marks the path blocked but does not stop the others.
         for (var entry : approved.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockState state = entry.getValue();
            if (!level.m_8055_(pos).equals(state) || !canBreak(owner, carrier, level, pos, state, power)
                    || !level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3)) {
               blocked = true;
               continue;
            }
            destroyed = true;
            double x = pos.m_123341_() + 0.5D;
            double y = pos.m_123342_() + 0.5D;
            double z = pos.m_123343_() + 0.5D;
            // Blocks tagged f_13049_ use the glass particle and the rest use smoke. Level event
            // 2001 with the block state id plays the break effect.
            String dust = state.m_204336_(BlockTags.f_13049_) ? "jujutsucraft:particle_broken_glass_small"
                    : "jujutsucraft:particle_big_smoke";
            JjcAccess.particles(level, 1.0D, 1.0D, 10.0D, 0.1D + level.f_46441_.m_188500_() * 0.9D,
                    x, x + direction.f_82479_, y, y + direction.f_82480_, z, z + direction.f_82481_, dust);
            level.m_46796_(2001, pos, Block.m_49956_(state));
         }
         // The crash sound plays once per call, at the carrier's position, only when at least one
         // block broke.
         if (destroyed) {
            SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(
                    new ResourceLocation("jujutsucraft", "stone_crash"));
            if (sound != null) level.m_5594_(null, carrier.m_20183_(), sound, SoundSource.PLAYERS,
                    0.7F, 0.9F + level.f_46441_.m_188501_() * 0.2F);
         }
         return blocked;
      }

      /**
       * Scans lanes across the swept box, widened by 0.35 on the sides, raised 0.02 at the bottom
       * and 0.25 at the top, one block at a time from the leading face. Reach is min(16,
       * ceil(speed + 0.8)); a speed of 1.5 gives steps 0 to 3. In each lane, the first solid block
       * needs an open block behind it and open space within two solids ahead, or the lane counts
       * as blocked. Each lane stops at its first wall.
       */
      private static boolean collect(ServerLevel level, AABB body, Direction direction, Vec3 velocity, List<List<BlockPos>> columns) {
         Direction.Axis axis = direction.m_122434_();
         int sign = direction.m_122421_() == Direction.AxisDirection.POSITIVE ? 1 : -1;
         AABB swept = body.m_82369_(velocity);
         swept = new AABB(swept.f_82288_ - SIDE_CLEARANCE, swept.f_82289_ + 0.02D, swept.f_82290_ - SIDE_CLEARANCE,
                 swept.f_82291_ + SIDE_CLEARANCE, swept.f_82292_ + 0.25D, swept.f_82293_ + SIDE_CLEARANCE);
         double leading = switch (axis) {
            case X -> sign > 0 ? body.f_82291_ : body.f_82288_;
            case Y -> sign > 0 ? body.f_82292_ : body.f_82289_;
            case Z -> sign > 0 ? body.f_82293_ : body.f_82290_;
         };
         double speed = Math.abs(switch (axis) { case X -> velocity.f_82479_; case Y -> velocity.f_82480_; case Z -> velocity.f_82481_; });
         // The 0.02 back-off starts the scan at the block the leading face currently touches.
         int start = Mth.m_14107_(leading - sign * 0.02D);
         int reach = Math.min(16, Mth.m_14165_(speed + 0.8D));
         double minU, maxU, minV, maxV;
         switch (axis) {
            case X -> { minU = swept.f_82289_; maxU = swept.f_82292_; minV = swept.f_82290_; maxV = swept.f_82293_; }
            case Y -> { minU = swept.f_82288_; maxU = swept.f_82291_; minV = swept.f_82290_; maxV = swept.f_82293_; }
            case Z -> { minU = swept.f_82288_; maxU = swept.f_82291_; minV = swept.f_82289_; maxV = swept.f_82292_; }
            default -> throw new IllegalStateException("Unknown axis");
         }
         boolean blocked = false;
         for (int u = Mth.m_14107_(minU); u <= Mth.m_14107_(maxU - 0.01D); u++) {
            for (int v = Mth.m_14107_(minV); v <= Mth.m_14107_(maxV - 0.01D); v++) {
               for (int step = 0; step <= reach; step++) {
                  BlockPos first = position(axis, start + step * sign, u, v);
                  if (!level.m_46805_(first) || !level.m_46739_(first)) {
                     blocked = true;
                     break;
                  }
                  if (open(level, first)) continue;
                  BlockPos behind = first.m_121945_(direction.m_122424_());
                  if (!level.m_46805_(behind) || !open(level, behind)) {
                     blocked = true;
                     break;
                  }
                  List<BlockPos> column = new ArrayList<>(MAX_DEPTH);
                  boolean exit = false;
                  // Solids at depths 0 and 1 with depth 2 open give a two-block column. A solid at
                  // depth 2 ends the loop without an exit, so the lane is blocked.
                  for (int depth = 0; depth <= MAX_DEPTH; depth++) {
                     BlockPos pos = first.m_5484_(direction, depth);
                     if (!level.m_46805_(pos) || !level.m_46739_(pos)) break;
                     if (open(level, pos)) {
                        exit = true;
                        break;
                     }
                     if (depth == MAX_DEPTH) break;
                     column.add(pos.m_7949_());
                  }
                  if (exit && !column.isEmpty()) columns.add(column);
                  else blocked = true;
                  break;
               }
            }
         }
         return blocked;
      }

      /**
       * Maps the scan depth and the two cross coordinates back to world coordinates for the axis.
       */
      private static BlockPos position(Direction.Axis axis, int depth, int u, int v) {
         return switch (axis) {
            case X -> new BlockPos(depth, u, v);
            case Y -> new BlockPos(u, depth, v);
            case Z -> new BlockPos(u, v, depth);
         };
      }

      /**
       * Passable means no barrier tag, with both the fluid-state check and the collision-shape
       * check of the block passing.
       */
      private static boolean open(ServerLevel level, BlockPos pos) {
         BlockState state = level.m_8055_(pos);
         return !state.m_204336_(BARRIER_TAG) && state.m_60819_().m_76178_()
                 && state.m_60812_(level, pos).m_83281_();
      }

      /**
       * Rejects blocks outside loaded or valid space, outside the border, not editable by the
       * owner, empty, barrier-tagged, fluid-holding, or refused by canEntityDestroy for the owner
       * or the carrier. Blocks tagged f_13106_ or f_13090_ count at half hardness. Example:
       * hardness 3.0 breaks at power 5.6, while a non-finite or negative hardness never breaks.
       */
      private static boolean canBreak(ServerPlayer owner, Entity carrier, ServerLevel level,
                                      BlockPos pos, BlockState state, double power) {
         if (!level.m_46805_(pos) || !level.m_46739_(pos) || !level.m_6857_().m_61937_(pos)
                 || !level.m_7966_(owner, pos) || state.m_60795_() || state.m_204336_(BARRIER_TAG)
                 || !state.m_60819_().m_76178_() || !state.canEntityDestroy(level, pos, owner)
                 || (carrier != owner && !state.canEntityDestroy(level, pos, carrier))) return false;
         double hardness = state.m_60800_(level, pos);
         if (!Double.isFinite(hardness) || hardness < 0.0D) return false;
         if (state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13090_)) hardness *= 0.5D;
         return hardness < power;
      }
   }

   /**
    * Calls jujutsucraft procedure classes by reflection. Resolved methods are cached in a
    * concurrent map keyed by class, name and signature, and each failing procedure name is
    * reported only once.
    */
   private static final class JjcAccess {
      private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
      private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
      private static final Class<?>[] ENTITY_SIGNATURE = {Entity.class};
      private static final Class<?>[] PARTICLE_SIGNATURE = {
              LevelAccessor.class, double.class, double.class, double.class, double.class,
              double.class, double.class, double.class, double.class, double.class, double.class, String.class
      };

      /**
       * True only when the guard procedure returns exactly FALSE. TRUE, other values, and null
       * from a failed call all give false.
       */
      private static boolean canGrabThroughGuard(Entity entity) {
         return Boolean.FALSE.equals(procedure("LogicJustGuardProcedure", ENTITY_SIGNATURE, entity));
      }

      private static void particles(LevelAccessor world, double range, double amount, double angle, double speed,
                                    double x1, double x2, double y1, double y2, double z1, double z2, String particle) {
         procedure("ParticleGeneratorProcedure", PARTICLE_SIGNATURE,
                 world, range, amount, angle, speed, x1, x2, y1, y2, z1, z2, particle);
      }

      /**
       * Invocation errors thrown inside the procedure are also caught as
       * ReflectiveOperationException, and the call then returns null.
       */
      private static Object procedure(String name, Class<?>[] signature, Object... arguments) {
         try {
            return method("net.mcreator.jujutsucraft.procedures." + name, "execute", signature)
                    .invoke(null, arguments);
         } catch (ReflectiveOperationException | LinkageError exception) {
            warn(name, exception);
            return null;
         }
      }

      /**
       * Two threads may both resolve the same method, which only repeats the lookup. The cache key
       * format is "owner#name[types]".
       */
      private static Method method(String owner, String name, Class<?>[] signature)
              throws ReflectiveOperationException {
         String key = owner + '#' + name + Arrays.toString(signature);
         Method cached = METHODS.get(key);
         if (cached != null) return cached;
         Method resolved = Class.forName(owner).getMethod(name, signature);
         METHODS.put(key, resolved);
         return resolved;
      }

      private static void warn(String operation, Throwable exception) {
         if (!WARNED.add(operation)) return;
         System.err.println("[Culling] JJC runtime access failed: " + operation);
         exception.printStackTrace();
      }
   }
}
