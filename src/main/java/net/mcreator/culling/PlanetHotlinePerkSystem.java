/*
 * Gives players who hold the planet_hotline perk 1.5x knockback on their hits, and an endless
 * level-2 star rage while they stand inside their own active domain. onHurt records the latest
 * qualifying hit per target, and onKnockback scales the push for hits landed in the same server
 * tick. Hits dealt from inside the range attack procedure are queued instead and rescaled either
 * just before the target's next living tick or at the end of the server tick. Player ticks install
 * or remove star rage, keeping the displaced effect in persistent data. All static maps are purged
 * on logout and on server stop.
 */
package net.mcreator.culling;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlanetHotlinePerkSystem {
    /**
     * SAVE is the persistent-data key holding the effect displaced by star rage, and RANGE_ATTACK
     * is the class name matched against stack frames.
     */
    private static final String PERK = "planet_hotline", SAVE = "CullingPlanetHotlineStarRage", RANGE_ATTACK = "net.mcreator.jujutsucraft.procedures.RangeAttackProcedure";
    /**
     * Persistent-data keys for a marker position kept on the target; finishNativeHit compares and
     * shifts these values.
     */
    private static final String[] OLD_POSITION = {"old_x_position", "old_y_position", "old_z_position"};
    /**
     * Entity-type tags that let non-projectile ammo entities stay in an ownership chain.
     */
    private static final TagKey<EntityType<?>> AMMO = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo")),
            STATIONARY_AMMO = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo_no_move"));
    /**
     * One entry per target UUID, where a newer hit replaces the older one; endTick clears it every
     * server tick.
     */
    private static final Map<UUID, Hit> LAST_HITS = new HashMap<>();
    /**
     * Each entry keeps the marker position at hurt time and the hurt event, so cancellation and
     * amount can be checked again when the hit is finished.
     */
    private static final Map<UUID, NativeHit> NATIVE_HITS = new HashMap<>();
    /**
     * The star rage instance this class installed, compared by identity: an instance only counts
     * as installed at amplifier 2 with duration above 1,000,000,000. After a restart the map is
     * empty, so a saved tag plus such an effect is adopted again; otherwise the saved effect is
     * restored.
     */
    private static final Map<UUID, MobEffectInstance> OWNED = new HashMap<>();
    private static final StackWalker WALKER = StackWalker.getInstance();
    private PlanetHotlinePerkSystem() {}
    /**
     * tick is the server tick count at the moment the hit landed.
     */
    private record Hit(LivingEntity target, ServerPlayer attacker, int tick) {}
    private record NativeHit(Hit hit, Vec3 marker, LivingHurtEvent event) {}
    private static boolean enabled(ServerPlayer player) { return player.m_6084_() && !player.m_213877_() && !player.m_5833_() && CullingPerkSystem.hasPerk(player, PERK); }
    private static MobEffect effect(String path) { return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", path)); }
    // True while the call stack passes through the jujutsucraft range attack procedure.
    private static boolean nativeHitbox() { return WALKER.walk(frames -> frames.anyMatch(f -> RANGE_ATTACK.equals(f.getClassName()))); }
    /**
     * Walks from an entity toward the player behind it, at most 8 steps, and stops on a repeated
     * UUID so ownership cycles end. Non-projectiles continue only if tagged as ammo. A projectile
     * with no owner, or a tagged entity, falls back to OWNER_UUID in persistent data, stored
     * either as a UUID or as a string; it is looked up among online players, then in the entity's
     * level. Removed entities and malformed ids give null. Example: arrow → its owner → the player
     * returned on the next step.
     */
    private static ServerPlayer owner(Entity entity) { Set<UUID> visited = new HashSet<>(); for (int depth = 0; entity != null && depth < 8 && visited.add(entity.m_20148_()); depth++) { if (entity instanceof ServerPlayer player) return player; if (entity.m_213877_()) return null; boolean projectile = entity instanceof Projectile; if (!projectile && !entity.m_6095_().m_204039_(AMMO) && !entity.m_6095_().m_204039_(STATIONARY_AMMO)) return null; Entity parent = projectile ? ((Projectile) entity).m_19749_() : null; if (parent == null) { CompoundTag tag = entity.getPersistentData(); UUID id; try { id = tag.m_128403_("OWNER_UUID") ? tag.m_128342_("OWNER_UUID") : UUID.fromString(tag.m_128461_("OWNER_UUID")); } catch (IllegalArgumentException invalidOwner) { return null; } MinecraftServer server = entity.m_20194_(); if (server == null) return null; parent = server.m_6846_().m_11259_(id); if (parent == null && entity.m_9236_() instanceof ServerLevel level) parent = level.m_8791_(id); } entity = parent; } return null; }
    /**
     * Lowest priority, so it sees the final amount and cancellation. Sourceless combat damage of
     * that type is skipped. Any older record for the target is dropped before the new hit is
     * checked. A hit is stored only for an enabled attacker who is not the target and is in the
     * same level.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void onHurt(LivingHurtEvent event) { LivingEntity target = event.getEntity(); if (target.m_9236_().m_5776_() || event.getAmount() <= 0 || event.isCanceled()) return; if (event.getSource().m_7639_() == null && event.getSource().m_7640_() == null && event.getSource().m_276093_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_combat")))) return; ServerPlayer attacker = owner(event.getSource().m_7639_()); if (attacker == null) attacker = owner(event.getSource().m_7640_()); LAST_HITS.remove(target.m_20148_()); NATIVE_HITS.remove(target.m_20148_()); if (attacker != null && attacker != target && enabled(attacker) && attacker.m_9236_() == target.m_9236_()) { Hit hit = new Hit(target, attacker, attacker.m_20194_().m_129921_()); LAST_HITS.put(target.m_20148_(), hit); if (nativeHitbox()) NATIVE_HITS.put(target.m_20148_(), new NativeHit(hit, marker(target), event)); } }
    /**
     * Returns early inside the range attack, whose pushes finishNativeHit handles instead.
     * Otherwise it scales only when the recorded hit is for this same entity and from the current
     * tick, e.g. 0.4 → 0.6.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void onKnockback(LivingKnockBackEvent event) { if (event.getEntity().m_9236_().m_5776_() || nativeHitbox()) return; Hit hit = LAST_HITS.get(event.getEntity().m_20148_()); if (hit != null && hit.target() == event.getEntity() && enabled(hit.attacker()) && hit.tick() == hit.attacker().m_20194_().m_129921_()) event.setStrength(event.getStrength() * 1.5F); }
    /**
     * Missing keys read as 0.
     */
    private static Vec3 marker(LivingEntity target) { CompoundTag data = target.getPersistentData(); return new Vec3(data.m_128459_(OLD_POSITION[0]), data.m_128459_(OLD_POSITION[1]), data.m_128459_(OLD_POSITION[2])); }
    private static boolean finite(Vec3 vector) { return Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_); }
    // Scales the push the range attack applied by 1.5 when the target's velocity matches the marker displacement.
    private static void finishNativeHit(UUID targetId) { NativeHit pending = NATIVE_HITS.remove(targetId); if (pending == null) return; Hit hit = pending.hit(); LivingEntity target = hit.target(); int age = hit.attacker().m_20194_().m_129921_() - hit.tick(); if (age < 0 || age > 1 || !target.m_6084_() || target.m_213877_() || target.m_9236_() != hit.attacker().m_9236_() || !enabled(hit.attacker()) || pending.event().isCanceled() || pending.event().getAmount() <= 0) return; Vec3 push = pending.marker().m_82546_(marker(target)), velocity = target.m_20184_(); if (!finite(push) || !finite(velocity) || push.m_82556_() < 1.0E-12 || push.m_82557_(velocity) > 1.0E-10 * Math.max(1.0, push.m_82556_())) return; target.m_20256_(push.m_82490_(1.5)); target.f_19864_ = true; CompoundTag data = target.getPersistentData(); data.m_128347_(OLD_POSITION[0], data.m_128459_(OLD_POSITION[0]) - push.f_82479_ * 0.5); data.m_128347_(OLD_POSITION[1], data.m_128459_(OLD_POSITION[1]) - push.f_82480_ * 0.5); data.m_128347_(OLD_POSITION[2], data.m_128459_(OLD_POSITION[2]) - push.f_82481_ * 0.5); }
    /**
     * Highest priority, so the push is rescaled before the target's own tick moves it. The push is
     * the marker's change since the hit. It is used only within one tick of the hit, and only if
     * the target's velocity matches it. Then velocity becomes 1.5x the push, and the marker shifts
     * by half the push. Example: a push of 0.4 on x gives velocity 0.6 and moves the marker x by
     * another 0.2.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void beforeLivingTick(LivingEvent.LivingTickEvent event) { if (!event.getEntity().m_9236_().m_5776_()) finishNativeHit(event.getEntity().m_20148_()); }
    /**
     * Iterates a copy because finishNativeHit removes entries. It finishes hits whose target did
     * not tick, then clears LAST_HITS so knockback scaling cannot carry into the next tick.
     */
    @SubscribeEvent public static void endTick(TickEvent.ServerTickEvent event) { if (event.phase != TickEvent.Phase.END) return; for (UUID id : List.copyOf(NATIVE_HITS.keySet())) finishNativeHit(id); LAST_HITS.clear(); }
    /**
     * The domain case requires the perk, no unstable effect, and standing inside one's own active
     * domain; reconciliation runs on every end phase. The display refreshes every 10 ticks.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void playerTick(TickEvent.PlayerTickEvent event) { if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return; MobEffect star = effect("star_rage"); if (star == null) return; boolean active = enabled(player); MobEffect unstableEffect = effect("unstable"); boolean unstable = unstableEffect != null && player.m_21023_(unstableEffect), domain = active && !unstable && BindingVowDomainTracker.isOwnDomainActive(player) && BindingVowDomainTracker.isInsideOwnDomain(player); reconcileStarRage(player, star, domain, unstable); if (player.f_19797_ % 10 == 0) { if (active) CullingPerkSystem.updateDisplay(player, PERK, true, 0, 0, 0); else CullingPerkSystem.clearDisplay(player, PERK); } }
    // Installs an endless level-2 star rage inside the player's own domain and restores the saved previous effect afterwards.
    private static void reconcileStarRage(ServerPlayer player, MobEffect star, boolean domain, boolean unstable) { CompoundTag data = player.getPersistentData(); MobEffectInstance current = player.m_21124_(star), installed = OWNED.get(player.m_20148_()); if (installed == null && data.m_128441_(SAVE)) { if (current != null && current.m_19564_() == 2 && current.m_19557_() > 1_000_000_000) OWNED.put(player.m_20148_(), installed = current); else { restorePrevious(player, star, unstable); current = player.m_21124_(star); } } if (installed != null && (current != installed || current.m_19564_() != 2 || current.m_19557_() <= 1_000_000_000)) { OWNED.remove(player.m_20148_()); restorePrevious(player, star, unstable); current = player.m_21124_(star); installed = null; } if (!domain) { if (installed != null) { player.m_21195_(star); OWNED.remove(player.m_20148_()); restorePrevious(player, star, unstable); } return; } if (installed != null || current != null && current.m_19564_() >= 2) return; CompoundTag saved = new CompoundTag(); saved.m_128356_("At", player.m_284548_().m_46467_()); if (current != null) saved.m_128365_("Previous", current.m_19555_(new CompoundTag())); data.m_128365_(SAVE, saved); if (current != null) player.m_21195_(star); player.m_7292_(new MobEffectInstance(star, Integer.MAX_VALUE, 2, false, false, true)); MobEffectInstance added = player.m_21124_(star); if (added != null && added.m_19564_() == 2 && added.m_19557_() > 1_000_000_000) OWNED.put(player.m_20148_(), added); else restorePrevious(player, star, unstable); }
    /**
     * Removes the saved tag first, so a restore runs at most once; an unstable or dead player
     * simply loses the saved effect. The saved duration is reduced by the game time elapsed, e.g.
     * 600 saved 200 ticks ago → 400. The effect is re-added only if it is infinite or still
     * running, and only if any current star rage is weaker.
     */
    private static void restorePrevious(ServerPlayer player, MobEffect star, boolean unstable) { CompoundTag data = player.getPersistentData(); if (!data.m_128441_(SAVE)) return; CompoundTag saved = data.m_128469_(SAVE); data.m_128473_(SAVE); if (unstable || !player.m_6084_()) return; if (saved.m_128441_("Previous")) { CompoundTag previous = saved.m_128469_("Previous").m_6426_(); long elapsed = Math.max(0, player.m_284548_().m_46467_() - saved.m_128454_("At")); ageEffect(previous, elapsed); MobEffectInstance restored = MobEffectInstance.m_19560_(previous), previousNow = player.m_21124_(star); if (restored != null && (restored.m_267577_() || restored.m_19557_() > 0) && (previousNow == null || previousNow.m_19564_() < restored.m_19564_())) player.m_7292_(restored); } }
    /**
     * A duration of -1 is left untouched; others are clamped at 0. Nested hidden effects are aged
     * the same way.
     */
    private static void ageEffect(CompoundTag effect, long elapsed) { int duration = effect.m_128451_("Duration"); if (duration != -1) effect.m_128405_("Duration", (int) Math.max(0, duration - elapsed)); if (effect.m_128441_("HiddenEffect")) ageEffect(effect.m_128469_("HiddenEffect"), elapsed); }
    /**
     * Passing domain false strips an installed star rage and restores the saved effect before the
     * player leaves. Hits where the player is either target or attacker are then discarded.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (!(event.getEntity() instanceof ServerPlayer player)) return; MobEffect star = effect("star_rage"); if (star != null) reconcileStarRage(player, star, false, false); UUID id = player.m_20148_(); LAST_HITS.entrySet().removeIf(e -> e.getKey().equals(id) || e.getValue().attacker() == player); NATIVE_HITS.entrySet().removeIf(e -> e.getKey().equals(id) || e.getValue().hit().attacker() == player); OWNED.remove(id); }
    /**
     * The static maps hold entity references, so they are emptied before another server starts in
     * the same process.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { LAST_HITS.clear(); NATIVE_HITS.clear(); OWNED.clear(); }
}
