/*
 * Marks players who take damage from an Uraume technique, skill ids 2400–2499 read from the
 * attacker's active skill or the damaging entity's "skill" value. While such a player is frozen
 * and their Binding Vow is active, each tick strips speed and double-jump effects and cancels any
 * Culling dash. onPlayerDamaged puts the victim in URAUME_FREEZE_GRACE with a count of 5.
 * onPlayerTick lowers that count on unfrozen ticks and drops the entry when it runs out, when
 * m_6084_ is false, or on logout or clone. The dash is reached by reflection on DashSystem's
 * static maps and a private method, and failures are logged once.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Players hit by an Uraume technique who are frozen while Binding Vow is active lose their speed
 * effects, their double jump and any active Culling dash.
 *
 * Only Jujutsucraft's double jump and Culling's air jump are blocked; other movement is untouched.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class UraumeBindingVowSystem {
    /**
     * The range is inclusive in isUraumeSkill, so 2450 qualifies and 2500 does not.
     */
    private static final int URAUME_SKILL_MINIMUM = 2400;
    private static final int URAUME_SKILL_MAXIMUM = 2499;

    /** Unfrozen ticks a victim stays tracked after an Uraume hit. */
    private static final int OWNER_SEARCH_GRACE_TICKS = 5;

    /**
     * Persistent-data key whose string value findOwnerFromTag parses as a player UUID.
     */
    private static final String OWNER_UUID_TAG = "OWNER_UUID";
    /**
     * The path PlayerPersisted, then CullingDash, then Cooldowns in the player's persistent data
     * leads to the int array that refundMostRecentDashCharge shortens.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DASH_DATA_ROOT = "CullingDash";
    private static final String DASH_COOLDOWNS = "Cooldowns";
    private static final ResourceLocation DOUBLE_JUMP_ID =
            new ResourceLocation("jujutsucraft", "double_jump_effect");
    private static final ResourceLocation AIR_JUMP_COOLDOWN_ID =
            new ResourceLocation("culling", "air_jump_cooldown");
    /** JJC "High Speed" effect, removed alongside vanilla Speed. */
    private static final ResourceLocation HIGH_SPEED_ID =
            new ResourceLocation("jujutsucraft", "high_speed");

    /**
     * Maps victim UUID to remaining unfrozen grace ticks. It is written by the damage handler,
     * read by the tick handler, and cleared on logout and clone so entries do not outlive the
     * player entity.
     */
    private static final Map<UUID, Integer> URAUME_FREEZE_GRACE = new ConcurrentHashMap<>();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Limits the error log to one report per run instead of one on every frozen tick.
     */
    private static boolean dashCompatibilityWarningPrinted;

    private UraumeBindingVowSystem() {
    }

    /**
     * Runs at lowest priority so only damage that actually lands marks the victim.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDamaged(LivingDamageEvent event) {
        // Cancelled and zero-damage events mark no one.
        if (event.isCanceled() || event.getAmount() <= 0.0F)
            return;
        if (!(event.getEntity() instanceof ServerPlayer serverVictim))
            return;
        ServerPlayer owner = findAttackOwner(serverVictim, event.getSource());
        // Damage the victim caused to themselves is ignored.
        if (owner == null || owner == serverVictim)
            return;
        if (isUraumeAttack(owner, event.getSource())) {
            // Each qualifying hit resets the count to 5, even when the victim is already tracked.
            URAUME_FREEZE_GRACE.put(serverVictim.m_20148_(), OWNER_SEARCH_GRACE_TICKS);
        }
    }

    /**
     * Runs at tick START with HIGHEST priority, ahead of other handlers of this event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START)
            return;
        if (!(event.player instanceof ServerPlayer player))
            return;

        UUID victimUuid = player.m_20148_();
        Integer grace = URAUME_FREEZE_GRACE.get(victimUuid);
        if (grace == null)
            return;

        if (!player.m_6084_()) {
            URAUME_FREEZE_GRACE.remove(victimUuid);
            return;
        }
        // While not frozen the count only falls: from 5 it goes 4, 3, 2, 1, 0 over five ticks, and
        // the entry is removed on the sixth unless a new hit resets it. Frozen ticks leave the
        // count unchanged.
        if (player.m_146888_() <= 0) {
            if (grace > 0) {
                URAUME_FREEZE_GRACE.put(victimUuid, grace - 1);
            } else {
                URAUME_FREEZE_GRACE.remove(victimUuid);
            }
            return;
        }

        // A tracked, frozen player without an active Binding Vow is left alone, but the entry
        // stays so suppression can start later.
        if (!BindingVowContext.isActive(player))
            return;

        // This is applied on every frozen tick, so any effect granted again is removed on the next
        // tick.
        suppressSpeed(player);
        suppressDoubleJump(player);
        cancelAndRefundDash(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        URAUME_FREEZE_GRACE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Both the old and the new entity's UUIDs are cleared, so tracking never carries over to
        // the cloned player.
        URAUME_FREEZE_GRACE.remove(event.getOriginal().m_20148_());
        URAUME_FREEZE_GRACE.remove(event.getEntity().m_20148_());
    }

    private static void suppressSpeed(ServerPlayer player) {
        // Vanilla Speed is always removed; High Speed only when it is registered.
        player.m_21195_(MobEffects.f_19596_);
        MobEffect highSpeed = getEffect(HIGH_SPEED_ID);
        if (highSpeed != null) {
            player.m_21195_(highSpeed);
        }
    }

    private static void suppressDoubleJump(ServerPlayer player) {
        MobEffect doubleJump = getEffect(DOUBLE_JUMP_ID);
        if (doubleJump != null) {
            player.m_21195_(doubleJump);
        }

        // Keep Culling's air jump on cooldown.
        MobEffect airJumpCooldown = getEffect(AIR_JUMP_COOLDOWN_ID);
        // A 5-tick, amplifier-0 instance without particles or icon is reapplied every suppressed
        // tick, so the cooldown never lapses during suppression and ends within 5 ticks after it
        // stops.
        if (airJumpCooldown != null) {
            player.m_7292_(new MobEffectInstance(airJumpCooldown, 5, 0, false, false, false));
        }
    }

    /**
     * Stops an active Culling dash, undoing its silence, trail and short invisibility, and refunds
     * the charge the dash consumed.
     */
    @SuppressWarnings("unchecked")
    private static void cancelAndRefundDash(ServerPlayer player) {
        try {
            // DashSystem is looked up by name at call time; ClassNotFoundException is treated as
            // there being no dash to cancel.
            Class<?> dashClass = Class.forName("net.mcreator.culling.DashSystem");
            Field activeField = dashClass.getDeclaredField("ACTIVE_DASHES");
            activeField.setAccessible(true);
            Map<UUID, Object> activeDashes = (Map<UUID, Object>) activeField.get(null);
            // Removing the ACTIVE_DASHES entry stops the dash; the side effects are undone only
            // when an entry existed.
            Object active = activeDashes.remove(player.m_20148_());
            if (active == null)
                return;

            // Missing or unreadable fields fall back to false, so silence is cleared and
            // invisibility is left as it is.
            boolean wasSilent = readBooleanField(active, "wasSilentBeforeDash", false);
            boolean wasInvisible = readBooleanField(active, "invisible", false);
            player.m_20225_(wasSilent);
            removeDashMapEntry(dashClass, "DASH_SILENCE_RESTORES", player.m_20148_());
            removeDashMapEntry(dashClass, "FAST_DASH_TRAILS", player.m_20148_());
            // The refund runs before synchronizeCharges so the synchronized charges reflect the
            // shortened cooldown array.
            refundMostRecentDashCharge(player);
            Method synchronize = dashClass.getDeclaredMethod("synchronizeCharges", ServerPlayer.class);
            synchronize.setAccessible(true);
            synchronize.invoke(null, player);

            if (wasInvisible) {
                MobEffectInstance invisibility = player.m_21124_(MobEffects.f_19609_);
                // Only amplifier-0 invisibility with at most 40 ticks left is removed, so a longer
                // or stronger invisibility survives.
                if (invisibility != null && invisibility.m_19564_() == 0
                        && invisibility.m_19557_() <= 40) {
                    player.m_21195_(MobEffects.f_19609_);
                }
            }

            Vec3 velocity = player.m_20184_();
            // Horizontal motion is zeroed while vertical motion is kept, and a motion packet sends
            // the new velocity to the player's client.
            player.m_20334_(0.0D, velocity.f_82480_, 0.0D);
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
        } catch (ClassNotFoundException ignored) {
            // No dash system present, so there is no dash to cancel.
        } catch (Throwable throwable) {
            // Any other failure, such as a renamed field or method, is logged once and then
            // silenced.
            if (!dashCompatibilityWarningPrinted) {
                dashCompatibilityWarningPrinted = true;
                LOGGER.error("Uraume Binding Vow could not cancel Culling's dash.", throwable);
            }
        }
    }

    private static void refundMostRecentDashCharge(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // 10 is the compound tag type
        if (!root.m_128425_(PLAYER_PERSISTED, 10))
            return;
        CompoundTag persistent = root.m_128469_(PLAYER_PERSISTED);
        if (!persistent.m_128425_(DASH_DATA_ROOT, 10))
            return;
        CompoundTag dashData = persistent.m_128469_(DASH_DATA_ROOT);
        // Dropping the last element is the refund of the most recent charge, e.g. [12, 30] becomes
        // [12]. A missing tag reads as an empty array, leaving nothing to refund.
        int[] cooldowns = dashData.m_128465_(DASH_COOLDOWNS);
        if (cooldowns.length == 0)
            return;
        dashData.m_128385_(DASH_COOLDOWNS, Arrays.copyOf(cooldowns, cooldowns.length - 1));
    }

    private static void removeDashMapEntry(Class<?> dashClass, String fieldName, UUID uuid)
            throws ReflectiveOperationException {
        Field field = dashClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        Object value = field.get(null);
        // A field that is not a Map is skipped; a missing field throws, and cancelAndRefundDash
        // catches it.
        if (value instanceof Map<?, ?> map) {
            map.remove(uuid);
        }
    }

    private static boolean readBooleanField(Object target, String name, boolean fallback) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(target);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static boolean isUraumeAttack(ServerPlayer owner, DamageSource source) {
        // The owner's active skill is checked first; otherwise the direct damaging entity's
        // "skill" value, rounded to the nearest int, decides. E.g. 2401.6 rounds to 2402 and
        // qualifies.
        int activeSkill = BindingVowContext.getActiveSkillId(owner);
        if (isUraumeSkill(activeSkill))
            return true;

        Entity direct = source.m_7640_();
        if (direct != null) {
            int projectileSkill = (int) Math.round(direct.getPersistentData().m_128459_("skill"));
            if (isUraumeSkill(projectileSkill))
                return true;
        }

        return false;
    }

    private static boolean isUraumeSkill(int skillId) {
        return skillId >= URAUME_SKILL_MINIMUM && skillId <= URAUME_SKILL_MAXIMUM;
    }

    private static ServerPlayer findAttackOwner(ServerPlayer victim, DamageSource source) {
        // The owner is resolved in order: a player from m_7639_, the player owning a projectile
        // from m_7640_, then OWNER_UUID tags on the m_7640_ entity and finally on the m_7639_
        // entity.
        if (source.m_7639_() instanceof ServerPlayer directPlayer)
            return directPlayer;

        if (source.m_7640_() instanceof Projectile projectile
                && projectile.m_19749_() instanceof ServerPlayer projectileOwner) {
            return projectileOwner;
        }

        ServerPlayer direct = findOwnerFromTag(victim, source.m_7640_());
        if (direct != null)
            return direct;
        return findOwnerFromTag(victim, source.m_7639_());
    }

    private static ServerPlayer findOwnerFromTag(ServerPlayer victim, Entity entity) {
        if (entity == null)
            return null;
        String ownerText = entity.getPersistentData().m_128461_(OWNER_UUID_TAG);
        // A missing tag reads as empty and gives no owner; a malformed UUID string is caught
        // below.
        if (ownerText.isEmpty())
            return null;
        try {
            MinecraftServer server = victim.m_20194_();
            // Only players in the server's current player list are found; an owner who is not
            // online yields null.
            return server == null ? null : server.m_6846_().m_11259_(UUID.fromString(ownerText));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static MobEffect getEffect(ResourceLocation id) {
        return ForgeRegistries.MOB_EFFECTS.getValue(id);
    }
}
