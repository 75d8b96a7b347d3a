/*
 * Gives a player with the tenth_treasure perk one revival per game: a lethal hit is cancelled and
 * the player is frozen for a short stun, then killed, and a Mahoraga summon fights in their place
 * while they spectate it. If the summon is still alive when its timer runs out, the player is
 * revived where it stands; otherwise they stay a spectator. Every stage lives in the static
 * SESSIONS map and is advanced by serverTick, one phase after another. Each stage is also written
 * to the player's persisted NBT, so recover can rebuild a session after a restart or a rejoin.
 * Event handlers protect the stunned player and stop the summon from attacking or targeting
 * allies.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TenthTreasurePerkSystem {
    /**
     * Perk id passed to CullingPerkSystem and RevivalPerkSystem for ownership, enablement and HUD
     * updates.
     */
    private static final String PERK = "tenth_treasure";
    private static final String PERSISTED = "PlayerPersisted";
    private static final String ROOT = "CullingTenthTreasure";
    /**
     * Session phases, stored as the "Stage" int in NBT; a stored 0 means there is no session.
     */
    private static final int STUN = 1;
    private static final int DYING = 2;
    private static final int WAITING = 3;
    /**
     * Active sessions keyed by player UUID, holding at most one per player; this state exists only
     * in memory and save/recover mirror it to NBT.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Last HUD state sent by readyTick for each player, kept so the display is only re-sent when
     * something changes.
     */
    private static final Map<UUID, ReadyDisplay> READY_DISPLAYS = new HashMap<>();
    /**
     * Chunk ticket type used to keep the summon's chunk loaded; each ticket is keyed by the
     * session's player UUID.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9462_("culling_tenth_treasure", UUID::compareTo);
    private static final ResourceLocation MAHORAGA = new ResourceLocation("jujutsucraft", "eight_handled_sword_divergent_sila_divine_general_mahoraga");

    private TenthTreasurePerkSystem() {
    }

    /**
     * Returns the PlayerPersisted/CullingTenthTreasure compound, creating either level when it is
     * missing or not a compound (NBT type 10), so callers can write into it without null checks.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_(PERSISTED, 10)) {
            root.m_128365_(PERSISTED, new CompoundTag());
        }
        CompoundTag kept = root.m_128469_(PERSISTED);
        if (!kept.m_128425_(ROOT, 10)) {
            kept.m_128365_(ROOT, new CompoundTag());
        }
        return kept.m_128469_(ROOT);
    }

    /**
     * Uses overworld game time as a single clock, so deadlines stay comparable when the player or
     * the summon changes dimension.
     */
    private static long now(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    /**
     * A session is valid only while the game serial, the round serial and the round-running flag
     * all match what the Session recorded when it was created; a new round, a new game or a round
     * starting or ending makes it stale.
     */
    private static boolean current(Session s) {
        return s.game == BindingVowState.getGameSerial(s.server) && s.round == BindingVowState.getRoundSerial(s.server)
                && s.startedInRound == BestOfThreeSystem.isRoundRunning(s.server);
    }

    /**
     * Sessions started outside a running round never count the player as alive, even while a
     * revival is pending.
     */
    public static boolean countsAsAlive(ServerPlayer player) {
        Session s = SESSIONS.get(player.m_20148_());
        return s != null && s.startedInRound && current(s);
    }

    public static boolean hasPendingRevival(ServerPlayer player) {
        Session s = SESSIONS.get(player.m_20148_());
        return s != null && current(s);
    }

    /**
     * Only true when no session exists and every condition in available holds.
     */
    public static boolean canActivate(ServerPlayer player) {
        return !SESSIONS.containsKey(player.m_20148_()) && available(player);
    }

    /**
     * Spent means "Used" is set and was stamped with the current game's number, so a new game
     * makes the perk usable again.
     */
    public static boolean isSpent(ServerPlayer player) {
        CullingPerkRules.State perk = CullingPerkSystem.state(player);
        CompoundTag data = data(player);
        return perk != null && data.m_128471_("Used") && data.m_128451_("UsedGame") == perk.game();
    }

    /**
     * Dropping the cached entry forces readyTick to resend on its next pass, even if this call
     * sends nothing.
     */
    public static void refreshDisplay(ServerPlayer player) {
        READY_DISPLAYS.remove(player.m_20148_());
        if (!SESSIONS.containsKey(player.m_20148_()) && CullingPerkSystem.hasPerk(player, PERK)) {
            CullingPerkSystem.updateDisplay(player, PERK, player.m_6084_() && available(player), 0, 0, RevivalPerkSystem.displayMode(player, PERK, isSpent(player)));
        }
    }

    /**
     * All conditions must hold: in combat, perk owned and enabled, not removed or spectating, in
     * survival mode, and either no round running or an elimination round active for this player. A
     * "Used" flag from an earlier game does not block activation.
     */
    private static boolean available(ServerPlayer player) {
        CullingPerkRules.State perk = CullingPerkSystem.state(player);
        CompoundTag data = data(player);
        return RevivalPerkSystem.isInCombat(player) && perk != null && perk.has(PERK) && RevivalPerkSystem.isEnabled(player, PERK)
                && !player.m_213877_() && !player.m_5833_() && player.f_8941_.m_9290_() == GameType.SURVIVAL
                && (!BestOfThreeSystem.isRoundRunning(player.m_20194_()) || BestOfThreeSystem.isEliminationRoundActive(player))
                && (!data.m_128471_("Used") || data.m_128451_("UsedGame") != perk.game());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void perksChanged(CullingPerkSystem.Changed event) {
        refreshDisplay(event.player());
    }

    /**
     * Sends the ready state at the end of each player tick, but only when the player, readiness,
     * mode or perk roll differs from the cached ReadyDisplay. Players inside a session are skipped
     * because the session drives their HUD.
     */
    @SubscribeEvent
    public static void readyTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || SESSIONS.containsKey(player.m_20148_())) {
            return;
        }

        CullingPerkRules.State state = CullingPerkSystem.state(player);
        ReadyDisplay old = READY_DISPLAYS.get(player.m_20148_());
        if (state != null && state.has(PERK)) {
            boolean ready = player.m_6084_() && available(player);
            int mode = RevivalPerkSystem.displayMode(player, PERK, isSpent(player));
            // Checking identity with old.player != player catches the new ServerPlayer object
            // created on respawn, even when every other field is unchanged.
            if (old == null || old.player != player || old.ready != ready || old.mode != mode || !old.roll.equals(state.roll())) {
                CullingPerkSystem.updateDisplay(player, PERK, ready, 0, 0, mode);
                READY_DISPLAYS.put(player.m_20148_(), new ReadyDisplay(player, state.roll(), ready, mode));
            }
        } else if (READY_DISPLAYS.remove(player.m_20148_()) != null) {
            CullingPerkSystem.clearDisplay(player, PERK);
        }
    }

    /**
     * Runs at HIGH priority and skips deaths that are already cancelled, so the perk only triggers
     * on a death that would otherwise go ahead.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void lethal(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        Session existing = SESSIONS.get(player.m_20148_());
        // A death during STUN is cancelled again with health reset to 1. During DYING or WAITING
        // the death goes ahead, which is how the forced kill in serverTick takes effect.
        if (existing != null) {
            if (existing.phase == STUN) {
                event.setCanceled(true);
                player.m_21153_(1.0F);
            }
            return;
        }

        // RevivalPerkSystem.shouldActivate gets the final say, after the local availability check.
        if (!available(player) || !RevivalPerkSystem.shouldActivate(player, PERK)) {
            return;
        }

        event.setCanceled(true);
        player.m_21153_(1.0F);
        Session s = new Session(player);
        s.phase = STUN;
        // The stun lasts 60 game ticks, matching the 60-tick stun effect applied below.
        s.deadline = now(s.server) + 60L;
        s.source = event.getSource();
        SESSIONS.put(s.id, s);

        // Marks the perk as used in this game right away, so isSpent holds even if the session
        // later ends early.
        CompoundTag data = data(player);
        data.m_128379_("Used", true);
        data.m_128405_("UsedGame", s.game);
        // The attacker UUID is stored so recover can rebuild a damage source that credits the same
        // killer after a restart.
        data.m_128473_("Attacker");
        if (event.getSource().m_7639_() != null) {
            data.m_128362_("Attacker", event.getSource().m_7639_().m_20148_());
        }

        MobEffect stun = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "stun"));
        if (stun != null) {
            player.m_7292_(new MobEffectInstance(stun, 60, 0, false, false, true));
        }
        // The session is saved before the HUD is forced, so the stored stage matches what the
        // player sees.
        save(s);
        publish(s, true);
        AvengerPerkNetwork.activate(player, PERK);
    }

    /**
     * Only STUN sessions that are still current give protection; DYING and WAITING players can be
     * hurt.
     */
    private static boolean isInProtectedStun(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            Session s = SESSIONS.get(player.m_20148_());
            return s != null && s.phase == STUN && current(s);
        }
        return false;
    }

    /**
     * Cancels attacks on a stunned player and attacks made by one. It also cancels hits whose
     * source traces back to a WAITING session's summon or owner when the target is allied with
     * that session.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectStunAndAllies(LivingAttackEvent event) {
        if (isInProtectedStun(event.getEntity()) || isInProtectedStun(event.getSource().m_7639_())) {
            event.setCanceled(true);
            return;
        }

        Session summon = sourceSession(event.getSource());
        if (summon != null && allied(summon, event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * The hurt, damage, knockback and interaction handlers repeat the stun check at each later
     * stage, so a hit that gets past the attack event still does nothing.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectStunHurt(LivingHurtEvent event) {
        if (isInProtectedStun(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectStunDamage(LivingDamageEvent event) {
        if (isInProtectedStun(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectStunKnockback(LivingKnockBackEvent event) {
        if (isInProtectedStun(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void stunInteraction(PlayerInteractEvent event) {
        if (event.isCancelable() && isInProtectedStun(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * At LOWEST priority only non-player deaths that no earlier handler cancelled are looked at.
     * The copied list lets finish change SESSIONS during the loop.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void summonDied(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity() instanceof ServerPlayer) {
            return;
        }

        for (Session s : List.copyOf(SESSIONS.values())) {
            if (s.phase == WAITING && event.getEntity().m_20148_().equals(s.mahoraga)) {
                CullingMod.queueServerWork(1, () -> {
                    // After the queued delay the check runs again: the same session object must
                    // still be registered, and the entity must still be dead or removed. A death
                    // that was reverted in the meantime does not end the session.
                    if (SESSIONS.get(s.id) == s && (!event.getEntity().m_6084_() || event.getEntity().m_213877_())) {
                        finish(s, false);
                    }
                });
            }
        }
    }

    /**
     * Follows the chain of owners from the damage source for up to 4 hops, moving through
     * projectile owners or the "OWNER_UUID" persistent string, and returns the first WAITING
     * session whose summon or player is in that chain. A malformed owner string ends the search
     * with null.
     */
    private static Session sourceSession(DamageSource source) {
        if (SESSIONS.isEmpty()) {
            return null;
        }
        // Falls back to the direct entity when there is no causing entity, for example a
        // projectile without a recorded attacker.
        Entity entity = source.m_7639_() != null ? source.m_7639_() : source.m_7640_();
        for (int depth = 0; entity != null && depth < 4; depth++) {
            for (Session s : SESSIONS.values()) {
                if (current(s) && s.phase == WAITING && (entity.m_20148_().equals(s.mahoraga) || entity.m_20148_().equals(s.id))) {
                    return s;
                }
            }
            if (entity instanceof Projectile projectile && projectile.m_19749_() != null) {
                entity = projectile.m_19749_();
            } else {
                String owner = entity.getPersistentData().m_128461_("OWNER_UUID");
                try {
                    entity = owner.isEmpty() ? null : find(entity.m_20194_(), UUID.fromString(owner));
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Searches every loaded level, because the summon or the attacker may be in a different
     * dimension from the session's stored level.
     */
    private static Entity find(MinecraftServer server, UUID id) {
        if (server == null || id == null) {
            return null;
        }
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Decides, in order: the session's own player is always allied; when both sides have a
     * CullingBo3Team string, equality alone decides, overriding vanilla teams; next vanilla team
     * alliance; last, an entity whose "OWNER_UUID" names an online player counts as allied if that
     * owner is the session player or allied with it.
     */
    private static boolean allied(Session s, LivingEntity entity) {
        if (entity.m_20148_().equals(s.id)) {
            return true;
        }
        if (entity instanceof ServerPlayer other) {
            String roundTeam = other.getPersistentData().m_128469_(PERSISTED).m_128461_("CullingBo3Team");
            if (!s.team.isEmpty() && !roundTeam.isEmpty()) {
                return s.team.equals(roundTeam);
            }
        }
        if (s.player != null && s.player.m_7307_(entity)) {
            return true;
        }
        String owner = entity.getPersistentData().m_128461_("OWNER_UUID");
        try {
            ServerPlayer other = owner.isEmpty() ? null : s.server.m_6846_().m_11259_(UUID.fromString(owner));
            return other != null && (other.m_20148_().equals(s.id) || alliedPlayer(s, other));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Same team rules, for owners found through OWNER_UUID; an empty session team never matches
     * here.
     */
    private static boolean alliedPlayer(Session s, ServerPlayer other) {
        String team = other.getPersistentData().m_128469_(PERSISTED).m_128461_("CullingBo3Team");
        return (!s.team.isEmpty() && s.team.equals(team)) || (s.player != null && s.player.m_7307_(other));
    }

    /**
     * Drops any new target the summon picks that is allied with its session, so it never
     * deliberately goes after its owner's side.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void target(LivingChangeTargetEvent event) {
        for (Session s : SESSIONS.values()) {
            if (s.phase == WAITING && current(s) && event.getEntity().m_20148_().equals(s.mahoraga)
                    && event.getNewTarget() != null && allied(s, event.getNewTarget())) {
                event.setNewTarget(null);
            }
        }
    }

    /**
     * Called from outside once the DYING kill is confirmed; returns true only when a current DYING
     * session takes over. The dying player object is kept as original for completeTenthTreasure.
     */
    public static boolean onConfirmedDeath(ServerPlayer original) {
        Session s = SESSIONS.get(original.m_20148_());
        if (s == null || s.phase != DYING || !current(s)) {
            return false;
        }
        s.original = original;
        startMahoraga(s);
        return true;
    }

    /**
     * Public hook used while the player respawns, putting them into spectator mode at the
     * session's stored position and level.
     */
    public static void prepareSpectator(ServerPlayer player) {
        Session s = SESSIONS.get(player.m_20148_());
        if (s == null || !current(s)) {
            return;
        }
        s.player = player;
        player.m_143403_(GameType.SPECTATOR);
        ServerLevel level = s.server.m_129880_(s.level);
        if (level != null) {
            player.m_8999_(level, s.position.f_82479_, s.position.f_82480_, s.position.f_82481_, s.yaw, s.pitch);
        }
    }

    /**
     * Moves a DYING session to WAITING. A dead player is respawned first, the summon is spawned at
     * the stored position, then it is configured, teamed, ticketed and added to the level. Any
     * failure along the way ends the session without revival.
     */
    private static void startMahoraga(Session s) {
        ServerPlayer player = s.server.m_6846_().m_11259_(s.id);
        if (player == null) {
            finish(s, false);
            return;
        }
        if (!player.m_6084_()) {
            player = s.server.m_6846_().m_11236_(player, false);
        }
        s.player = player;
        CullingCombatLivesSystem.prepareTenthTreasureSpectator(player);
        ServerLevel level = s.server.m_129880_(s.level);
        if (level == null) {
            finish(s, false);
            return;
        }
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(MAHORAGA);
        Entity created = type == null ? null : type.m_20615_(level);
        if (!(created instanceof Mob mob)) {
            finish(s, false);
            return;
        }
        mob.m_7678_(s.position.f_82479_, s.position.f_82480_, s.position.f_82481_, s.yaw, 0.0F);
        mob.m_6518_(level, level.m_6436_(BlockPos.m_274446_(s.position)), MobSpawnType.MOB_SUMMONED, null, null);

        // A missing friend_num (read as 0.0) is replaced with a random value from 1.0 up to just
        // under 2.0 and stored on the player. The summon gets the same value in all three keys, so
        // player and summon share one number.
        double friend = player.getPersistentData().m_128459_("friend_num");
        if (friend == 0.0) {
            friend = 1.0 + player.m_217043_().m_188500_();
            player.getPersistentData().m_128347_("friend_num", friend);
        }
        CompoundTag summonData = mob.getPersistentData();
        summonData.m_128359_("OWNER_UUID", s.id.toString());
        summonData.m_128347_("friend_num", friend);
        summonData.m_128347_("friend_num2", friend);
        summonData.m_128347_("friend_num_worker", friend);
        summonData.m_128379_("Ambush", true);
        summonData.m_128379_("Player", true);
        summonData.m_128379_("JujutsuSorcerer", player.getPersistentData().m_128471_("JujutsuSorcerer"));
        summonData.m_128379_("CurseUser", player.getPersistentData().m_128471_("CurseUser"));

        // The summon is set to never despawn, and its base attack gains three times the owner's
        // base attack; for example, base 10 with an owner base of 2 becomes 16.
        mob.m_21530_();
        AttributeInstance attack = mob.m_21051_(Attributes.f_22281_);
        AttributeInstance ownerAttack = player.m_21051_(Attributes.f_22281_);
        if (attack != null && ownerAttack != null) {
            attack.m_22100_(attack.m_22115_() + ownerAttack.m_22115_() * 3.0);
        }
        MobEffectInstance strength = player.m_21124_(MobEffects.f_19600_);
        MobEffectInstance resistance = player.m_21124_(MobEffects.f_19606_);
        if (strength != null) {
            mob.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, strength.m_19564_(), false, false));
        }
        // Resistance is given forever with an amplifier of at least 3: an owner amplifier of 5
        // stays 5, and no resistance effect gives 3.
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19606_, Integer.MAX_VALUE, Math.max(3, resistance == null ? 0 : resistance.m_19564_()), false, false));

        // Uses the player's scoreboard team when they have one, otherwise the stored Bo3 team
        // name; the summon only joins a team that exists.
        String teamName = player.m_5647_() == null ? s.team : player.m_5647_().m_5758_();
        PlayerTeam team = s.server.m_129896_().m_83489_(teamName);
        if (team != null) {
            s.server.m_129896_().m_6546_(mob.m_6302_(), team);
        }
        s.mahoraga = mob.m_20148_();
        s.phase = WAITING;
        s.deadline = now(s.server) + 400L;
        // The chunk is ticketed before the summon is added to the level, so its chunk stays loaded
        // from the start; if adding fails, finish releases the ticket.
        ticket(s, level, mob.m_146902_());
        if (!level.m_7967_(mob)) {
            finish(s, false);
            return;
        }
        mob.m_21153_(mob.m_21233_());
        // The camera attaches two ticks later, giving the client time to receive the new entity.
        s.cameraAt = now(s.server) + 2L;
        save(s);
        publish(s, true);
    }

    /**
     * Drives every session once per server tick, at the end phase. Players with stored stages are
     * recovered first, then each session is advanced by phase. Sessions that are stale, or whose
     * player is offline or lost the perk, are ended.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) {
            recover(player);
        }
        for (Session s : List.copyOf(SESSIONS.values())) {
            if (!current(s)) {
                discard(s);
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(s.id);
            if (player == null || !CullingPerkSystem.hasPerk(player, PERK)) {
                finish(s, false);
                continue;
            }
            s.player = player;
            if (s.phase == STUN) {
                // When the stun ends the session moves to DYING with a 10-tick deadline and kills
                // the player with maximum damage credited to the stored attacker. The
                // intentional-death flag is set only for this hit and is put back in the finally
                // block, even if hurt throws.
                if (now(server) >= s.deadline) {
                    s.phase = DYING;
                    s.deadline = now(server) + 10L;
                    save(s);
                    Entity killer = s.source == null ? null : s.source.m_7639_();
                    Holder.Reference<DamageType> holder = player.m_284548_().m_9598_().m_175515_(Registries.f_268580_)
                            .m_246971_(DamageTypes.f_286979_);
                    boolean intentional = player.getPersistentData().m_128471_("CullingIntentionalSelfDeath");
                    player.getPersistentData().m_128379_("CullingIntentionalSelfDeath", true);
                    try {
                        player.m_6469_(new DamageSource(holder, killer), Float.MAX_VALUE);
                    } finally {
                        player.getPersistentData().m_128379_("CullingIntentionalSelfDeath", intentional);
                    }
                } else {
                    // While stunned, the input flags are cleared, motion is zeroed and the player
                    // is snapped back once they drift more than 0.05 blocks (0.0025 squared
                    // distance) or change level.
                    player.getPersistentData().m_128379_("PRESS_Z", false);
                    player.getPersistentData().m_128379_("attack", false);
                    player.m_20256_(Vec3.f_82478_);
                    ServerLevel level = server.m_129880_(s.level);
                    if (level != null && (player.m_9236_() != level || player.m_20182_().m_82557_(s.position) > 0.0025)) {
                        player.m_8999_(level, s.position.f_82479_, s.position.f_82480_, s.position.f_82481_, s.yaw, s.pitch);
                    }
                }
            } else if (s.phase == DYING) {
                // If the player is still alive 10 ticks after the forced kill, the death did not
                // stick, so the session is dropped and the player carries on normally. If they are
                // dead and onConfirmedDeath never ran, the session ends without revival.
                if (now(server) > s.deadline) {
                    if (player.m_6084_()) {
                        discard(s);
                        CullingPerkSystem.updateDisplay(player, PERK, false, 0, 0, WAITING);
                    } else {
                        finish(s, false);
                    }
                }
            } else if (s.phase == WAITING) {
                ServerLevel level = server.m_129880_(s.level);
                if (level == null) {
                    finish(s, false);
                    continue;
                }
                // Keeps the chunk at the summon's last recorded position loaded, so it can be
                // found this tick; the ticket moves to its current chunk further down.
                ticket(s, level, new ChunkPos(BlockPos.m_274446_(s.position)));
                Entity found = find(server, s.mahoraga);
                if (!(found instanceof Mob mob)) {
                    // A fresh session ends as soon as the summon is missing. One rebuilt by
                    // recover gets a grace period while chunks load and ends on the 41st missing
                    // tick in a row.
                    if (!s.restored || ++s.missingTicks > 40) {
                        finish(s, false);
                    }
                    continue;
                }
                s.missingTicks = 0;
                if (s.restored) {
                    s.cameraAt = now(server) + 2L;
                    s.restored = false;
                }
                if (!mob.m_6084_() || mob.m_213877_()) {
                    finish(s, false);
                    continue;
                }
                // When the summon changes dimension the session follows it: the level key is
                // updated, the camera is reset, the spectator is teleported to it, and the camera
                // reattaches two ticks later.
                if (mob.m_9236_() != level) {
                    level = (ServerLevel) mob.m_9236_();
                    s.level = level.m_46472_();
                    s.cameraAt = now(server) + 2L;
                    player.m_9213_(player);
                    player.m_8999_(level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), mob.m_146908_(), mob.m_146909_());
                }
                s.position = mob.m_20182_();
                s.yaw = mob.m_146908_();
                s.pitch = mob.m_146909_();
                ticket(s, level, mob.m_146902_());
                player.m_143403_(GameType.SPECTATOR);
                if (now(server) >= s.cameraAt && player.m_8954_() != mob) {
                    player.m_9213_(mob);
                }
                if (mob.m_5448_() != null && allied(s, mob.m_5448_())) {
                    mob.m_6710_(null);
                }
                // Every 10 server ticks an idle summon targets the nearest living, non-creative,
                // non-spectator, non-allied player within 64 blocks (4096 squared distance) in its
                // level.
                if (mob.m_5448_() == null && server.m_129921_() % 10 == 0) {
                    ServerPlayer nearest = null;
                    double distance = 4096.0;
                    for (ServerPlayer enemy : level.m_6907_()) {
                        if (enemy.m_6084_() && !enemy.m_5833_() && !enemy.m_7500_() && !allied(s, enemy) && mob.m_20280_(enemy) < distance) {
                            nearest = enemy;
                            distance = mob.m_20280_(enemy);
                        }
                    }
                    if (nearest != null) {
                        mob.m_6710_(nearest);
                    }
                }
                // Reaching the deadline with the summon alive revives the player. Until then the
                // position is saved every 10 ticks, so a restart loses little movement.
                if (now(server) >= s.deadline) {
                    finish(s, true);
                } else if (server.m_129921_() % 10 == 0) {
                    save(s);
                }
            }
            // finish and discard remove the session, so the HUD is only refreshed for sessions
            // that are still running.
            if (SESSIONS.containsKey(s.id)) {
                publish(s, false);
            }
        }
    }

    /**
     * Ends a session: a stale one is simply discarded. Revival requires the summon to still be
     * alive, and the player comes back at the summon's position and level. The stage is reset,
     * tickets released and the camera returned before the outcome is applied. The summon is always
     * removed afterwards.
     */
    private static void finish(Session s, boolean revive) {
        if (!current(s)) {
            discard(s);
            return;
        }
        ServerPlayer player = s.server.m_6846_().m_11259_(s.id);
        // Falls back to the session's last known player object when the player list no longer has
        // them, as happens during logout.
        if (player == null) {
            player = s.player;
        }
        if (player == null) {
            discard(s);
            return;
        }
        Entity summon = find(s.server, s.mahoraga);
        if (revive && (!(summon instanceof LivingEntity living) || !living.m_6084_())) {
            revive = false;
        }
        if (revive) {
            s.position = summon.m_20182_();
            s.level = summon.m_9236_().m_46472_();
        }
        data(player).m_128405_("Stage", 0);
        SESSIONS.remove(s.id);
        releaseTicket(s);
        player.m_9213_(player);
        if (revive) {
            ServerLevel level = s.server.m_129880_(s.level);
            if (level != null) {
                player.m_8999_(level, s.position.f_82479_, s.position.f_82480_, s.position.f_82481_, s.yaw, s.pitch);
            }
            // Clears the Bo3 elimination flag before completeTenthTreasure runs, so the player
            // counts as back in the round.
            player.getPersistentData().m_128469_(PERSISTED).m_128379_("CullingBo3Eliminated", false);
            CullingCombatLivesSystem.completeTenthTreasure(player, s.original, true);
            player.m_143403_(GameType.SURVIVAL);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            player.m_21153_(player.m_21233_());
            restoreEnergy(player);
            player.m_5661_(Component.m_237113_("The Tenth Treasure has brought you back."), false);
        } else {
            CullingCombatLivesSystem.completeTenthTreasure(player, s.original, false);
            player.m_143403_(GameType.SPECTATOR);
            player.m_5661_(Component.m_237113_("Mahoraga fell. You will not revive."), false);
        }
        if (summon != null) {
            summon.m_146870_();
        }
        if (s.mahoraga != null) {
            s.server.m_129896_().m_83495_(s.mahoraga.toString());
        }
        CullingPerkSystem.updateDisplay(player, PERK, false, 0, 0, 0);
    }

    /**
     * Reaches the other mod's player capability through reflection, sets PlayerCursePower and
     * PlayerCursePowerChange to 0, then calls grantBonusCursedEnergy with 800. Any reflection or
     * runtime failure is logged and swallowed, so revival goes ahead without the energy change.
     */
    private static void restoreEnergy(ServerPlayer player) {
        try {
            Class<?> type = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            @SuppressWarnings({"rawtypes", "unchecked"})
            Capability cap = (Capability) type.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            Object vars = player.getCapability(cap).resolve().orElse(null);
            if (vars == null) {
                throw new IllegalStateException("Missing JJC capability");
            }
            vars.getClass().getField("PlayerCursePower").setDouble(vars, 0.0);
            vars.getClass().getField("PlayerCursePowerChange").setDouble(vars, 0.0);
            BlackFlashZoneSystem.grantBonusCursedEnergy(player, 800.0);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            LogUtils.getLogger().error("[Culling] Tenth Treasure CE restoration failed.", failure);
        }
    }

    /**
     * Unforced updates are limited to one every 20 ticks. The remaining time shown is at least 1,
     * so a deadline equal to the current tick still shows 1.
     */
    private static void publish(Session s, boolean force) {
        long tick = now(s.server);
        if (!force && tick - s.lastHud < 20L) {
            return;
        }
        s.lastHud = tick;
        if (s.player != null) {
            CullingPerkSystem.updateDisplay(s.player, PERK, true, (int) Math.max(1L, s.deadline - tick), 0, WAITING);
        }
    }

    /**
     * Writes everything recover needs to rebuild the session. Nothing is written while no player
     * is attached; the attacker UUID is handled by lethal instead.
     */
    private static void save(Session s) {
        if (s.player == null) {
            return;
        }
        CompoundTag data = data(s.player);
        data.m_128405_("Stage", s.phase);
        data.m_128405_("Game", s.game);
        data.m_128405_("Round", s.round);
        data.m_128379_("StartedInRound", s.startedInRound);
        data.m_128356_("Until", s.deadline);
        data.m_128359_("Level", s.level.m_135782_().toString());
        data.m_128359_("Team", s.team);
        data.m_128347_("X", s.position.f_82479_);
        data.m_128347_("Y", s.position.f_82480_);
        data.m_128347_("Z", s.position.f_82481_);
        data.m_128350_("Yaw", s.yaw);
        data.m_128350_("Pitch", s.pitch);
        if (s.mahoraga != null) {
            data.m_128362_("Mahoraga", s.mahoraga);
        }
    }

    /**
     * Rebuilds a session from NBT for an online player without one, when a nonzero stage is
     * stored. Data from another game, another round, or another round-running state is cleaned up
     * instead: the stale summon is removed and the stage is reset.
     */
    private static void recover(ServerPlayer player) {
        if (SESSIONS.containsKey(player.m_20148_()) || !player.getPersistentData().m_128469_(PERSISTED).m_128425_(ROOT, 10)) {
            return;
        }
        CompoundTag data = data(player);
        int stage = data.m_128451_("Stage");
        if (stage == 0) {
            return;
        }
        // Data saved without the StartedInRound key is treated as started in a round.
        boolean startedInRound = !data.m_128441_("StartedInRound") || data.m_128471_("StartedInRound");
        if (startedInRound != BestOfThreeSystem.isRoundRunning(player.m_20194_())
                || data.m_128451_("Game") != BindingVowState.getGameSerial(player.m_20194_())
                || data.m_128451_("Round") != BindingVowState.getRoundSerial(player.m_20194_())) {
            if (data.m_128403_("Mahoraga")) {
                Entity stale = find(player.m_20194_(), data.m_128342_("Mahoraga"));
                if (stale != null) {
                    stale.m_146870_();
                }
                player.m_20194_().m_129896_().m_83495_(data.m_128342_("Mahoraga").toString());
            }
            data.m_128405_("Stage", 0);
            player.m_9213_(player);
            return;
        }
        Session s = new Session(player);
        s.startedInRound = startedInRound;
        s.original = null;
        s.phase = stage;
        s.deadline = data.m_128454_("Until");
        // Marking the session as restored gives it the missing-summon grace period and a camera
        // reset once the summon is found.
        s.restored = true;
        ResourceLocation location = ResourceLocation.m_135820_(data.m_128461_("Level"));
        if (location != null) {
            s.level = ResourceKey.m_135785_(Registries.f_256858_, location);
        }
        s.position = new Vec3(data.m_128459_("X"), data.m_128459_("Y"), data.m_128459_("Z"));
        s.yaw = data.m_128457_("Yaw");
        s.pitch = data.m_128457_("Pitch");
        s.mahoraga = data.m_128403_("Mahoraga") ? data.m_128342_("Mahoraga") : null;
        if (data.m_128403_("Attacker")) {
            Entity killer = find(player.m_20194_(), data.m_128342_("Attacker"));
            Holder.Reference<DamageType> holder = player.m_284548_().m_9598_().m_175515_(Registries.f_268580_)
                    .m_246971_(DamageTypes.f_286979_);
            s.source = new DamageSource(holder, killer);
        }
        SESSIONS.put(s.id, s);
        // A session saved during DYING respawns the summon right away, with no original player. A
        // STUN session resumes its stun, and a WAITING session goes back to searching for its
        // stored summon.
        if (stage == DYING) {
            startMahoraga(s);
        }
    }

    /**
     * Adds the new ticket before releasing the old one, so there is no moment without a ticket.
     * When the level and chunk are unchanged, nothing is done.
     */
    private static void ticket(Session s, ServerLevel level, ChunkPos pos) {
        if (s.ticketLevel == level && pos.equals(s.chunk)) {
            return;
        }
        level.m_7726_().m_8387_(TICKET, pos, 2, s.id);
        releaseTicket(s);
        s.ticketLevel = level;
        s.chunk = pos;
    }

    private static void releaseTicket(Session s) {
        if (s.ticketLevel != null && s.chunk != null) {
            s.ticketLevel.m_7726_().m_8438_(TICKET, s.chunk, 2, s.id);
        }
        s.ticketLevel = null;
        s.chunk = null;
    }

    /**
     * Drops a session without any revival outcome: it removes the summon and its team entry,
     * resets the stored stage and returns the camera to the player.
     */
    private static void discard(Session s) {
        SESSIONS.remove(s.id);
        releaseTicket(s);
        Entity entity = find(s.server, s.mahoraga);
        if (entity != null) {
            entity.m_146870_();
        }
        if (s.mahoraga != null) {
            s.server.m_129896_().m_83495_(s.mahoraga.toString());
        }
        if (s.player != null) {
            data(s.player).m_128405_("Stage", 0);
            s.player.m_9213_(s.player);
        }
    }

    /**
     * Copies the stored tenth-treasure compound to the new player object on respawn, so the stage
     * and the used flag survive the clone. The running session is pointed at the new player.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void clonePlayer(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayer old) || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag source = data(old).m_6426_();
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_(PERSISTED, 10)) {
            root.m_128365_(PERSISTED, new CompoundTag());
        }
        root.m_128469_(PERSISTED).m_128365_(ROOT, source);
        Session s = SESSIONS.get(player.m_20148_());
        if (s != null) {
            s.player = player;
        }
        READY_DISPLAYS.remove(player.m_20148_());
    }

    /**
     * Logging out during a session ends it without revival.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Session s = SESSIONS.get(event.getEntity().m_20148_());
        if (s != null) {
            finish(s, false);
        }
        READY_DISPLAYS.remove(event.getEntity().m_20148_());
    }

    /**
     * Saves each session and releases its tickets before clearing memory. The stored stages stay
     * nonzero, so recover can rebuild sessions when the players are next seen.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (Session s : SESSIONS.values()) {
            save(s);
            releaseTicket(s);
        }
        SESSIONS.clear();
        READY_DISPLAYS.clear();
    }

    /**
     * Per-player revival state. The final fields are fixed when the session is created and decide
     * whether it is still current; the rest track the phase, the summon and the loaded chunk.
     */
    private static final class Session {
        final UUID id;
        final MinecraftServer server;
        final int game;
        final int round;
        final String team;
        ServerPlayer player;
        ServerPlayer original;
        DamageSource source;
        ResourceKey<Level> level;
        Vec3 position;
        float yaw;
        float pitch;
        int phase;
        int missingTicks;
        boolean restored;
        boolean startedInRound;
        long deadline;
        long cameraAt;
        /**
         * Starting at half of Long.MIN_VALUE keeps tick - lastHud from overflowing on the first
         * publish, and makes it far larger than 20.
         */
        long lastHud = Long.MIN_VALUE / 2;
        UUID mahoraga;
        ServerLevel ticketLevel;
        ChunkPos chunk;

        /**
         * Records the game, round, team and position at the moment of the lethal hit; the stun
         * then holds the player at this position.
         */
        Session(ServerPlayer player) {
            this.player = player;
            this.original = player;
            this.id = player.m_20148_();
            this.server = player.m_20194_();
            this.startedInRound = BestOfThreeSystem.isRoundRunning(server);
            this.game = BindingVowState.getGameSerial(server);
            this.round = BindingVowState.getRoundSerial(server);
            this.team = player.getPersistentData().m_128469_(PERSISTED).m_128461_("CullingBo3Team");
            this.level = player.m_284548_().m_46472_();
            this.position = player.m_20182_();
            this.yaw = player.m_146908_();
            this.pitch = player.m_146909_();
        }
    }

    /**
     * Snapshot of the last ready-state HUD sent, compared field by field in readyTick.
     */
    private record ReadyDisplay(ServerPlayer player, UUID roll, boolean ready, int mode) {
    }
}
