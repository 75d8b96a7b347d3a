/*
 * Gives a damage bonus to players who hold the obey_me_monkeys perk, and keeps each player's perk
 * display in sync. For each hurt event, damage traces the source back through projectiles or
 * tagged ammo to a ServerPlayer. It then scales the damage by 1 + 0.08 × the target's zone level,
 * provided the attacker's perk is active and the target is a live non-teammate in the same level.
 * Each tick, the player's roll and active flag are compared with the cached Display in DISPLAYS,
 * and an update is pushed only on change. The clone, logout and server-stopped handlers drop cache
 * entries so that the next tick redraws.
 */
package net.mcreator.culling;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ObeyMeMonkeysPerkSystem {
    private static final String PERK = "obey_me_monkeys";
    private static final ResourceLocation ZONE = new ResourceLocation("jujutsucraft", "zone");
    /**
     * Entity type tags for entities that owner() may follow even when they are not Projectile
     * instances.
     */
    private static final TagKey<EntityType<?>> RANGED_AMMO = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo"));
    private static final TagKey<EntityType<?>> STATIONARY_AMMO = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo_no_move"));
    /**
     * Last display state pushed for each player UUID, so updateDisplay runs only when something
     * has changed.
     */
    private static final Map<UUID, Display> DISPLAYS = new HashMap<>();

    private ObeyMeMonkeysPerkSystem() {
    }

    /**
     * Combines BlackFlashZoneSystem's level (players only) with the ZONE effect, whose amplifier
     * is clamped to 0..4 and raised by one; the larger value wins, clamped to 0..5. For example,
     * amplifier 2 gives 3, and a player zone level of 4 with amplifier 1 gives 4.
     */
    public static int zoneLevel(LivingEntity target) {
        int level = target instanceof ServerPlayer player ? BlackFlashZoneSystem.getZoneLevel(player) : 0;
        MobEffect zoneEffect = ForgeRegistries.MOB_EFFECTS.getValue(ZONE);
        MobEffectInstance effect = zoneEffect == null ? null : target.m_21124_(zoneEffect);
        if (effect != null && effect.m_19557_() != 0)
            level = Math.max(level, Math.max(0, Math.min(4, effect.m_19564_())) + 1);
        return Math.max(0, Math.min(5, level));
    }

    /**
     * The perk counts only while the player's own zone level is 0 and the m_6084_, m_213877_ and
     * m_5833_ checks pass.
     */
    public static boolean isActive(ServerPlayer player) {
        return player.m_6084_() && !player.m_213877_() && !player.m_5833_()
                && CullingPerkSystem.hasPerk(player, PERK) && zoneLevel(player) == 0;
    }

    /**
     * When both players are in an elimination round, non-empty CullingBo3Team strings decide;
     * otherwise, including when either string is empty, the attacker's m_7307_ check decides.
     */
    private static boolean teammates(ServerPlayer attacker, LivingEntity target) {
        if (target instanceof ServerPlayer targetPlayer && BestOfThreeSystem.isEliminationRoundActive(attacker) && BestOfThreeSystem.isEliminationRoundActive(targetPlayer)) {
            String attackerTeam = attacker.getPersistentData().m_128469_("PlayerPersisted").m_128461_("CullingBo3Team");
            String targetTeam = targetPlayer.getPersistentData().m_128469_("PlayerPersisted").m_128461_("CullingBo3Team");
            if (!attackerTeam.isEmpty() && !targetTeam.isEmpty())
                return attackerTeam.equals(targetTeam);
        }
        return attacker.m_7307_(target);
    }

    /**
     * Returns 1 (no change) for self-hits, invalid or cross-level targets, an inactive perk or
     * teammates; otherwise a target at zone level 3 gives 1.24 and the maximum level 5 gives 1.4.
     */
    public static double damageMultiplier(ServerPlayer attacker, LivingEntity target) {
        if (attacker == target || !target.m_6084_() || target.m_213877_() || target.m_5833_()
                || attacker.m_9236_() != target.m_9236_() || !isActive(attacker) || teammates(attacker, target))
            return 1;
        return 1 + 0.08 * zoneLevel(target);
    }

    // Follows projectile / ammo owners up to 8 links until a player is found
    private static ServerPlayer owner(Entity source) {
        // The seen set caps the walk at 8 distinct entities and ends it on a cycle, because add
        // returns false for a UUID already visited.
        Set<UUID> seen = new HashSet<>();
        for (Entity entity = source; entity != null && seen.size() < 8 && seen.add(entity.m_20148_()); ) {
            if (entity instanceof ServerPlayer player) return player;
            if (entity.m_213877_()) return null;
            boolean projectile = entity instanceof Projectile;
            // Only projectiles and the two ammo tags are followed; any other non-player entity
            // ends the chain with null.
            if (!projectile && !entity.m_6095_().m_204039_(RANGED_AMMO) && !entity.m_6095_().m_204039_(STATIONARY_AMMO))
                return null;
            Entity owner = projectile ? ((Projectile) entity).m_19749_() : null;
            if (owner == null) {
                // Without a Projectile owner, falls back to OWNER_UUID in persistent data, stored
                // either in UUID form or as a string; an unparseable string throws and yields
                // null.
                CompoundTag data = entity.getPersistentData();
                UUID ownerId;
                try {
                    ownerId = data.m_128403_("OWNER_UUID") ? data.m_128342_("OWNER_UUID") : UUID.fromString(data.m_128461_("OWNER_UUID"));
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
                MinecraftServer server = entity.m_20194_();
                if (server == null) return null;
                // Looks the owner up first in the player list and then as any entity in the ammo's
                // level, so an owner that is itself a projectile continues the chain.
                owner = server.m_6846_().m_11259_(ownerId);
                if (owner == null && entity.m_9236_() instanceof ServerLevel level)
                    owner = level.m_8791_(ownerId);
            }
            entity = owner;
        }
        return null;
    }

    private static ServerPlayer attacker(DamageSource source) {
        // Tries the m_7639_ entity first and falls back to m_7640_ only when that trace finds no
        // player.
        ServerPlayer attacker = owner(source.m_7639_());
        return attacker != null ? attacker : owner(source.m_7640_());
    }

    /**
     * Lowest priority means handlers with higher priority run first, so the multiplier applies to
     * the amount they leave.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingHurtEvent event) {
        // Skips cancelled events, non-finite or non-positive amounts, and sources matching
        // DamageTypeTags.f_268738_ or DamageTypes.f_268440_.
        if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0 || event.getSource().m_269533_(DamageTypeTags.f_268738_) || event.getSource().m_276093_(DamageTypes.f_268440_))
            return;
        ServerPlayer attacker = attacker(event.getSource());
        if (attacker == null) return;
        double multiplier = damageMultiplier(attacker, event.getEntity());
        // The result is capped at Float.MAX_VALUE so that the float cast cannot produce infinity.
        if (multiplier > 1)
            event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * multiplier));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick, in the END phase, and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        UUID uuid = player.m_20148_();
        CullingPerkRules.State state = CullingPerkSystem.state(player);
        // Players without the perk lose their cached entry, and their display is cleared only if
        // one had been shown.
        if (state == null || !state.has(PERK)) {
            if (DISPLAYS.remove(uuid) != null) CullingPerkSystem.clearDisplay(player, PERK);
            return;
        }
        boolean active = isActive(player);
        Display previous = DISPLAYS.get(uuid);
        // Redraws when there is no cache entry, the player object differs, the roll differs or the
        // active flag flipped; the three numeric arguments are always 0.
        if (previous == null || previous.player != player || !previous.roll.equals(state.roll()) || previous.active != active) {
            CullingPerkSystem.updateDisplay(player, PERK, active, 0, 0, 0);
            DISPLAYS.put(uuid, new Display(player, state.roll(), active));
        }
    }

    /**
     * Dropping an entry forces a fresh updateDisplay on that player's next tick.
     */
    @SubscribeEvent public static void clonePlayer(PlayerEvent.Clone event) { DISPLAYS.remove(event.getOriginal().m_20148_()); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { DISPLAYS.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { DISPLAYS.clear(); }

    /**
     * Holds the player reference so that a new player object with the same UUID is detected as a
     * change.
     */
    private record Display(ServerPlayer player, UUID roll, boolean active) {}
}
