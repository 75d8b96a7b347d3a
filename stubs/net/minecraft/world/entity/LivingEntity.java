// Stand-in for the game/Forge class net.minecraft.world.entity.LivingEntity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    protected boolean f_20890_; // dead
    public int f_20919_; // deathTime
    public int f_20916_; // hurtTime
    public float f_20883_, f_20884_, f_20885_, f_20886_; // yBodyRot, yBodyRotO, yHeadRot, yHeadRotO
    private float lastHurt;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    private LivingEntity lastHurtByMob;
    protected ItemStack f_20935_ = ItemStack.f_41583_; // useItem
    private boolean fallFlying;
    private int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(type);
        this.health = m_21233_();
    }

    // attributes
    public AttributeMap m_21204_() { return attributes; } // getAttributes
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); } // getAttribute
    public AttributeInstance getAttribute(Attribute attribute) { return m_21051_(attribute); }
    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); } // getAttributeValue
    public double m_21172_(Attribute attribute) { return attributes.m_22185_(attribute); } // getAttributeBaseValue
    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.f_22284_)); } // getArmorValue

    // health
    public float m_21223_() { return health; } // getHealth
    public float getHealth() { return m_21223_(); }
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, m_21233_())); } // setHealth
    public void setHealth(float health) { m_21153_(health); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); } // getMaxHealth
    public float getMaxHealth() { return m_21233_(); }
    /**
     * No LivingHealEvent is posted here, unlike Forge, where listeners can change or cancel the
     * healing.
     */
    public void m_5634_(float amount) { if (health > 0.0F) m_21153_(health + amount); } // heal
    public boolean m_21224_() { return health <= 0.0F; } // isDeadOrDying
    public float m_6103_() { return absorption; } // getAbsorptionAmount
    public void m_7911_(float amount) { absorption = Math.max(0.0F, amount); } // setAbsorptionAmount
    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; } // isAlive

    // effects
    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); } // hasEffect
    public boolean hasEffect(MobEffect effect) { return m_21023_(effect); }
    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); } // getEffect
    public MobEffectInstance getEffect(MobEffect effect) { return m_21124_(effect); }
    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); } // getActiveEffects
    public Map<MobEffect, MobEffectInstance> m_21221_() { return activeEffects; } // getActiveEffectsMap
    public boolean m_7301_(MobEffectInstance instance) { // canBeAffected
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        // Any result but DENY allows the effect here; in the game a default result still refuses
        // regeneration and poison for undead mobs.
        return event.getResult() != Event.Result.DENY;
    }
    public boolean m_7292_(MobEffectInstance instance) { return m_147207_(instance, null); } // addEffect
    public boolean addEffect(MobEffectInstance instance) { return m_7292_(instance); }
    public boolean m_147207_(MobEffectInstance instance, Entity source) { // addEffect
        if (!m_7301_(instance)) return false;
        MobEffectInstance old = activeEffects.get(instance.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(instance.m_19544_(), instance);
            m_7285_(instance, source);
            return true;
        }
        if (old.m_19558_(instance)) {
            m_141973_(old, true, source);
            return true;
        }
        return false;
    }
    public void m_147215_(MobEffectInstance instance, Entity source) { // forceAddEffect
        // Skips m_7301_ here, whereas the game's forced add still does nothing when the entity
        // cannot be affected.
        MobEffectInstance old = activeEffects.put(instance.m_19544_(), instance);
        if (old == null) m_7285_(instance, source);
        else m_141973_(instance, true, source);
    }
    public MobEffectInstance m_6234_(MobEffect effect) { return activeEffects.remove(effect); } // removeEffectNoUpdate
    public boolean m_21195_(MobEffect effect) { // removeEffect
        if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, effect))) return false;
        MobEffectInstance removed = m_6234_(effect);
        if (removed == null) return false;
        m_7286_(removed);
        return true;
    }
    public boolean removeEffect(MobEffect effect) { return m_21195_(effect); }
    public boolean m_21219_() { // removeAllEffects
        boolean any = false;
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, instance))) continue;
            activeEffects.remove(instance.m_19544_());
            m_7286_(instance);
            any = true;
        }
        return any;
    }
    protected void m_7285_(MobEffectInstance instance, Entity source) { // onEffectAdded
        instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
    }
    protected void m_141973_(MobEffectInstance instance, boolean reapply, Entity source) { // onEffectUpdated
        if (reapply) {
            instance.m_19544_().m_6386_(this, attributes, instance.m_19564_());
            instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
        }
    }
    protected void m_7286_(MobEffectInstance instance) { // onEffectRemoved
        instance.m_19544_().m_6386_(this, attributes, instance.m_19564_());
    }
    protected void m_21217_() { // tickEffects
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) {
            MobEffectInstance instance = activeEffects.get(effect);
            if (instance == null) continue;
            // The callback does nothing here; the game passes one that reapplies attribute
            // modifiers when a hidden effect takes over from one that ran out.
            if (!instance.m_19552_(this, () -> { })) {
                if (!m_9236_().m_5776_() && !MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance))) {
                    if (activeEffects.get(effect) == instance) {
                        activeEffects.remove(effect);
                        m_7286_(instance);
                    }
                }
            }
        }
    }

    // equipment
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); } // getItemBySlot
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); } // setItemSlot
    public ItemStack m_21120_(InteractionHand hand) { // getItemInHand
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void m_21008_(InteractionHand hand, ItemStack stack) { // setItemInHand
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); } // getMainHandItem
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); } // getOffhandItem
    public ItemStack getMainHandItem() { return m_21205_(); }
    public ItemStack getOffhandItem() { return m_21206_(); }
    public ItemStack m_21211_() { return f_20935_; } // getUseItem
    public boolean m_6117_() { return !f_20935_.m_41619_(); } // isUsingItem
    public int m_21212_() { return useItemRemaining; } // getUseItemRemainingTicks
    public InteractionHand m_7655_() { return usedHand; } // getUsedItemHand
    public void m_6672_(InteractionHand hand) { // startUsingItem: posts LivingEntityUseItemEvent.Start
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        LivingEntityUseItemEvent.Start event = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41720_().m_8105_(stack));
        if (MinecraftForge.EVENT_BUS.post(event) || event.getDuration() <= 0) return;
        f_20935_ = stack;
        useItemRemaining = event.getDuration();
        usedHand = hand;
    }
    public void m_5810_() { f_20935_ = ItemStack.f_41583_; useItemRemaining = 0; } // stopUsingItem
    protected void m_8095_() { // completeUsingItem: posts LivingEntityUseItemEvent.Finish
        if (!m_6117_()) return;
        ItemStack used = f_20935_;
        ItemStack copy = used.m_41777_();
        ItemStack result = used.m_41720_().m_5922_(used, m_9236_(), this);
        LivingEntityUseItemEvent.Finish event = new LivingEntityUseItemEvent.Finish(this, copy, useItemRemaining, result);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResultStack() != used) m_21008_(usedHand, event.getResultStack());
        m_5810_();
    }
    public void m_21011_(InteractionHand hand, boolean updateSelf) { } // swing: an animation only
    public boolean m_204029_(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> tag) { // isEyeInFluid
        // Eyes count as under water whenever the inWater flag is set, whatever the eye height; the
        // game tests the fluid at eye level.
        return inWater && tag == net.minecraft.tags.FluidTags.f_13131_;
    }
    public boolean m_21255_() { return fallFlying; } // isFallFlying
    public boolean m_5803_() { return false; } // isSleeping
    public boolean m_6147_() { return false; } // onClimbable

    // rotation
    @Override
    public float m_6080_() { return f_20885_; } // getYHeadRot
    @Override
    public void m_5616_(float yHeadRot) { f_20885_ = yHeadRot; } // setYHeadRot
    @Override
    public void m_5618_(float yBodyRot) { f_20883_ = yBodyRot; } // setYBodyRot
    public boolean m_142582_(Entity other) { // hasLineOfSight
        // No ray is cast, so blocks never hide one entity from another here; the game also traces
        // from eye to eye.
        return other.m_9236_().m_46472_().equals(m_9236_().m_46472_()) && m_20280_(other) < 128.0 * 128.0; // the same dimension, client or server side
    }

    // damage
    public DamageSource m_21225_() { // getLastDamageSource
        if (m_9236_().m_46467_() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }
    public LivingEntity m_21188_() { return lastHurtByMob; } // getLastHurtByMob
    public boolean m_6673_(DamageSource source) { // isInvulnerableTo
        // Fewer cases than the game, which also lets a creative player's attack through
        // invulnerability and makes fire-immune entities and fall-immune types ignore those
        // damages.
        return m_213877_() || m_20147_() && !source.m_269533_(DamageTypeTags.f_268738_);
    }
    @Override
    public boolean m_6469_(DamageSource source, float amount) { // hurt
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source) || m_9236_().m_5776_() || m_21224_()) return false;
        float dealt = amount;
        boolean newHit = f_19802_ <= 10;
        if (!newHit) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            f_19802_ = 20;
            f_20916_ = 10;
        }
        lastHurt = amount;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, dealt);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        dealt = hurt.getAmount();
        if (dealt > 0.0F) {
            if (!source.m_269533_(DamageTypeTags.f_268738_)) dealt = afterArmor(dealt);
            MobEffectInstance resistance = m_21124_(MobEffects.f_19606_);
            if (resistance != null && !source.m_269533_(DamageTypeTags.f_268738_))
                dealt = Math.max(dealt * (25 - (resistance.m_19564_() + 1) * 5) / 25.0F, 0.0F);
            float afterAbsorb = Math.max(dealt - absorption, 0.0F);
            m_7911_(absorption - (dealt - afterAbsorb));
            LivingDamageEvent damage = new LivingDamageEvent(this, source, afterAbsorb);
            float finalAmount = MinecraftForge.EVENT_BUS.post(damage) ? 0.0F : damage.getAmount();
            if (finalAmount != 0.0F) m_21153_(health - finalAmount);
        }
        if (source.m_7639_() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        Entity causing = source.m_7639_();
        if (newHit && causing != null && causing != this)
            m_147240_(0.4, causing.m_20185_() - m_20185_(), causing.m_20189_() - m_20189_());
        lastDamageSource = source;
        lastDamageStamp = m_9236_().m_46467_();
        if (m_21224_()) m_6667_(source);
        return true;
    }
    /**
     * Armor toughness is left out: the divisor is fixed at 2, where the game uses 2 plus a quarter
     * of the toughness. Example: armor 10, damage 8 give g = 6, so 8 × (1 − 6/25) = 6.08.
     */
    private float afterArmor(float damage) {
        float armor = (float) m_21133_(Attributes.f_22284_);
        float f = 2.0F;
        float g = Math.max(armor * 0.2F, Math.min(armor - damage / f, 20.0F));
        return damage * (1.0F - g / 25.0F);
    }
    public void m_6667_(DamageSource source) { // die
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
        if (!m_9236_().m_5776_()) {
            List<ItemEntity> drops = new ArrayList<>();
            m_5907_(drops);
            // Only what m_5907_ adds is dropped and looting is always 0 in the event; the game
            // also rolls the loot table and drops experience.
            if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, source.m_7639_() instanceof Player)))
                for (ItemEntity drop : drops) m_9236_().m_7967_(drop);
        }
    }
    protected void m_5907_(List<ItemEntity> drops) { } // dropEquipment: the drops go into the list the event sees
    protected void m_6153_() { // tickDeath
        f_20919_++;
        if (f_20919_ >= 20 && !m_9236_().m_5776_() && !m_213877_()) m_142687_(Entity.RemovalReason.KILLED);
    }

    public void m_147240_(double strength, double x, double z) { // knockback: posts LivingKnockBackEvent
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength() * (1.0 - m_21133_(Attributes.f_22278_));
        if (strength <= 0.0) return;
        f_19864_ = true;
        Vec3 motion = m_20184_();
        Vec3 push = new Vec3(event.getRatioX(), 0.0, event.getRatioZ()).m_82541_().m_82490_(strength);
        m_20334_(motion.f_82479_ / 2.0 - push.f_82479_, m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0 - push.f_82481_);
    }

    public boolean m_142535_(float distance, float multiplier, DamageSource source) { // causeFallDamage: the landing after a fall, posting LivingFallEvent
        net.minecraftforge.event.entity.living.LivingFallEvent event = new net.minecraftforge.event.entity.living.LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        // Jump boost does not shorten the fall here, unlike the game, which subtracts its level
        // plus one. Example: distance 7.5, multiplier 1 gives ceil(4.5) = 5 damage; a 3-block fall
        // gives 0 and returns false.
        int damage = (int) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        f_19789_ = 0.0F;
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    // tick
    @Override
    public void m_8119_() { // tick
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
    }
    @Override
    public void m_6075_() { // baseTick
        super.m_6075_();
        if (f_20916_ > 0) f_20916_--;
        if (m_21224_() && !m_213877_()) m_6153_();
        // No LivingEntityUseItemEvent.Tick is posted and the item's per-tick use hook is not
        // called; the countdown alone ends the use, so a 32-tick duration completes on the 32nd
        // baseTick after m_6672_.
        if (m_6117_() && --useItemRemaining <= 0) m_8095_();
        m_21217_();
    }

    // saving
    @Override
    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        tag.m_128350_("Health", health);
        tag.m_128350_("AbsorptionAmount", absorption);
        tag.m_128365_("Attributes", attributes.m_22180_());
        ListTag effects = new ListTag();
        for (MobEffectInstance instance : activeEffects.values()) effects.add(instance.m_19555_(new CompoundTag()));
        tag.m_128365_("ActiveEffects", effects);
    }
    @Override
    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        if (tag.m_128441_("Attributes")) attributes.m_22168_(tag.m_128437_("Attributes", 10));
        if (tag.m_128441_("ActiveEffects")) {
            ListTag effects = tag.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < effects.size(); i++) {
                MobEffectInstance instance = MobEffectInstance.m_19560_(effects.m_128728_(i));
                if (instance != null) {
                    activeEffects.put(instance.m_19544_(), instance);
                    // Unlike the game, which only puts loaded effects back in the map, this also
                    // runs m_7285_ for each, applying their attribute modifiers on top of the
                    // attributes read just above.
                    m_7285_(instance, null);
                }
            }
        }
        if (tag.m_128441_("Health")) health = tag.m_128457_("Health");
        absorption = tag.m_128457_("AbsorptionAmount");
    }
}
