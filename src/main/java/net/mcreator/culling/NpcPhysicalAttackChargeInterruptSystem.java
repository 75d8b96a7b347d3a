/*
 * Interrupts a charging attack on entities from the jujutsucraft namespace when they take a
 * qualifying hit, acting only when the level flag f_46443_ is false. Three damage-pipeline
 * handlers call tryInterruptNpcCharge, which checks the entity type, the charge state kept in
 * persistent data and the damage source before it cancels. Cancelling zeroes the charge keys,
 * removes the attacking effect and stores a snapshot of the cursed technique effect in a
 * UUID-keyed map shared with the tick handler. maintainNpcLockout keeps that effect stripped until
 * the stored restore tick, then re-applies the snapshot and drops the entry.
 */
package net.mcreator.culling;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Cancels a charging JJC NPC's physical attack when it takes a qualifying hit,
 * and keeps its cursed technique effect removed for a few ticks afterwards.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NpcPhysicalAttackChargeInterruptSystem {

    /**
     * Persistent-data keys read by isNpcPhysicalAttackCharging and reset by
     * cancelNpcPhysicalAttack, together with the literal "cnt3".
     */
    private static final String CHARGE_TAG = "cnt6";
    private static final String ATTACK_STAGE_TAG = "cnt1";
    private static final String SPEED_ATTACK_STAGE_TAG = "cnt2";
    private static final String ATTACKING_TAG = "attack";
    private static final String ATTACK_INPUT_TAG = "PRESS_Z";
    /** Ticks the cursed technique effect stays removed after an interrupt. */
    private static final int HARD_CANCEL_TICKS = 4;
    private static final ResourceLocation ATTACKING_EFFECT_ID =
            new ResourceLocation("jujutsucraft", "attacking");
    private static final ResourceLocation CURSED_TECHNIQUE_EFFECT_ID =
            new ResourceLocation("jujutsucraft", "cursed_technique");
    private static final ResourceKey<DamageType> JJC_CURSE_DAMAGE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_curse"));
    private static final ResourceKey<DamageType> JJC_COMBAT_DAMAGE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_combat"));
    /**
     * Filled by suspendCursedTechniqueEffect and read and cleared by maintainNpcLockout; an entry
     * means the NPC is currently locked out.
     */
    private static final Map<UUID, SuspendedTechniqueEffect> SUSPENDED_TECHNIQUE_EFFECTS =
            new ConcurrentHashMap<>();

    /**
     * One hit can pass through the attack, hurt and damage events, so all three handlers run the
     * check; repeat calls for an NPC already locked out only extend its lockout.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onNpcAttacked(LivingAttackEvent event) {
        if (event.isCanceled()) return;
        tryInterruptNpcCharge(event.getEntity(), event.getSource(), event.getAmount());
    }

    /**
     * Runs last among hurt listeners, so a hit that an earlier listener cancelled is ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onNpcHurt(LivingHurtEvent event) {
        if (event.isCanceled()) return;
        tryInterruptNpcCharge(event.getEntity(), event.getSource(), event.getAmount());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onNpcDamaged(LivingDamageEvent event) {
        tryInterruptNpcCharge(event.getEntity(), event.getSource(), event.getAmount());
    }

    /**
     * Nothing changes unless all four checks pass; the first failing check returns at once.
     */
    private static void tryInterruptNpcCharge(LivingEntity target, DamageSource source, float amount) {
        if (target.m_9236_().f_46443_) return;
        if (!isJujutsuCraftNpc(target)) return;
        if (!isNpcPhysicalAttackCharging(target)) return;
        if (!isQualifyingPhysicalHit(source, amount)) return;
        cancelNpcPhysicalAttack(target);
    }

    private static boolean isJujutsuCraftNpc(LivingEntity entity) {
        // Players are excluded explicitly; any other entity whose type is registered under the
        // jujutsucraft namespace qualifies.
        if (entity instanceof Player) return false;
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return entityId != null && "jujutsucraft".equals(entityId.m_135827_());
    }

    private static boolean isNpcPhysicalAttackCharging(LivingEntity npc) {
        CompoundTag data = npc.getPersistentData();
        // The charge value must be positive, and then either flag being set, or a "skill" value
        // within 0.001 of zero, counts as charging.
        if (data.m_128459_(CHARGE_TAG) <= 0.0) return false;
        return data.m_128471_(ATTACKING_TAG)
                || data.m_128471_(ATTACK_INPUT_TAG)
                || Math.abs(data.m_128459_("skill")) < 0.001;
    }

    private static boolean isQualifyingPhysicalHit(DamageSource source, float amount) {
        // Rejects a missing source, zero or negative damage, or no attacker entity, then the
        // combat type and three vanilla types; the custom types are matched by key or by the
        // string from m_19385_.
        if (source == null || amount <= 0.0f || source.m_7639_() == null) return false;
        if (source.m_276093_(JJC_COMBAT_DAMAGE) || "damage_combat".equals(source.m_19385_())) return false;
        if (source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(DamageTypes.f_268566_)
                || source.m_276093_(DamageTypes.f_268511_)) return false;

        boolean curseDamage = source.m_276093_(JJC_CURSE_DAMAGE)
                || "damage_curse".equals(source.m_19385_());
        // Only curse damage passes, and only when the attacker is a player or an entity in the
        // jujutsucraft namespace.
        if (!curseDamage) return false;
        Entity attacker = source.m_7639_();
        if (attacker instanceof Player) return true;
        ResourceLocation attackerId = ForgeRegistries.ENTITY_TYPES.getKey(attacker.m_6095_());
        return attackerId != null && "jujutsucraft".equals(attackerId.m_135827_());
    }

    private static void cancelNpcPhysicalAttack(LivingEntity npc) {
        // The technique effect is suspended before the charge data is cleared.
        suspendCursedTechniqueEffect(npc);

        MobEffect attackingEffect = ForgeRegistries.MOB_EFFECTS.getValue(ATTACKING_EFFECT_ID);
        if (attackingEffect != null && npc.m_21023_(attackingEffect)) npc.m_21195_(attackingEffect);

        CompoundTag data = npc.getPersistentData();
        data.m_128347_(CHARGE_TAG, 0.0);
        data.m_128347_(ATTACK_STAGE_TAG, 0.0);
        data.m_128347_(SPEED_ATTACK_STAGE_TAG, 0.0);
        data.m_128347_("cnt3", 0.0);
        data.m_128379_(ATTACKING_TAG, false);
        data.m_128379_(ATTACK_INPUT_TAG, false);
    }

    private static void suspendCursedTechniqueEffect(LivingEntity npc) {
        MobEffect cursedTechnique = ForgeRegistries.MOB_EFFECTS.getValue(CURSED_TECHNIQUE_EFFECT_ID);
        if (cursedTechnique == null) return;

        UUID npcId = npc.m_20148_();
        // restoreTick is the value of m_46467_ plus HARD_CANCEL_TICKS, e.g. 1000 + 4 = 1004.
        long restoreTick = npc.m_9236_().m_46467_() + HARD_CANCEL_TICKS;
        SuspendedTechniqueEffect suspended = SUSPENDED_TECHNIQUE_EFFECTS.get(npcId);
        // Only the first interrupt captures a snapshot, made with the MobEffectInstance copy
        // constructor; later interrupts keep that snapshot and only move the restore tick later,
        // never earlier.
        if (suspended == null) {
            MobEffectInstance current = npc.m_21124_(cursedTechnique);
            suspended = new SuspendedTechniqueEffect(
                    current == null ? null : new MobEffectInstance(current), restoreTick);
            SUSPENDED_TECHNIQUE_EFFECTS.put(npcId, suspended);
        } else {
            suspended.restoreTick = Math.max(suspended.restoreTick, restoreTick);
        }
        npc.m_21195_(cursedTechnique);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void maintainNpcLockout(LivingEvent.LivingTickEvent event) {
        LivingEntity npc = event.getEntity();
        // The entity is looked up first, so ticks for NPCs without a lockout end after one map
        // read.
        SuspendedTechniqueEffect suspended = SUSPENDED_TECHNIQUE_EFFECTS.get(npc.m_20148_());
        if (npc.m_9236_().f_46443_ || suspended == null) return;
        // When m_6084_ is false or m_213877_ is true, the entry is discarded and nothing is
        // restored.
        if (!npc.m_6084_() || npc.m_213877_()) {
            SUSPENDED_TECHNIQUE_EFFECTS.remove(npc.m_20148_());
            return;
        }

        MobEffect cursedTechnique = ForgeRegistries.MOB_EFFECTS.getValue(CURSED_TECHNIQUE_EFFECT_ID);
        // Before the restore tick the effect is removed again on every tick, so it stays absent
        // even if something re-applies it during the lockout.
        if (npc.m_9236_().m_46467_() < suspended.restoreTick) {
            if (cursedTechnique != null && npc.m_21023_(cursedTechnique)) npc.m_21195_(cursedTechnique);
            return;
        }

        // At or after the restore tick the entry is removed and the snapshot re-applied through
        // m_7292_; an NPC that had no effect when interrupted gets none back.
        SUSPENDED_TECHNIQUE_EFFECTS.remove(npc.m_20148_());
        if (suspended.effect != null) npc.m_7292_(suspended.effect);
    }

    /**
     * effect is null when the NPC had no cursed technique effect at the time of the interrupt;
     * restoreTick is mutable so overlapping interrupts can extend the lockout.
     */
    private static final class SuspendedTechniqueEffect {
        private final MobEffectInstance effect;
        private long restoreTick;

        private SuspendedTechniqueEffect(MobEffectInstance effect, long restoreTick) {
            this.effect = effect;
            this.restoreTick = restoreTick;
        }
    }
}
