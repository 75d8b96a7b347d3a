/*
 * Lets a player with the "irredeemable_monster" perk take over the technique identity of a dead
 * player's corpse, and keeps every record per game and round. At death, registerCorpse saves a
 * snapshot into world saved data, keyed by corpse id: technique numbers, skin profile, game and
 * round. At the end phase of each tick, a perk holder who stays crouched within 4 blocks of an
 * eligible corpse for 400 ticks gets that identity. The corpse is consumed and the borrowed
 * profile is broadcast. At the start phase of each tick, restoreIfNeeded either puts the original
 * identity back once the round, game or perk ends, or reapplies the borrowed one for a new player
 * instance. Unprovoked, unowned mobs also leave perk holders alone.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * All handlers are static and run on the Forge event bus, so the static maps below hold state for
 * the whole server session.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IrredeemableMonsterPerkSystem {

    /**
     * Key passed to CullingPerkSystem both for hasPerk checks and for its perk display.
     */
    private static final String PERK = "irredeemable_monster";
    /**
     * Channel length in ticks; since progress is printed as ticks / 4, 400 ticks reads as 100%.
     */
    private static final int TRANSFER_TICKS = 400;
    /**
     * Compared directly to the value from m_82557_, so it acts as a squared distance: 16 allows
     * corpses up to 4 blocks away.
     */
    private static final double RANGE_SQUARED = 16.0;
    /**
     * At most one in-progress transfer per player UUID; held only in memory, so logout or server
     * stop drops progress.
     */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    /**
     * Holds the exact ServerPlayer instance that last had the borrowed identity applied;
     * restoreIfNeeded compares by reference, so a different instance for the same UUID gets the
     * identity applied again.
     */
    private static final Map<UUID, ServerPlayer> READY = new HashMap<>();
    /**
     * Players whose channel was cancelled while still crouching; tick clears the entry once they
     * stop crouching, and no new channel starts until then.
     */
    private static final Set<UUID> RELEASE_REQUIRED = new HashSet<>();
    /**
     * Last tick count at which the display was published; having an entry at all also means a
     * display exists that may need clearing.
     */
    private static final Map<UUID, Integer> LAST_DISPLAY = new HashMap<>();
    /**
     * Limits logging to the first failure per server session; stopped resets it.
     */
    private static boolean warned;
    /**
     * Built lazily by corpses() and reset on server stop.
     */
    private static CorpseAccess corpseAccess;

    private IrredeemableMonsterPerkSystem() {
    }

    /**
     * Stores nothing when no corpse id is found. If the player died while wearing a borrowed body
     * from this round, the corpse keeps the borrowed profile rather than the player's own.
     * Failures are logged once and never reach the caller.
     */
    public static void registerCorpse(ServerPlayer dead) {
        try {
            UUID id = (UUID) corpses().find.invoke(null,
                    dead.f_8924_, dead.m_20148_(), 5);
            if (id == null) {
                return;
            }
            CompoundTag body = new CompoundTag();
            body.m_128362_("Owner", dead.m_20148_());
            body.m_128359_("Dimension", dead.m_9236_().m_46472_().m_135782_().toString());
            body.m_128405_("Game", game(dead));
            body.m_128405_("Round", round(dead));
            body.m_128365_("Identity", identity(dead));
            CompoundTag borrowed = possession(dead);
            // Only an active entry from the current game and round counts; entries left over from
            // earlier rounds are ignored.
            boolean wearingBorrowedBody = borrowed.m_128471_("Active")
                    && borrowed.m_128451_("Game") == game(dead)
                    && borrowed.m_128451_("Round") == round(dead);
            body.m_128365_("Profile", !wearingBorrowedBody
                    ? NbtUtils.m_129230_(new CompoundTag(), dead.m_36316_())
                    : borrowed.m_128469_("Profile").m_6426_());
            // Set to "kenjaku" only when both checks pass; otherwise it is an empty string, which
            // borrowedGetoIdentity later reads as "geto".
            body.m_128359_("Character", BindingVowContext.getTechnique(dead) == 18
                    && GetoCompatibilitySystem.isKenjaku(dead) ? "kenjaku" : "");
            Data data = data(dead.f_8924_);
            data.bodies.m_128365_(id.toString(), body);
            data.m_77762_();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warn(failure);
        }
    }

    /**
     * Returns "" for non-server players, for inactive or stale entries, and when the borrowed
     * primary technique is not 18.0; otherwise it returns the stored character.
     */
    public static String borrowedGetoIdentity(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            CompoundTag borrowed = possession(serverPlayer);
            if (!borrowed.m_128471_("Active")
                    || borrowed.m_128451_("Round") != round(serverPlayer)
                    || borrowed.m_128451_("Game") != game(serverPlayer)) {
                return "";
            }
            if (borrowed.m_128469_("Borrowed").m_128459_("PlayerCurseTechnique") != 18.0) {
                return "";
            }
            return borrowed.m_128461_("Character").equals("kenjaku") ? "kenjaku" : "geto";
        }
        return "";
    }

    /**
     * One shared Data per server, loaded with Data::load when saved data exists under this name
     * and made with Data::new otherwise.
     */
    private static Data data(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(Data::load, Data::new,
                "culling_irredeemable_monster_v1");
    }

    /**
     * Every stored entry is checked against this serial and the round serial below to tell whether
     * it is still current.
     */
    private static int game(ServerPlayer player) {
        return BindingVowState.getGameSerial(player.f_8924_);
    }

    private static int round(ServerPlayer player) {
        return BindingVowState.getRoundSerial(player.f_8924_);
    }

    /**
     * Per-player entry keyed by UUID string; callers treat an empty tag as "no transfer on
     * record".
     */
    private static CompoundTag possession(ServerPlayer player) {
        return data(player.f_8924_).players.m_128469_(player.m_20148_().toString());
    }

    /**
     * identity() and applyIdentity() both walk this array, so the keys in a stored identity tag
     * are exactly these field names.
     */
    private static final String[] IDENTITY_NUMBERS = {
            "PlayerCurseTechnique",
            "PlayerCurseTechnique2",
            "PlayerProfession"
    };

    /**
     * Resolves the capability by class name on each call; a missing capability becomes an
     * IllegalStateException, which every caller catches as a RuntimeException.
     */
    private static Object variables(ServerPlayer player) throws ReflectiveOperationException {
        Class<?> type = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
        Capability<Object> cap = (Capability<Object>) type.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
        Object value = player.getCapability(cap).orElse(null);
        if (value == null) {
            throw new IllegalStateException("JJC player capability is not available.");
        }
        return value;
    }

    /**
     * Snapshot of the three technique numbers, taken just before a transfer and saved as
     * "Original".
     */
    private static CompoundTag identity(ServerPlayer player) throws ReflectiveOperationException {
        Object vars = variables(player);
        CompoundTag result = new CompoundTag();
        for (String field : IDENTITY_NUMBERS) {
            result.m_128347_(field, vars.getClass().getField(field).getDouble(vars));
        }
        return result;
    }

    /**
     * Looks up every field and method before writing anything, so a missing member throws before
     * any value changes. It then writes the numbers, clears the secondary technique and selection,
     * and zeroes the "select" and "skill_domain" data. Last it runs the refresh procedure at the
     * player's position.
     */
    private static void applyIdentity(ServerPlayer player, CompoundTag identity)
            throws ReflectiveOperationException {
        Object vars = variables(player);
        Class<?> type = vars.getClass();
        Field[] fields = new Field[IDENTITY_NUMBERS.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = type.getField(IDENTITY_NUMBERS[i]);
        }
        Field secondary = type.getField("SecondTechnique");
        Field selection = type.getField("PlayerSelectCurseTechnique");
        Field noChange = type.getField("noChangeTechnique");
        Method sync = type.getMethod("syncPlayerVariables", Entity.class);
        Method refresh = Class.forName(
                "net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure")
                .getMethod("execute", LevelAccessor.class, double.class, double.class,
                        double.class, Entity.class);
        for (int i = 0; i < fields.length; i++) {
            fields[i].setDouble(vars, identity.m_128459_(IDENTITY_NUMBERS[i]));
        }
        secondary.setBoolean(vars, false);
        selection.setDouble(vars, 0.0);
        // Allow the technique refresh to run without the "no change" lock, then restore the flag.
        boolean originalNoChange = noChange.getBoolean(vars);
        noChange.setBoolean(vars, true);
        player.getPersistentData().m_128347_("select", 0.0);
        player.getPersistentData().m_128347_("skill_domain", 0.0);
        try {
            refresh.invoke(null, player.m_9236_(), player.m_20185_(), player.m_20186_(),
                    player.m_20189_(), player);
        } finally {
            noChange.setBoolean(vars, originalNoChange);
            sync.invoke(vars, player);
        }
    }

    /**
     * A transfer is blocked while the "skill" value is non-zero, while PRESS_Z is set, or while
     * the cursed_technique effect is active; if that effect is not registered, only the first two
     * checks apply.
     */
    private static boolean usingMove(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(
                "jujutsucraft", "cursed_technique"));
        return persistent.m_128459_("skill") != 0.0
                || persistent.m_128471_("PRESS_Z")
                || effect != null && player.m_21023_(effect);
    }

    /**
     * Checked both before a channel starts and again at completion.
     */
    private static boolean usable(ServerPlayer player) {
        return player.m_6084_()
                && !player.m_5833_()
                && !player.m_7500_()
                && CullingPerkSystem.hasPerk(player, PERK);
    }

    /**
     * Any entry from the current game and round blocks another transfer, even one marked inactive,
     * so a player gets one transfer per round.
     */
    private static boolean usedThisRound(ServerPlayer player) {
        CompoundTag entry = possession(player);
        return !entry.m_128456_()
                && entry.m_128451_("Game") == game(player)
                && entry.m_128451_("Round") == round(player);
    }

    /**
     * A corpse is refused if its owner is online, alive and passes the m_5833_ check, if it is
     * from another game or round, if it is the player's own, or if it lies in another dimension.
     */
    private static boolean eligible(ServerPlayer player, CompoundTag body) {
        if (body.m_128456_()) {
            return false;
        }
        ServerPlayer owner = player.f_8924_.m_6846_().m_11259_(body.m_128342_("Owner"));
        if (owner != null && owner.m_6084_() && !owner.m_5833_()) {
            return false;
        }
        return body.m_128451_("Game") == game(player)
                && body.m_128451_("Round") == round(player)
                && !player.m_20148_().equals(body.m_128342_("Owner"))
                && player.m_9236_().m_46472_().m_135782_().toString()
                .equals(body.m_128461_("Dimension"));
    }

    /**
     * Returns null for ineligible bodies without asking the corpse manager; callers treat null as
     * unusable.
     */
    private static Vec3 anchor(ServerPlayer player, UUID id, CompoundTag body)
            throws ReflectiveOperationException {
        return eligible(player, body)
                ? (Vec3) corpses().anchor.invoke(null, player.f_8924_, id)
                : null;
    }

    /**
     * Scans all stored bodies and keeps the closest one within range. Because it uses <=, a later
     * body at equal distance replaces an earlier one. With bodies at 9 and 4, distance drops to 4
     * and that body wins.
     */
    private static UUID nearestBody(ServerPlayer player) throws ReflectiveOperationException {
        Data data = data(player.f_8924_);
        UUID nearest = null;
        double distance = RANGE_SQUARED;
        for (String key : data.bodies.m_128431_()) {
            UUID id = UUID.fromString(key);
            Vec3 point = anchor(player, id, data.bodies.m_128469_(key));
            if (point == null) {
                continue;
            }
            double next = point.m_82557_(player.m_20182_());
            if (next <= distance) {
                distance = next;
                nearest = id;
            }
        }
        return nearest;
    }

    /**
     * Does nothing unless a channel existed, so repeated calls from several events don't repeat
     * the message.
     */
    private static void cancel(ServerPlayer player, boolean notify) {
        if (CHANNELS.remove(player.m_20148_()) != null) {
            // A player still crouching must release first before a new transfer can start.
            if (player.m_6144_()) {
                RELEASE_REQUIRED.add(player.m_20148_());
            }
            if (notify) {
                message(player, "Transfer cancelled.");
            }
        }
    }

    private static void message(ServerPlayer player, String text) {
        player.m_5661_(Component.m_237113_(text), false);
    }

    /**
     * HIGHEST priority lets the start-phase restore run before other handlers see the player's
     * identity that tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (event.phase == TickEvent.Phase.START) {
            restoreIfNeeded(player);
            return;
        }
        UUID id = player.m_20148_();
        boolean crouching = player.m_6144_();
        // Must run before the guard below so that releasing the crouch re-arms channelling on the
        // same tick.
        if (!crouching) {
            RELEASE_REQUIRED.remove(id);
        }
        // Only players who pass usable() are told of the cancel; dying or losing the perk cancels
        // silently.
        if (!usable(player) || usedThisRound(player) || !crouching || usingMove(player)) {
            cancel(player, usable(player));
            publish(player);
            return;
        }
        try {
            Channel channel = CHANNELS.get(id);
            // A new channel starts at 0 ticks and is counted on this same tick.
            if (channel == null && !RELEASE_REQUIRED.contains(id)) {
                UUID body = nearestBody(player);
                if (body != null) {
                    channel = new Channel(body, game(player), round(player));
                    CHANNELS.put(id, channel);
                    message(player, "Starting transfer...");
                }
            }
            if (channel != null) {
                CompoundTag body = data(player.f_8924_).bodies.m_128469_(channel.corpse.toString());
                Vec3 point = anchor(player, channel.corpse, body);
                // Checked again every tick: a change of game or round, the corpse becoming
                // ineligible, or moving beyond 4 blocks each cancel the channel.
                if (channel.game != game(player) || channel.round != round(player)
                        || point == null || point.m_82557_(player.m_20182_()) > RANGE_SQUARED) {
                    cancel(player, true);
                } else {
                    channel.ticks++;
                    // At ticks 40 and 360 the messages read 10% and 90%; tick 400 completes
                    // instead of printing.
                    if (channel.ticks >= TRANSFER_TICKS) {
                        complete(player, channel, body);
                    } else if (channel.ticks % 40 == 0) {
                        message(player, "Transfer: " + (channel.ticks / 4) + "%");
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            cancel(player, false);
            message(player, "Transfer unavailable. Check the server log.");
            warn(failure);
        }
        publish(player);
    }

    /**
     * Checks again, since conditions may have changed during the 400 ticks. The player entry is
     * saved before the identity is applied. If applying or consuming fails, the entry is removed,
     * the original identity is reapplied, and the first failure is rethrown to tick with any
     * restore failure attached.
     */
    private static void complete(ServerPlayer player, Channel channel, CompoundTag body)
            throws ReflectiveOperationException {
        Data data = data(player.f_8924_);
        if (!usable(player) || usedThisRound(player) || usingMove(player)
                || !data.bodies.m_128425_(channel.corpse.toString(), 10)) {
            cancel(player, true);
            return;
        }
        // Taken before any change so that both rollback and end-of-round restore have the true
        // original.
        CompoundTag original = identity(player);
        CompoundTag replacement = body.m_128469_("Identity").m_6426_();
        Object record = corpses().record(player.f_8924_, channel.corpse);
        if (record == null) {
            cancel(player, true);
            return;
        }
        CompoundTag entry = new CompoundTag();
        entry.m_128405_("Game", game(player));
        entry.m_128405_("Round", round(player));
        entry.m_128365_("Original", original);
        entry.m_128365_("Borrowed", replacement);
        entry.m_128365_("Profile", body.m_128469_("Profile").m_6426_());
        entry.m_128359_("Character", body.m_128461_("Character"));
        entry.m_128359_("OriginalDraft", player.getPersistentData()
                .m_128461_("culling_draft_character"));
        entry.m_128379_("Active", true);
        data.players.m_128365_(player.m_20148_().toString(), entry);
        try {
            applyIdentity(player, replacement);
            // Consumed only after the identity applied, so a failed apply leaves the corpse
            // usable.
            corpses().consume(player.f_8924_, record);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            data.players.m_128473_(player.m_20148_().toString());
            try {
                applyIdentity(player, original);
            } catch (ReflectiveOperationException | RuntimeException restoreFailure) {
                failure.addSuppressed(restoreFailure);
            }
            data.m_77762_();
            throw failure;
        }
        data.bodies.m_128473_(channel.corpse.toString());
        data.m_77762_();
        CHANNELS.remove(player.m_20148_());
        // Recording this instance stops restoreIfNeeded from applying the same identity again next
        // tick.
        READY.put(player.m_20148_(), player);
        IrredeemableMonsterNetwork.broadcast(player.f_8924_, player.m_20148_(),
                entry.m_128469_("Profile"));
        message(player, "Transfer: 100%");
    }

    /**
     * Does nothing unless an entry is marked Active. Failures are logged, not rethrown; because
     * READY is set only after a successful apply, a failed reapply is retried each tick.
     */
    private static void restoreIfNeeded(ServerPlayer player) {
        Data data = data(player.f_8924_);
        CompoundTag entry = possession(player);
        if (entry.m_128456_() || !entry.m_128471_("Active")) {
            return;
        }
        boolean newGame = entry.m_128451_("Game") != game(player);
        boolean end = newGame
                || entry.m_128451_("Round") != round(player)
                || !CullingPerkSystem.hasPerk(player, PERK);
        try {
            if (end) {
                // Within the same game the original is always restored. In a new game it is
                // restored only if the player's draft character still matches the one saved at
                // transfer, so a new draft is kept.
                if (!newGame || player.getPersistentData()
                        .m_128461_("culling_draft_character")
                        .equals(entry.m_128461_("OriginalDraft"))) {
                    applyIdentity(player, entry.m_128469_("Original"));
                }
                // The entry stays in place, marked inactive, so usedThisRound keeps blocking until
                // the round changes.
                entry.m_128379_("Active", false);
                data.m_77762_();
                READY.remove(player.m_20148_());
                cancel(player, false);
                IrredeemableMonsterNetwork.broadcast(player.f_8924_, player.m_20148_(),
                        new CompoundTag());
            } else if (READY.get(player.m_20148_()) != player) {
                applyIdentity(player, entry.m_128469_("Borrowed"));
                READY.put(player.m_20148_(), player);
                IrredeemableMonsterNetwork.broadcast(player.f_8924_, player.m_20148_(),
                        entry.m_128469_("Profile"));
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warn(failure);
        }
    }

    /**
     * Publishes at most when f_19797_ is a multiple of 20, except that the first call for a player
     * always publishes. Remaining ticks show 0 when idle; a channel at 100 ticks shows 300.
     */
    private static void publish(ServerPlayer player) {
        if (player.f_19797_ % 20 != 0 && LAST_DISPLAY.containsKey(player.m_20148_())) {
            return;
        }
        if (!CullingPerkSystem.hasPerk(player, PERK)) {
            // The display is cleared only if one was published, so players who never had the perk
            // make no call.
            if (LAST_DISPLAY.remove(player.m_20148_()) != null) {
                CullingPerkSystem.clearDisplay(player, PERK);
            }
            return;
        }
        Channel channel = CHANNELS.get(player.m_20148_());
        CullingPerkSystem.updateDisplay(player, PERK, usable(player),
                channel == null ? 0 : TRANSFER_TICKS - channel.ticks, 0, 0);
        LAST_DISPLAY.put(player.m_20148_(), player.f_19797_);
    }

    /**
     * LOWEST priority sees the final amount and cancellation. Zero or cancelled damage is ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (event.getAmount() <= 0.0F || event.isCanceled()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player, true);
        }
        // A player-dealt hit marks the mob as provoked by that player in its persistent data,
        // which ends neutrality toward that player for the mob.
        if (event.getEntity() instanceof Mob mob
                && event.getSource().m_7639_() instanceof ServerPlayer attacker) {
            mob.getPersistentData().m_128379_(
                    "CullingMonsterProvoked_" + attacker.m_20148_(), true);
        }
    }

    /**
     * Starting the cursed_technique effect cancels a channel immediately instead of waiting for
     * usingMove on the next tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void moveStarted(MobEffectEvent.Added event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getEffectInstance().m_19544_()
                == ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(
                        "jujutsucraft", "cursed_technique"))) {
            cancel(player, true);
        }
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player, true);
        }
    }

    /**
     * Counts a mob as summoned if its m_21805_ value is non-null, or if OWNER_UUID is present
     * either in the form m_128403_ checks or as a non-blank string.
     */
    private static boolean summoned(Mob mob) {
        return (mob instanceof OwnableEntity owned && owned.m_21805_() != null)
                || mob.getPersistentData().m_128403_("OWNER_UUID")
                || !mob.getPersistentData().m_128461_("OWNER_UUID").isBlank();
    }

    /**
     * Neutral only toward a perk holder, and only for unowned mobs that player has not hurt.
     */
    private static boolean neutral(Mob mob, ServerPlayer player) {
        return !summoned(mob)
                && CullingPerkSystem.hasPerk(player, PERK)
                && !mob.getPersistentData()
                .m_128471_("CullingMonsterProvoked_" + player.m_20148_());
    }

    /**
     * Drops any new target that would be a neutral perk holder.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void target(LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof Mob mob
                && event.getNewTarget() instanceof ServerPlayer player
                && neutral(mob, player)) {
            event.setNewTarget(null);
        }
    }

    /**
     * Also clears a current target each tick, on levels where f_46443_ is false, which catches
     * targets set without the change event.
     */
    @SubscribeEvent
    public static void livingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof Mob mob
                && !mob.m_9236_().f_46443_
                && mob.m_5448_() instanceof ServerPlayer player
                && neutral(mob, player)) {
            mob.m_6710_(null);
        }
    }

    /**
     * Cancels on dimension change; eligible() would reject the corpse anyway once dimensions
     * differ.
     */
    @SubscribeEvent
    public static void travel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player, true);
        }
    }

    /**
     * Restores or reapplies the joining player's own identity first, then sends that viewer the
     * profile of every active transfer in the current game and round.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) {
            return;
        }
        restoreIfNeeded(viewer);
        for (String key : data(viewer.f_8924_).players.m_128431_()) {
            CompoundTag entry = data(viewer.f_8924_).players.m_128469_(key);
            if (entry.m_128471_("Active")
                    && entry.m_128451_("Game") == game(viewer)
                    && entry.m_128451_("Round") == round(viewer)) {
                IrredeemableMonsterNetwork.send(viewer, UUID.fromString(key),
                        entry.m_128469_("Profile"));
            }
        }
    }

    /**
     * Clears only session state; the saved entry remains, so the borrowed identity is reapplied at
     * the player's next tick start.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        CHANNELS.remove(id);
        READY.remove(id);
        RELEASE_REQUIRED.remove(id);
        LAST_DISPLAY.remove(id);
    }

    /**
     * Static state outlives a single server in the same JVM, so the maps, the cached corpse access
     * and the warning flag are reset for the next server.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        CHANNELS.clear();
        READY.clear();
        RELEASE_REQUIRED.clear();
        LAST_DISPLAY.clear();
        corpseAccess = null;
        warned = false;
    }

    private static void warn(Throwable failure) {
        if (warned) {
            return;
        }
        warned = true;
        LogUtils.getLogger().error("[Culling] Irredeemable Monster transfer failed.", failure);
    }

    /**
     * Holds the game and round from when the channel began, so a change of serial mid-channel
     * cancels it.
     */
    private static final class Channel {
        final UUID corpse;
        final int game;
        final int round;
        int ticks;

        Channel(UUID corpse, int game, int round) {
            this.corpse = corpse;
            this.game = game;
            this.round = round;
        }
    }

    /**
     * Bodies are keyed by corpse UUID string and players by player UUID string; both are saved
     * under "Bodies" and "Players".
     */
    public static final class Data extends SavedData {
        CompoundTag bodies = new CompoundTag();
        CompoundTag players = new CompoundTag();

        public static Data load(CompoundTag tag) {
            Data data = new Data();
            data.bodies = tag.m_128469_("Bodies");
            data.players = tag.m_128469_("Players");
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128365_("Bodies", bodies);
            tag.m_128365_("Players", players);
            return tag;
        }
    }

    /**
     * If the constructor throws, the field stays null and the lookup is tried again on the next
     * call.
     */
    private static CorpseAccess corpses() throws ReflectiveOperationException {
        if (corpseAccess == null) {
            corpseAccess = new CorpseAccess();
        }
        return corpseAccess;
    }

    /**
     * Resolves the corpse manager's public lookups and its private state, record map, removal and
     * persist members through reflection, making the private ones accessible.
     */
    private static final class CorpseAccess {
        final Method find;
        final Method anchor;
        final Method state;
        final Method remove;
        final Method persist;
        final Field records;

        CorpseAccess() throws ReflectiveOperationException {
            Class<?> manager = Class.forName("dev.ragdollcorpses.server.ServerCorpseManager");
            Class<?> record = Class.forName("dev.ragdollcorpses.server.ServerCorpseRecord");
            find = manager.getMethod("findNewCorpseId",
                    MinecraftServer.class, UUID.class, int.class);
            anchor = manager.getMethod("findCorpseAnchor", MinecraftServer.class, UUID.class);
            state = manager.getDeclaredMethod("state", MinecraftServer.class);
            state.setAccessible(true);
            records = state.getReturnType().getDeclaredField("records");
            records.setAccessible(true);
            remove = manager.getDeclaredMethod("removeHarvestedCorpse",
                    MinecraftServer.class, state.getReturnType(), record);
            remove.setAccessible(true);
            persist = manager.getDeclaredMethod("persist", state.getReturnType());
            persist.setAccessible(true);
        }

        /**
         * Returns the record stored under the corpse id in the current state's map, or null when
         * there is none.
         */
        Object record(MinecraftServer server, UUID id) throws ReflectiveOperationException {
            return ((Map<?, ?>) records.get(state.invoke(null, server))).get(id);
        }

        /**
         * A removal failure propagates so that complete rolls back the transfer; a persist failure
         * is only logged, since the corpse is already removed.
         */
        void consume(MinecraftServer server, Object record)
                throws ReflectiveOperationException {
            Object current = state.invoke(null, server);
            remove.invoke(null, server, current, record);
            try {
                persist.invoke(null, current);
            } catch (ReflectiveOperationException failure) {
                warn(failure);
            }
        }
    }
}
