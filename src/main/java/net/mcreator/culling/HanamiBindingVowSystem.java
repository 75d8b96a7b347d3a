/*
 * Applies server-side penalties and rewards for players whose technique is Hanami, through Forge
 * event handlers. While such an owner's domain is up and not clashing, DOMAIN_DRAIN_TICKS keeps a
 * tick counter for each owner and each victim, and it drains curse energy from each qualifying
 * player inside once every 20 ticks. Logout, dimension change, death and server stop clear those
 * counters. Damage traced back to a Hanami owner and one of the listed skills can drain the victim
 * and charge the owner's hanami_hand, whose power a tick handler caps and shows as a percentage in
 * the item name. Curse energy, domain radius and the domain-attack check are reached by
 * reflection, and failures are caught.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registered on the Forge event bus, so each public static SubscribeEvent method below is called
 * by Forge without manual registration.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HanamiBindingVowSystem {
    /**
     * Compared both with BindingVowContext.getTechnique and with the rounded "skill_domain" value
     * from persistent data.
     */
    private static final int HANAMI_TECHNIQUE = 14;
    /**
     * These skill ids, together with the four below, are the only ones isEligibleHanamiSkill
     * accepts, matched against the rounded "skill" value of the attacking entity.
     */
    private static final int ROOTS_SKILL = 1405;
    private static final int CURSED_BUD_SKILL = 1406;
    private static final int HUGE_ROOTS_SKILL = 1410;
    private static final int FLOWER_OFFERING_SKILL = 1415;
    private static final int CEREMONIAL_SEA_OF_LIGHT_SKILL = 1420;

    /**
     * Amount taken per qualifying hit in onHanamiTechniqueDamage; the domain drain uses its own
     * 10.0 every 20 ticks.
     */
    private static final double CURSE_ENERGY_DRAIN = 20.0D;
    /**
     * Cap for the C_Power tag; updateArmName maps this value to 100%.
     */
    private static final double MAX_ARM_POWER = 10000.0D;
    /**
     * Read from persistent data in UUID form first, then as a string, by findTaggedOwner.
     */
    private static final String OWNER_UUID_TAG = "OWNER_UUID";
    private static final String ARM_POWER_TAG = "C_Power";
    private static final ResourceLocation HANAMI_HAND_ID = new ResourceLocation("jujutsucraft", "hanami_hand");
    /**
     * Written onto flower bullets when they spawn, so a later hit still counts as Flower Offering
     * even if the owner has switched skills.
     */
    private static final String SNAPSHOT_SKILL = "CullingHanamiSourceSkill";
    /**
     * Outer key is the domain owner, inner key the victim, value the ticks counted toward the next
     * drain (0 to 19 between calls).
     */
    private static final Map<UUID, Map<UUID, Integer>> DOMAIN_DRAIN_TICKS = new HashMap<>();

    private HanamiBindingVowSystem() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drainHanamiDomain(TickEvent.PlayerTickEvent event) {
        // Only the END phase of server players is handled, so each owner is counted once per tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer owner)) return;
        UUID ownerId = owner.getUUID();
        // Any failed condition drops this owner's counters, so a new domain starts every victim at
        // zero.
        if (!owner.isAlive() || BindingVowContext.getTechnique(owner) != HANAMI_TECHNIQUE
                || !JjcAccess.hasEffect(owner, "domain_expansion")
                || owner.getPersistentData().getBoolean("Failed")
                || owner.getPersistentData().getBoolean("Cover")
                || Math.round(owner.getPersistentData().getDouble("skill_domain")) != HANAMI_TECHNIQUE) {
            DOMAIN_DRAIN_TICKS.remove(ownerId); return;
        }
        CompoundTag data = owner.getPersistentData();
        // Without a stored domain center there is nothing to measure distance from, so no drain
        // happens.
        if (!data.contains("x_pos_doma") || !data.contains("y_pos_doma") || !data.contains("z_pos_doma")) {
            DOMAIN_DRAIN_TICKS.remove(ownerId); return;
        }
        Vec3 center = new Vec3(data.getDouble("x_pos_doma"), data.getDouble("y_pos_doma"), data.getDouble("z_pos_doma"));
        double radius = JjcAccess.domainRadius(owner.serverLevel());
        // domainRadius returns NaN when reflection fails, which is caught here along with
        // non-positive radii; a clash also pauses the drain.
        if (!Double.isFinite(radius) || radius <= 0.0D || isClashing(owner, center, radius)) {
            DOMAIN_DRAIN_TICKS.remove(ownerId); return;
        }
        Map<UUID, Integer> ticks = DOMAIN_DRAIN_TICKS.computeIfAbsent(ownerId, ignored -> new HashMap<>());
        Set<UUID> inside = new HashSet<>();
        for (ServerPlayer victim : owner.serverLevel().players()) {
            // Distance is taken from the bounding box center and compared squared with radius
            // squared; canDomainAttack yields false when its reflective call fails.
            if (victim == owner || !victim.isAlive() || victim.isSpectator()
                    || BindingVowContext.sameTeam(owner, victim)
                    || victim.getBoundingBox().getCenter().distanceToSqr(center) > radius * radius
                    || !JjcAccess.canDomainAttack(owner.serverLevel(), owner, victim)) continue;
            inside.add(victim.getUUID());
            // Example: a counter at 19 becomes 20, 10 curse energy is removed and it resets to 0,
            // so a victim is drained after each 20 consecutive ticks inside.
            int elapsed = ticks.getOrDefault(victim.getUUID(), 0) + 1;
            if (elapsed >= 20) {
                removeCurseEnergy(victim, 10.0D);
                elapsed = 0;
            }
            ticks.put(victim.getUUID(), elapsed);
        }
        // Victims no longer inside lose their counter, so leaving and re-entering restarts their
        // count at zero.
        ticks.keySet().retainAll(inside);
        // Empty inner maps are removed so owners with no victims leave no entry behind.
        if (ticks.isEmpty()) DOMAIN_DRAIN_TICKS.remove(ownerId);
    }

    private static boolean isClashing(ServerPlayer owner, Vec3 center, double radius) {
        MobEffectInstance ownDomain = JjcAccess.effectInstance(owner, "domain_expansion");
        // An amplifier above 0 widens the search nine-fold; for example radius 20 gives a clash
        // radius of 180.
        double clashRadius = radius * (ownDomain != null && ownDomain.getAmplifier() > 0 ? 9.0D : 1.0D);
        // The inflated box is a cube around the center; the distance test below narrows it to a
        // sphere, with points exactly on the edge excluded.
        for (LivingEntity other : owner.serverLevel().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(clashRadius))) {
            if (other == owner || !other.isAlive()
                    || other.getBoundingBox().getCenter().distanceToSqr(center) >= clashRadius * clashRadius) continue;
            // Any other living entity inside, teammates included, that has the domain effect or a
            // nonzero "select" value counts as a clash.
            if (JjcAccess.hasEffect(other, "domain_expansion")
                    || other.getPersistentData().getDouble("select") != 0.0D) return true;
        }
        return false;
    }

    private static void clearDomainPlayer(UUID id) {
        // Removes the player both as an owner and as a victim in every owner's map.
        DOMAIN_DRAIN_TICKS.remove(id); for (Map<UUID, Integer> victims : DOMAIN_DRAIN_TICKS.values()) victims.remove(id);
    }
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { clearDomainPlayer(event.getEntity().getUUID()); }
    @SubscribeEvent public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) { clearDomainPlayer(event.getEntity().getUUID()); }
    /**
     * Fires for every living entity; since keys are only player UUIDs, other deaths remove
     * nothing.
     */
    @SubscribeEvent public static void onDeath(LivingDeathEvent event) { clearDomainPlayer(event.getEntity().getUUID()); }
    @SubscribeEvent public static void onServerStopped(ServerStoppedEvent event) { DOMAIN_DRAIN_TICKS.clear(); }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHanamiTechniqueDamage(LivingDamageEvent event) {
        // Lowest priority lets other handlers adjust or cancel first; canceled or zero damage is
        // ignored.
        if (event.isCanceled() || event.getAmount() <= 0.0F) return;
        ServerPlayer owner = findAttackOwner(event.getEntity(), event.getSource());
        // A skill of 0 means the hit is not attributed to a Hanami skill; owners hurting
        // themselves are skipped.
        if (owner == null || owner == event.getEntity() || BindingVowContext.getTechnique(owner) != HANAMI_TECHNIQUE
                || getHanamiAttackSkill(owner, event.getSource()) == 0) return;
        // Only player victims in an active binding vow are drained, and Flower Offering hits never
        // drain through this path.
        if (event.getEntity() instanceof ServerPlayer victim && BindingVowContext.isActive(victim)
                && getHanamiAttackSkill(owner, event.getSource()) != FLOWER_OFFERING_SKILL)
            removeCurseEnergy(victim, CURSE_ENERGY_DRAIN);
        // Charging depends on the owner's vow and a player victim, not on the victim's vow.
        if (event.getEntity() instanceof ServerPlayer && BindingVowContext.isActive(owner))
            chargeLeftArm(owner);
    }

    @SubscribeEvent
    public static void capHanamiArmCharge(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.level().isClientSide()
                || !(event.player instanceof ServerPlayer player)
                || BindingVowContext.getTechnique(player) != HANAMI_TECHNIQUE) return;
        // The item is looked up each tick; if it is not registered nothing is done.
        Item hanamiHand = ForgeRegistries.ITEMS.getValue(HANAMI_HAND_ID);
        if (hanamiHand == null) return;

        boolean changed = false;
        for (ItemStack stack : player.getInventory().items) {
            // The non-short-circuit |= makes both calls run for every stack while still recording
            // any change.
            changed |= clampArm(stack, hanamiHand); changed |= updateArmName(stack, hanamiHand);
        }
        for (ItemStack stack : player.getInventory().offhand) {
            changed |= clampArm(stack, hanamiHand); changed |= updateArmName(stack, hanamiHand);
        }
        // Menus are only resynced when some stack changed; an open container menu other than the
        // inventory menu is resynced too.
        if (changed) {
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            if (player.containerMenu != player.inventoryMenu) player.containerMenu.broadcastChanges();
        }
    }

    @SubscribeEvent public static void rememberFlowerBullet(EntityJoinLevelEvent event) {
        // Only server-side projectiles owned by a Hanami player whose active skill is Flower
        // Offering at spawn are tagged.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Projectile projectile)
                || !(projectile.getOwner() instanceof ServerPlayer owner)
                || BindingVowContext.getTechnique(owner) != HANAMI_TECHNIQUE
                || BindingVowContext.getActiveSkillId(owner) != FLOWER_OFFERING_SKILL) return;
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(projectile.getType());
        // Only this projectile type receives the snapshot.
        if (new ResourceLocation("jujutsucraft", "bullet_curse_power_projectile").equals(type))
            projectile.getPersistentData().putInt(SNAPSHOT_SKILL, FLOWER_OFFERING_SKILL);
    }

    private static int getHanamiAttackSkill(ServerPlayer owner, DamageSource source) {
        // Flower bullets carry the skill they were fired with; check that snapshot first.
        Entity direct = source.getDirectEntity();
        // The snapshot is read from a direct entity other than the owner and is checked before the
        // damage type, so a tagged bullet counts whatever type it deals.
        if (direct != null && direct != owner) {
            int snapshot = direct.getPersistentData().getInt(SNAPSHOT_SKILL);
            if (snapshot == FLOWER_OFFERING_SKILL) return snapshot;
        }
        ResourceKey<DamageType> curse = ResourceKey.create(Registries.DAMAGE_TYPE,
                new ResourceLocation("jujutsucraft", "damage_curse"));
        // Without a snapshot, only damage of the damage_curse type can count.
        if (!source.is(curse)) return 0;
        // A direct entity other than the owner decides alone; when the direct entity is the owner,
        // the causing entity is checked next.
        if (direct != null) {
            int skill = getSkill(direct);
            if (isEligibleHanamiSkill(skill)) return skill;
            if (direct != owner) return 0;
        }
        Entity causing = source.getEntity();
        int skill = getSkill(causing);
        return isEligibleHanamiSkill(skill) ? skill : 0;
    }

    private static int getSkill(Entity entity) {
        // The skill is stored as a double and rounded; a missing key reads as 0, which no skill
        // check accepts.
        return entity == null ? 0 : (int) Math.round(entity.getPersistentData().getDouble("skill"));
    }

    private static boolean isEligibleHanamiSkill(int skill) {
        return skill == ROOTS_SKILL || skill == CURSED_BUD_SKILL || skill == HUGE_ROOTS_SKILL
                || skill == FLOWER_OFFERING_SKILL || skill == CEREMONIAL_SEA_OF_LIGHT_SKILL;
    }

    private static void chargeLeftArm(ServerPlayer player) {
        Item hanamiHand = ForgeRegistries.ITEMS.getValue(HANAMI_HAND_ID);
        if (hanamiHand == null) return;
        ItemStack arm = findArm(player, hanamiHand);
        if (arm.isEmpty()) return;
        CompoundTag tag = arm.getOrCreateTag();
        // Clamping keeps the square root defined; for example 2500 gives sqrt 50, so the new value
        // is 51 squared, 2601, moving the display from 50% to 51%, and 9801 (99%) becomes exactly
        // 10000.
        double current = Mth.clamp(tag.getDouble(ARM_POWER_TAG), 0.0D, MAX_ARM_POWER);
        // Each hit raises the square root of the power by one, i.e. one percent on the displayed scale.
        tag.putDouble(ARM_POWER_TAG, Math.min(MAX_ARM_POWER, Math.pow(Math.sqrt(current) + 1.0D, 2.0D)));
        // The name is refreshed right away and the open menu resynced instead of waiting for the
        // tick handler.
        updateArmName(arm, hanamiHand);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    private static boolean clampArm(ItemStack stack, Item hanamiHand) {
        // Only values above MAX_ARM_POWER are rewritten; any other value is left in the tag and
        // clamped when displayed.
        CompoundTag tag; if (!stack.is(hanamiHand) || !stack.hasTag() || !((tag = stack.getTag()).getDouble(ARM_POWER_TAG) > MAX_ARM_POWER)) return false;
        tag.putDouble(ARM_POWER_TAG, MAX_ARM_POWER); return true;
    }

    private static boolean updateArmName(ItemStack stack, Item hanamiHand) {
        if (!stack.is(hanamiHand)) return false;
        double raw = stack.hasTag() ? stack.getTag().getDouble(ARM_POWER_TAG) : 0.0D;
        // pct is 100 times the square root of the clamped fraction; for example 2500 gives
        // sqrt(0.25) = 0.5, so 50%, and a non-finite value shows 0%.
        if (!Double.isFinite(raw)) raw = 0.0; int pct = (int) Math.round(100.0D * Math.sqrt(Mth.clamp(raw, 0.0D, MAX_ARM_POWER) / MAX_ARM_POWER));
        Component name = Component.translatable(stack.getDescriptionId()).append(" (" + pct + "%)").withStyle(style -> style.withItalic(false));
        // Comparing with the current name avoids rewriting the stack every tick; the return value
        // tells the caller whether anything changed.
        if (stack.hasCustomHoverName() && stack.getHoverName().equals(name)) return false; stack.setHoverName(name); return true;
    }

    private static ItemStack findArm(ServerPlayer player, Item hanamiHand) {
        // Search order is offhand, main hand, then main inventory; only the first match found is
        // charged.
        ItemStack offhand = player.getOffhandItem(); if (offhand.is(hanamiHand)) return offhand;
        ItemStack mainhand = player.getMainHandItem(); if (mainhand.is(hanamiHand)) return mainhand;
        for (ItemStack stack : player.getInventory().items) if (stack.is(hanamiHand)) return stack;
        return ItemStack.EMPTY;
    }

    private static void removeCurseEnergy(ServerPlayer victim, double amount) {
        // Without the capability object nothing is removed.
        Object variables = getJjcVariables(victim); if (variables == null) return;
        try {
            Field cursePowerField = variables.getClass().getField("PlayerCursePower");
            double current = cursePowerField.getDouble(variables);
            // Energy is floored at zero, then syncPlayerVariables is invoked so the new value is
            // sent; reflective failures are ignored.
            cursePowerField.setDouble(variables, Math.max(0.0D, current - amount));
            variables.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(variables, victim);
        } catch (Throwable ignored) {
        }
    }

    private static ServerPlayer findAttackOwner(LivingEntity victim, DamageSource source) {
        // Resolution order: a player as causing entity, then a projectile's player owner, then
        // OWNER_UUID tags on the direct and then the causing entity.
        if (source.getEntity() instanceof ServerPlayer player) return player;
        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer player) return player;
        ServerPlayer taggedOwner = findTaggedOwner(victim, direct); if (taggedOwner != null) return taggedOwner;
        return findTaggedOwner(victim, source.getEntity());
    }

    private static ServerPlayer findTaggedOwner(LivingEntity victim, Entity attackEntity) {
        if (attackEntity == null) return null;
        CompoundTag data = attackEntity.getPersistentData();
        // The UUID form is tried first; if absent, the string form is parsed, and a malformed
        // string yields null.
        try { if (data.hasUUID(OWNER_UUID_TAG)) return getOnlinePlayer(victim, data.getUUID(OWNER_UUID_TAG)); }
        catch (Throwable ignored) {}
        String ownerText = data.getString(OWNER_UUID_TAG); if (ownerText.isEmpty()) return null;
        try { return getOnlinePlayer(victim, UUID.fromString(ownerText));
        } catch (IllegalArgumentException ignored) { return null; }
    }

    private static ServerPlayer getOnlinePlayer(LivingEntity victim, UUID ownerId) {
        // Returns null when there is no server or the player is not online.
        return victim.getServer() == null ? null
                : victim.getServer().getPlayerList().getPlayer(ownerId);
    }

    private static Object getJjcVariables(Entity entity) {
        try {
            // The class, field and capability are looked up on every call, and any failure yields
            // null.
            Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            @SuppressWarnings({"rawtypes", "unchecked"}) Capability capability = (Capability) capabilityObject;
            return entity.getCapability(capability).resolve().orElse(null);
        } catch (Throwable ignored) { return null; }
    }

    private static final class JjcAccess {
        /**
         * Resolved methods are cached under a key built from class name, method name and parameter
         * types.
         */
        private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
        /**
         * Holds operation labels already reported, so each failure kind prints once.
         */
        private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
        private static final Class<?>[] DOMAIN_SIGNATURE = {LevelAccessor.class, Entity.class, Entity.class};

        private static MobEffect effect(String path) {
            return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", path));
        }

        private static boolean hasEffect(LivingEntity entity, String path) {
            MobEffect effect = effect(path);
            return effect != null && entity.hasEffect(effect);
        }

        private static MobEffectInstance effectInstance(LivingEntity entity, String path) {
            MobEffect effect = effect(path);
            return effect == null ? null : entity.getEffect(effect);
        }

        private static double domainRadius(LevelAccessor world) {
            try {
                Class<?> map = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
                Method get = method(map.getName(), "get", new Class<?>[]{LevelAccessor.class});
                Object variables = get.invoke(null, world);
                // The static get is called with the level and the radius field is read from the
                // object it returns.
                return map.getField("DomainExpansionRadius").getDouble(variables);
            } catch (ReflectiveOperationException | LinkageError exception) {
                warn("domain radius", exception); return Double.NaN;
            }
        }

        private static boolean canDomainAttack(LevelAccessor world, Entity caster, Entity target) {
            // Only Boolean.TRUE counts, so a null from a failed call means the target cannot be
            // attacked.
            return Boolean.TRUE.equals(procedure("LogicAttackDomainProcedure", DOMAIN_SIGNATURE, world, caster, target));
        }

        private static Object procedure(String name, Class<?>[] signature, Object... arguments) {
            try {
                return method("net.mcreator.jujutsucraft.procedures." + name, "execute", signature)
                        .invoke(null, arguments);
            } catch (ReflectiveOperationException | LinkageError exception) {
                warn(name, exception);
                return null;
            }
        }

        private static Method method(String owner, String name, Class<?>[] signature)
                throws ReflectiveOperationException {
            // Includes Arrays.toString of the parameter types, so overloads with different
            // signatures get different keys.
            String key = owner + '#' + name + Arrays.toString(signature);
            Method cached = METHODS.get(key); if (cached != null) return cached;
            Method resolved = Class.forName(owner).getMethod(name, signature); METHODS.put(key, resolved); return resolved;
        }

        private static void warn(String operation, Throwable exception) {
            // add returns false when the label is already present, which suppresses repeat
            // reports.
            if (!WARNED.add(operation)) return;
            System.err.println("[Culling] JJC runtime access failed: " + operation);
            exception.printStackTrace();
        }
    }
}
