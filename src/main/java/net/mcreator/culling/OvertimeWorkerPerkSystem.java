/*
 * Tracks how long a player holding the overtime worker perk spends in combat and switches the
 * perk's effects once that time reaches the threshold. A start-phase player tick adds one combat
 * tick to a counter kept in the player's persistent data, and the counter resets when the perk
 * roll or the round serial changes. Until the threshold is met, the perk scales the player's
 * outgoing damage and shown attack down; once it is met, both are scaled up and cursed technique
 * cooldowns are halved. Two in-memory maps, keyed by UUID, hold the last tick handled and the last
 * HUD update; logout, clone, perk changes and server stop clear them.
 */
package net.mcreator.culling;

import java.lang.reflect.Method;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OvertimeWorkerPerkSystem {
    private static final String PERK = "overtime_worker";
    private static final String PERSISTED = "PlayerPersisted";
    private static final String ROOT = "CullingOvertimeWorker";
    private static final String ROLL = "Roll";
    private static final String ROUND = "Round";
    private static final String COMBAT_TICKS = "CombatTicks";
    private static final String PENDING = "jjr_pending_cooldown_ticks";
    /**
     * Combat ticks needed for overtime; at the normal 20 ticks per second this is ten minutes of
     * combat.
     */
    private static final int REQUIRED_TICKS = 12_000;
    private static final ResourceLocation DRIVER = new ResourceLocation("jujutsucraft", "cursed_technique");
    private static final String START = "net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure";
    private static final StackWalker CALLERS = StackWalker.getInstance();
    /**
     * Last tick processed per player, so the tick handler counts each server tick only once for
     * each player object.
     */
    private static final Map<UUID, TickStamp> TICKS = new HashMap<>();
    /**
     * Last HUD state sent per player, used to limit display updates to state changes or once every
     * 20 ticks.
     */
    private static final Map<UUID, Display> DISPLAYS = new HashMap<>();
    /**
     * Reflected classifier method, looked up on first use; it stays null after a failed lookup, so
     * the lookup is tried again on the next call.
     */
    private static Method effectKind;
    private static boolean warnedCooldown;

    private OvertimeWorkerPerkSystem() {}

    /**
     * Returns the player's overtime compound under the persisted tag, creating both levels if
     * missing. When perk state exists and the stored roll or round differs from the current one,
     * the counter restarts at zero, so progress never carries across rolls or rounds.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_(PERSISTED, 10)) persistent.m_128365_(PERSISTED, new CompoundTag());
        CompoundTag kept = persistent.m_128469_(PERSISTED);
        if (!kept.m_128425_(ROOT, 10)) kept.m_128365_(ROOT, new CompoundTag());
        CompoundTag data = kept.m_128469_(ROOT);
        CullingPerkRules.State state = CullingPerkSystem.state(player);
        int round = BindingVowState.getRoundSerial(player.m_20194_());
        // A missing or non-int round also counts as a change, so old data always gets a round
        // stamp.
        if (state != null && (!data.m_128403_(ROLL) || !data.m_128342_(ROLL).equals(state.roll())
                || !data.m_128425_(ROUND, 3) || data.m_128451_(ROUND) != round)) {
            data.m_128362_(ROLL, state.roll());
            data.m_128405_(ROUND, round);
            data.m_128405_(COMBAT_TICKS, 0);
        }
        return data;
    }

    public static boolean isOvertime(ServerPlayer player) {
        return CullingPerkSystem.hasPerk(player, PERK) && data(player).m_128451_(COMBAT_TICKS) >= REQUIRED_TICKS;
    }

    public static int cooldownTicks(Entity caster, int ticks) {
        return ticks;
    }

    public static int techniqueCooldownTicks(Entity caster, int ticks) {
        // Rounds half up: 7 ticks become 3 + 1 = 4, and 1 tick stays 1. Zero, negative values and
        // players not in overtime come back unchanged.
        return ticks > 0 && caster instanceof ServerPlayer player && isOvertime(player) ? ticks / 2 + ticks % 2 : ticks;
    }

    public static double displayedAttack(ServerPlayer player, double multiplier) {
        // Gives 1.20x in overtime and 0.90x before it, the same factors the damage handler uses;
        // without the perk the value is unchanged.
        return CullingPerkSystem.hasPerk(player, PERK) ? multiplier * (isOvertime(player) ? 1.20D : 0.90D) : multiplier;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the start phase on the server counts, so each tick adds at most one to the counter.
        if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) return;
        UUID id = player.m_20148_();
        // Losing the perk drops both cached entries, and the HUD entry is cleared only if one had
        // been shown.
        if (!CullingPerkSystem.hasPerk(player, PERK)) {
            TICKS.remove(id);
            if (DISPLAYS.remove(id) != null) CullingPerkSystem.clearDisplay(player, PERK);
            return;
        }
        int now = player.f_8924_.m_129921_();
        TickStamp previous = TICKS.put(id, new TickStamp(player, now));
        // A second event in the same tick for the same player object is ignored; a new player
        // object after respawn is not deduplicated against the old one.
        if (previous != null && previous.player == player && previous.tick == now) return;

        CompoundTag data = data(player);
        // Clamps the stored value to 0 through the threshold in case the tag holds an out-of-range
        // number.
        int accumulated = Math.max(0, Math.min(REQUIRED_TICKS, data.m_128451_(COMBAT_TICKS)));
        // Dead players and spectators don't count as playing, so they never gain combat ticks.
        boolean playing = player.m_6084_() && !player.m_5833_();
        boolean combat = playing && CullingPerkSystem.inCombat(player);
        if (combat && accumulated < REQUIRED_TICKS) {
            accumulated++;
            data.m_128405_(COMBAT_TICKS, accumulated);
        }
        boolean overtime = accumulated >= REQUIRED_TICKS;
        int remaining = REQUIRED_TICKS - accumulated;
        Display old = DISPLAYS.get(id);
        // Refreshes when overtime or playing changes, when 20 ticks have passed, or when the tick
        // count went backwards.
        if (old == null || old.player != player || old.overtime != overtime || old.playing != playing
                || now - old.tick >= 20 || now < old.tick) {
            // Outside combat the remaining time is rounded up to whole seconds, so the steady
            // countdown doesn't jump between refreshes: 11995 remaining shows as (11995 + 19) / 20
            // * 20 = 12000.
            int shown = combat ? remaining : ((remaining + 19) / 20) * 20;
            CullingPerkSystem.updateDisplay(player, PERK, playing && overtime, 0, overtime ? 0 : shown, 0);
            DISPLAYS.put(id, new Display(player, now, overtime, playing));
        }
    }

    private static final TagKey<EntityType<?>> PERK_AMMO = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo"));
    private static final TagKey<EntityType<?>> PERK_STATIONARY = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo_no_move"));

    /**
     * Tries one entity of the damage source first and falls back to the other, so both thrown and
     * owned damage can resolve to a player.
     */
    private static ServerPlayer damageOwner(DamageSource source) {
        ServerPlayer owner = attackOwner(source.m_7639_());
        return owner != null ? owner : attackOwner(source.m_7640_());
    }

    /**
     * Walks up the owner chain for at most 8 steps, and the visited set stops loops. Only
     * projectiles and entities in the two forge ammo tags are followed, and a removed entity ends
     * the walk with null.
     */
    private static ServerPlayer attackOwner(Entity entity) {
        Set<UUID> visited = new HashSet<>();
        for (int depth = 0; entity != null && depth < 8 && visited.add(entity.m_20148_()); depth++) {
            if (entity instanceof ServerPlayer player) return player;
            if (entity.m_213877_()) return null;
            boolean projectile = entity instanceof Projectile;
            if (!projectile && !entity.m_6095_().m_204039_(PERK_AMMO) && !entity.m_6095_().m_204039_(PERK_STATIONARY)) return null;
            Entity parent = projectile ? ((Projectile) entity).m_19749_() : null;
            // When there is no projectile owner, the OWNER_UUID stored as a UUID value or a string
            // is used; a malformed string ends the walk with null.
            if (parent == null) {
                CompoundTag tag = entity.getPersistentData();
                UUID id;
                try {
                    id = tag.m_128403_("OWNER_UUID") ? tag.m_128342_("OWNER_UUID")
                            : UUID.fromString(tag.m_128461_("OWNER_UUID"));
                } catch (IllegalArgumentException invalidOwner) {
                    return null;
                }
                MinecraftServer server = entity.m_20194_();
                if (server == null) return null;
                // Online players are looked up first, then any entity with that UUID in the same
                // level.
                parent = server.m_6846_().m_11259_(id);
                if (parent == null && entity.m_9236_() instanceof ServerLevel level) parent = level.m_8791_(id);
            }
            entity = parent;
        }
        return null;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void damage(LivingHurtEvent event) {
        if (event.isCanceled()) return;
        ServerPlayer attacker = damageOwner(event.getSource());
        // Skips self-damage, inactive attackers, cross-dimension hits, players without the perk,
        // and non-finite or non-positive amounts.
        if (attacker == null || event.getEntity() == attacker || !attacker.m_6084_() || attacker.m_5833_()
                || attacker.m_213877_() || attacker.m_9236_() != event.getEntity().m_9236_()
                || !CullingPerkSystem.hasPerk(attacker, PERK)
                || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) {
            return;
        }
        // Damage in one damage-type tag, and of one damage type, keeps its amount unchanged.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)
                || event.getSource().m_276093_(DamageTypes.f_268440_)) return;
        event.setAmount((float) (event.getAmount() * (isOvertime(attacker) ? 1.20D : 0.90D)));
    }

    /**
     * Runs at highest priority, so it edits the pending cooldown before other listeners see the
     * effect being applied.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void nativeCooldown(MobEffectEvent.Applicable event) {
        if (event.getResult() == Event.Result.DENY
                || !(event.getEntity() instanceof ServerPlayer player) || !isOvertime(player)) {
            return;
        }
        MobEffectInstance incoming = event.getEffectInstance();
        if (incoming == null || !DRIVER.equals(ForgeRegistries.MOB_EFFECTS.getKey(incoming.m_19544_()))) return;
        // Acts only when the technique-start procedure is on the current call stack, so other ways
        // of applying the same effect are left alone.
        if (!CALLERS.walk(frames -> frames.anyMatch(f -> START.equals(f.getClassName())))) return;
        CompoundTag tag = player.getPersistentData();
        int skill = (int) Math.round(tag.m_128459_("skill"));
        // Domain casts, a skill value whose remainder mod 100 is 20, and anything the classifier
        // doesn't report as a cursed technique keep the full cooldown.
        if (Math.floorMod(skill, 100) == 20 || tag.m_128471_("jjr_domain_cast_cooldown_pending")
                || !isCursedTechnique(player)) {
            return;
        }
        if (!tag.m_128425_(PENDING, 3)) return;
        int full = tag.m_128451_(PENDING);
        int reduced = techniqueCooldownTicks(player, full);
        tag.m_128405_(PENDING, reduced);
        // COOLDOWN_TICKS is rewritten only when it still equals the full pending value, so a value
        // already changed elsewhere is kept. Example: 200 pending becomes 100 in both tags.
        if (tag.m_128459_("COOLDOWN_TICKS") == (double) full) tag.m_128347_("COOLDOWN_TICKS", reduced);
    }

    /**
     * The classifier's result must be 1 to count; any failure prints one warning per server run
     * and counts as not a technique.
     */
    private static boolean isCursedTechnique(ServerPlayer player) {
        try {
            if (effectKind == null) {
                effectKind = Class.forName("com.jujutsurebalanced.CooldownResolver")
                        .getMethod("resolveConfiguredEffectKind", Entity.class);
            }
            return ((Number) effectKind.invoke(null, player)).intValue() == 1;
        } catch (ReflectiveOperationException | LinkageError failure) {
            if (!warnedCooldown) {
                warnedCooldown = true;
                System.err.println("[Culling Overtime] Technique cooldown classification failed: " + failure);
            }
            return false;
        }
    }

    /**
     * Drops the cached entries so the next tick resends the HUD; with the perk, reading the data
     * also resets the counter for a new roll or round.
     */
    @SubscribeEvent
    public static void changed(CullingPerkSystem.Changed event) {
        TICKS.remove(event.player().m_20148_());
        DISPLAYS.remove(event.player().m_20148_());
        if (!CullingPerkSystem.hasPerk(event.player(), PERK)) CullingPerkSystem.clearDisplay(event.player(), PERK);
        else data(event.player());
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // Copies the overtime compound onto the new entity, so progress survives respawn, and then
        // clears caches tied to the old player object.
        CompoundTag original = event.getOriginal().getPersistentData().m_128469_(PERSISTED);
        if (original.m_128425_(ROOT, 10)) {
            CompoundTag replacement = event.getEntity().getPersistentData();
            if (!replacement.m_128425_(PERSISTED, 10)) replacement.m_128365_(PERSISTED, new CompoundTag());
            replacement.m_128469_(PERSISTED).m_128365_(ROOT, original.m_128469_(ROOT).m_6426_());
        }
        clearRuntime(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearRuntime(event.getEntity().m_20148_());
    }

    private static void clearRuntime(UUID id) {
        TICKS.remove(id);
        DISPLAYS.remove(id);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        TICKS.clear();
        DISPLAYS.clear();
    }

    private record TickStamp(ServerPlayer player, int tick) {}
    private record Display(ServerPlayer player, int tick, boolean overtime, boolean playing) {}
}
