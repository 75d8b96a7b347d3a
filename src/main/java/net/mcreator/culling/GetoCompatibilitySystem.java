/*
 * Changes how players whose reflected technique number rounds to 18 play on the server: it scales
 * their speed and attack damage, sets their cursed-energy maximum and regeneration, and divides
 * incoming damage by a defense value. It also limits the two antigravity abilities, Lapse and
 * Reversed, to the Kenjaku variant. On each player tick, the START phase writes skill and cooldown
 * keys into persistent NBT, and the END phase advances an in-memory AntigravityState that ends a
 * hold on release or after 60 ticks and then stamps a cooldown. Every 10 ticks it uses reflection
 * to add the two borrowed abilities to the player's technique override, or remove them, keeping
 * the base and applied JSON in a persisted compound so the earlier override can be put back. The
 * per-UUID collections are cleared on logout and when the server stops.
 */
package net.mcreator.culling;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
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
public class GetoCompatibilitySystem {

    /**
     * Compared against the rounded PlayerCurseTechnique value in isGeto, and passed as the
     * technique number when looking up override sources.
     */
    public static final int GETO_TECHNIQUE = 18;
    private static final int LAPSE = 1;
    private static final int REVERSED = 2;
    /**
     * A hold is force-finished once heldTicks reaches this value, and the keybind path grants the
     * technique effect for this plus 5 ticks, so the effect is still present when the cap ends the
     * hold.
     */
    private static final int ANTIGRAVITY_MAX_HOLD_TICKS = 60;
    /**
     * Base cooldowns are passed through OvertimeWorkerPerkSystem before use, and are also written
     * unchanged into the borrowed ability JSON.
     */
    private static final int LAPSE_COOLDOWN_TICKS = 160;
    private static final int REVERSED_COOLDOWN_TICKS = 240;
    /**
     * Effect ids are looked up in the Forge registry on every use, and each caller treats a null
     * result as "effect not available".
     */
    private static final ResourceLocation CURSED_TECHNIQUE_EFFECT_ID =
            new ResourceLocation("jujutsucraft", "cursed_technique");
    private static final ResourceLocation COOLDOWN_EFFECT_ID =
            new ResourceLocation("jujutsucraft", "cooldown_time");
    private static final ResourceLocation SIX_EYES_EFFECT_ID =
            new ResourceLocation("jujutsucraft", "six_eyes");

    /**
     * Fixed modifier UUIDs let applyAttributeMultiplier find and replace its own modifier instead
     * of stacking a new one every tick.
     */
    private static final UUID SPEED_MODIFIER_UUID = UUID.fromString("78f8a2a6-2b20-43d1-98ee-4882ba34ad18");
    private static final UUID DAMAGE_MODIFIER_UUID = UUID.fromString("b39a1de8-35e7-4097-ae02-3594fbdf302a");

    /**
     * An entry exists only while a hold is in progress. It is created in updateAntigravityHold or
     * startAntigravityFromKeybind and removed by finishAntigravity and cancelAntigravity.
     */
    private static final Map<UUID, AntigravityState> ANTIGRAVITY_STATES = new ConcurrentHashMap<>();
    // Players whose sneak flag was cleared at tick start and must be restored at tick end
    private static final Set<UUID> DOMAIN_SNEAK_RESTORE = ConcurrentHashMap.newKeySet();
    /**
     * Holds players who have already been shown the Kenjaku-only message, so the message appears
     * once until the latch is cleared. It is cleared when the player qualifies as Kenjaku, stops
     * being Geto, or logs out.
     */
    private static final Set<UUID> BLOCK_MESSAGE_LATCH = ConcurrentHashMap.newKeySet();
    /**
     * Holds 1 after availability was turned off and 2 after it was turned on. A differing stored
     * value forces the override to be rewritten.
     */
    private static final String GRAVITY_AVAILABILITY_STATE = "CullingGetoGravityAvailability";
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    /**
     * Nested inside the PlayerPersisted compound, and holds the ACTIVE flag plus the base and
     * applied override JSON used to undo the override change.
     */
    private static final String DATA_ROOT = "CullingGetoKaoriCompatibility";
    private static final String ACTIVE = "Active";
    private static final String HAD_BASE_OVERRIDE = "HadBaseOverride";
    private static final String BASE_OVERRIDE_JSON = "BaseOverrideJson";
    private static final String APPLIED_OVERRIDE_JSON = "AppliedOverrideJson";
    /**
     * Both cooldown keys store an absolute level tick, not a remaining duration.
     */
    private static final String LAPSE_COOLDOWN_UNTIL = "CullingKenjakuLapseCooldownUntil";
    private static final String REVERSED_COOLDOWN_UNTIL = "CullingKenjakuReversedCooldownUntil";

    /**
     * HIGHEST priority makes the START-phase NBT and sneak edits happen before lower-priority tick
     * handlers read them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!(event.player instanceof ServerPlayer player)) return;

        if (event.phase == TickEvent.Phase.START) {
            if (isKenjaku(player)) {
                grantOpenDomainMastery(player);

                // When the stored skill is exactly 1820, the technique effect is active and the
                // player is sneaking, the sneak flag is cleared for the rest of this tick. The
                // UUID is recorded so the END phase sets the flag back.
                if (player.getPersistentData().m_128459_("skill") == 1820.0
                        && hasEffect(player, CURSED_TECHNIQUE_EFFECT_ID)
                        && player.m_6144_()) {
                    DOMAIN_SNEAK_RESTORE.add(player.m_20148_());
                    player.m_20260_(false);
                }
            }

            prepareAntigravityTick(player);
            return;
        }

        // remove returns true only for players added during START, so sneak is restored once and
        // only for those players, even if they are no longer Geto.
        if (DOMAIN_SNEAK_RESTORE.remove(player.m_20148_())) {
            player.m_20260_(true);
        }

        // Runs every tick for non-Geto players, so modifiers and antigravity state left from a
        // technique change are dropped at the next END phase.
        if (!isGeto(player)) {
            removeGetoAttributeModifiers(player);
            ANTIGRAVITY_STATES.remove(player.m_20148_());
            BLOCK_MESSAGE_LATCH.remove(player.m_20148_());
            return;
        }

        applyGetoStats(player);
        // The reflective override sync is costly, so it runs on ticks where the tick count is a
        // multiple of 10.
        if (player.f_19797_ % 10 == 0) {
            synchronizeGravityAvailability(player, isKenjaku(player));
        }
        updateAntigravityHold(player);
    }

    /**
     * LOWEST priority makes the division act on the amount after higher-priority handlers have
     * changed it. For example, 10 damage with defense 1.2 becomes about 8.33.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void applyGetoDefense(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !isGeto(player)
                || event.getAmount() <= 0.0F) return;

        double defense = getDefenseMultiplier(player);
        // Skips non-positive multipliers, which avoids dividing by zero, and skips values within
        // 0.0001 of 1, where the division would change nothing.
        if (defense > 0.0 && Math.abs(defense - 1.0) > 0.0001) {
            event.setAmount((float) (event.getAmount() / defense));
        }
    }

    /**
     * Denies the cursed technique effect to a Geto who is not Kenjaku while the selected skill
     * maps to an antigravity ability, and clears the selection without releasing input.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventGetoAntigravity(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !isGeto(player)
                || isKenjaku(player)
                || event.getEffectInstance() == null) return;

        MobEffect cursedTechnique = getEffect(CURSED_TECHNIQUE_EFFECT_ID);
        if (cursedTechnique == null || event.getEffectInstance().m_19544_() != cursedTechnique) return;

        if (getSelectedAntigravity(player) != 0) {
            event.setResult(Event.Result.DENY);
            cancelAntigravity(player, false);
            showKenjakuRequiredMessage(player);
        }
    }

    /**
     * Drops every in-memory entry for the player. Persisted NBT and the cooldown deadlines stay on
     * the player.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID uuid = event.getEntity().m_20148_();
        ANTIGRAVITY_STATES.remove(uuid);
        BLOCK_MESSAGE_LATCH.remove(uuid);
        DOMAIN_SNEAK_RESTORE.remove(uuid);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ANTIGRAVITY_STATES.clear();
        BLOCK_MESSAGE_LATCH.clear();
        DOMAIN_SNEAK_RESTORE.clear();
    }

    /**
     * Reads the double field PlayerCurseTechnique by reflection and rounds it, so 17.6 counts as
     * 18. A missing capability, a missing field, or any other failure returns false.
     */
    public static boolean isGeto(Entity entity) {
        Object variables = getJjcVariables(entity);
        if (variables == null) return false;

        try {
            return (int) Math.round(variables.getClass()
                    .getField("PlayerCurseTechnique")
                    .getDouble(variables)) == GETO_TECHNIQUE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A non-empty borrowed identity decides on its own, and only the exact string "kenjaku"
     * passes. Without a borrowed identity, a Geto qualifies through legitimate Six Eyes or the
     * six_eyes effect.
     */
    public static boolean isKenjaku(Player player) {
        String borrowed = IrredeemableMonsterPerkSystem.borrowedGetoIdentity(player);
        if (!borrowed.isEmpty()) return isGeto(player) && borrowed.equals("kenjaku");

        return isGeto(player)
                && (SixEyesSystem.hasLegitimateSixEyes(player)
                || hasEffect(player, SIX_EYES_EFFECT_ID));
    }

    /**
     * Skills 1800 and 1801 start at 0.5 and all others at 1.0. Perfect Body subtracts 0.2 with a
     * floor of 0.1, giving 0.3 and 0.8.
     */
    public static double getPhysicalChargeMultiplier(ServerPlayer player, int skillId) {
        double baseMultiplier = skillId == 1800 || skillId == 1801 ? 0.5 : 1.0;
        return PerfectBodySystem.hasPerfectBody(player)
                ? Math.max(0.1, baseMultiplier - 0.2)
                : baseMultiplier;
    }

    /**
     * Example: Perfect Body plus Awakened gives speed 1.4 and damage 1.25. For maximum energy,
     * Perfect Body's 4000 wins over Kenjaku's 3000, which wins over the rank value, and
     * BottomlessWell's extra is added on top. Regeneration is the rank rate plus 1.0 for Kenjaku
     * and 0.1 for Awakened.
     */
    private static void applyGetoStats(ServerPlayer player) {
        Rank rank = getRank(player);
        boolean sixEyes = isKenjaku(player);
        boolean perfectBody = PerfectBodySystem.hasPerfectBody(player);
        boolean awakened = AwakenedSystem.isAwakened(player);
        double speed = perfectBody ? 1.3 : 1.0;
        double damage = perfectBody ? 1.15 : 1.0;
        if (awakened) {
            speed += 0.1;
            damage += 0.1;
        }
        applyAttributeMultiplier(player, Attributes.f_22279_, SPEED_MODIFIER_UUID, "Culling Geto Speed", speed);
        applyAttributeMultiplier(player, Attributes.f_22281_, DAMAGE_MODIFIER_UUID, "Culling Geto Damage", damage);

        double maximumCe = perfectBody ? 4000.0 : sixEyes ? 3000.0 : rank.maximumCe;
        double regeneration = rank.ceRegeneration + (sixEyes ? 1.0 : 0.0) + (awakened ? 0.1 : 0.0);
        applyCurseEnergy(player, maximumCe + BottomlessWellPerkSystem.extraMaximum(player), regeneration);
    }

    /**
     * Kenjaku uses a fixed 1.2 whatever the rank, and Awakened adds 0.1. For example, a Grade 4
     * Awakened player gets 1.1.
     */
    private static double getDefenseMultiplier(ServerPlayer player) {
        double defense = isKenjaku(player) ? 1.2 : getRank(player).defense;
        if (AwakenedSystem.isAwakened(player)) defense += 0.1;
        return defense;
    }

    /**
     * Writes the reflected maximum and current energy fields and triggers the variables' own sync
     * method only when something changed. Any reflection failure leaves the values as they were.
     */
    private static void applyCurseEnergy(
            ServerPlayer player,
            double maximum,
            double regeneration) {

        Object variables = getJjcVariables(player);
        if (variables == null) return;

        try {
            Field maximumField = variables.getClass()
                    .getField("PlayerCursePowerMAX");
            Field currentField = variables.getClass()
                    .getField("PlayerCursePower");

            double oldMaximum = maximumField.getDouble(variables);
            double current = currentField.getDouble(variables);
            boolean changed = false;

            // A maximum change beyond 0.001 also clamps current energy down, so lowering the cap
            // from 4000 to 3000 trims 3500 to 3000.
            if (Math.abs(oldMaximum - maximum) > 0.001) {
                maximumField.setDouble(variables, maximum);
                if (current > maximum) {
                    current = maximum;
                    currentField.setDouble(variables, current);
                }
                changed = true;
            }

            // Regeneration is applied once every 20 ticks and capped at the maximum. For example,
            // maximum 3000, current 2999.5 and rate 1.5 give 3000.
            if (player.f_19797_ % 20 == 0
                    && regeneration > 0.0
                    && current < maximum) {

                currentField.setDouble(
                        variables,
                        Math.min(maximum, current + regeneration));
                changed = true;
            }

            // syncPlayerVariables is called only on ticks where a field was written.
            if (changed) {
                variables.getClass()
                        .getMethod("syncPlayerVariables", Entity.class)
                        .invoke(variables, player);
            }

        } catch (Throwable ignored) {
        }
    }

    /**
     * MULTIPLY_BASE with amount multiplier minus 1 adds that fraction of the base value, so 1.3
     * adds 30% of base. An existing modifier within 0.001 of the target is left alone, and a
     * multiplier of 1.0 leaves no modifier at all.
     */
    private static void applyAttributeMultiplier(ServerPlayer player, Attribute attribute,
                                                 UUID id, String name, double multiplier) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;

        double amount = multiplier - 1.0;
        AttributeModifier current = instance.m_22111_(id);
        if (current != null && Math.abs(current.m_22218_() - amount) <= 0.001) return;
        instance.m_22120_(id);
        if (Math.abs(amount) > 0.001) {
            instance.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.MULTIPLY_BASE));
        }
    }

    private static void removeGetoAttributeModifiers(ServerPlayer player) {
        removeAttributeModifier(player, Attributes.f_22279_, SPEED_MODIFIER_UUID);
        removeAttributeModifier(player, Attributes.f_22281_, DAMAGE_MODIFIER_UUID);
    }

    private static void removeAttributeModifier(ServerPlayer player, Attribute attribute, UUID id) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance != null && instance.m_22111_(id) != null) instance.m_22120_(id);
    }

    /**
     * Runs in START for every Geto. The ability comes from an in-progress hold, or otherwise from
     * the selected skill. A non-Kenjaku player has it cancelled. For Kenjaku, the skill keys are
     * rewritten to the native id while the effect is active, PRESS_Z is held true for keybind
     * holds, and COOLDOWN_TICKS is refreshed.
     */
    private static void prepareAntigravityTick(ServerPlayer player) {
        if (!isGeto(player)) return;

        AntigravityState state = ANTIGRAVITY_STATES.get(player.m_20148_());
        int ability = state != null ? state.ability : getSelectedAntigravity(player);
        if (ability == 0) return;
        if (!isKenjaku(player)) {
            cancelAntigravity(player, false);
            showKenjakuRequiredMessage(player);
            return;
        }
        if (hasEffect(player, CURSED_TECHNIQUE_EFFECT_ID)) {
            player.getPersistentData().m_128347_("skill", nativeAntigravitySkill(ability));
            player.getPersistentData().m_128405_("jjr_active_skill", nativeAntigravitySkill(ability));
        }
        if (state != null && state.dedicatedKey) player.getPersistentData().m_128379_("PRESS_Z", true);
        player.getPersistentData().m_128347_("COOLDOWN_TICKS", getAntigravityCooldown(player, ability));
    }

    /**
     * Runs in END. A hold starts when a Kenjaku has an antigravity skill selected, PRESS_Z set and
     * the technique effect active. It continues while those conditions last, and any lapse ends it
     * through finishAntigravity.
     */
    private static void updateAntigravityHold(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        AntigravityState state = ANTIGRAVITY_STATES.get(uuid);

        int selectedAbility = getSelectedAntigravity(player);
        boolean inputHeld = player.getPersistentData().m_128471_("PRESS_Z");
        boolean techniqueActive = hasEffect(player, CURSED_TECHNIQUE_EFFECT_ID);

        if (!isKenjaku(player)) {
            if (state != null || selectedAbility != 0) {
                cancelAntigravity(player, false);
                showKenjakuRequiredMessage(player);
            }
            return;
        }

        // Clearing the latch here means a player who later stops qualifying as Kenjaku is shown
        // the message again.
        BLOCK_MESSAGE_LATCH.remove(uuid);

        if (state == null) {
            if (selectedAbility == 0 || !inputHeld || !techniqueActive) return;
            state = new AntigravityState(selectedAbility);
            ANTIGRAVITY_STATES.put(uuid, state);
        }
        // Keybind holds ignore PRESS_Z because they are ended by releaseAntigravityFromKeybind
        // instead. Both the entity checks and the active technique effect are still required.
        if (player.m_6084_() && !player.m_5833_()
                && (state.dedicatedKey || inputHeld) && techniqueActive) {
            state.heldTicks++;
            player.getPersistentData().m_128347_(
                    "COOLDOWN_TICKS",
                    getAntigravityCooldown(player, state.ability));
            // heldTicks rises once per END tick, so the 60th qualifying tick finishes the hold.
            if (state.heldTicks >= ANTIGRAVITY_MAX_HOLD_TICKS) {
                finishAntigravity(player, state.ability, true);
            }
            return;
        }

        finishAntigravity(player, state.ability, false);
    }

    /**
     * Any value other than LAPSE maps to 4110, so callers must pass only LAPSE or REVERSED.
     */
    private static int nativeAntigravitySkill(int ability) {
        return ability == LAPSE ? 4105 : 4110;
    }

    /**
     * Runs every START tick for Kenjaku and awards every criterion of that advancement. It does
     * nothing if the advancement is not loaded.
     */
    private static void grantOpenDomainMastery(ServerPlayer player) {
        Advancement advancement = player.f_8924_.m_129889_()
                .m_136041_(new ResourceLocation("jujutsucraft", "mastery_open_barrier_type_domain"));
        if (advancement == null) return;
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        for (String criterion : progress.m_8219_()) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }

    /**
     * The order matters. The state entry is dropped first so later ticks start fresh, then input
     * and skill keys are cleared and the effect removed, and only then are the deadline and the
     * cooldown effect set, both with the same perk-adjusted duration.
     */
    private static void finishAntigravity(ServerPlayer player, int ability, boolean forcedRelease) {
        ANTIGRAVITY_STATES.remove(player.m_20148_());
        cancelAntigravity(player, true);
        setAntigravityCooldownDeadline(player, ability, getAntigravityCooldown(player, ability));
        applyExactCooldown(player, getAntigravityCooldown(player, ability));
    }

    /**
     * Returns true when a hold starts or the same ability is already held. Asking for the other
     * ability finishes the current hold and returns false. A start is also refused while that
     * ability's cooldown runs or while any technique effect is already present.
     */
    public static boolean startAntigravityFromKeybind(ServerPlayer player, int ability) {
        if ((ability != LAPSE && ability != REVERSED)
                || !player.m_6084_()
                || player.m_5833_()
                || !isKenjaku(player)) return false;
        AntigravityState existing = ANTIGRAVITY_STATES.get(player.m_20148_());
        if (existing != null) {
            if (existing.ability == ability) return true;
            finishAntigravity(player, existing.ability, true);
            return false;
        }
        if (isAntigravityOnCooldown(player, ability)
                || hasEffect(player, CURSED_TECHNIQUE_EFFECT_ID)) return false;
        MobEffect cursedTechnique = getEffect(CURSED_TECHNIQUE_EFFECT_ID);
        if (cursedTechnique == null) return false;

        CompoundTag data = player.getPersistentData();
        int skillId = nativeAntigravitySkill(ability);
        // Counters cnt1 through cnt6 are zeroed so the native skill starts from its first step.
        for (int counter = 1; counter <= 6; counter++) {
            data.m_128347_("cnt" + counter, 0.0);
        }
        data.m_128347_("skill", skillId);
        data.m_128405_("jjr_active_skill", skillId);
        data.m_128379_("PRESS_Z", true);
        data.m_128347_("COOLDOWN_TICKS", getAntigravityCooldown(player, ability));
        player.m_7292_(new MobEffectInstance(
                cursedTechnique,
                ANTIGRAVITY_MAX_HOLD_TICKS + 5,
                0,
                false,
                false,
                false));
        // The state is stored before the check below, so the rejection path's cancelAntigravity
        // also removes this new entry.
        ANTIGRAVITY_STATES.put(player.m_20148_(), new AntigravityState(ability, true));
        // The effect may have been rejected by another handler
        if (!player.m_21023_(cursedTechnique)) {
            cancelAntigravity(player, true);
            return false;
        }
        return true;
    }

    /**
     * A release for an ability that is not the one being held is ignored. Clearing PRESS_Z first
     * keeps the next START tick from treating input as still held.
     */
    public static void releaseAntigravityFromKeybind(ServerPlayer player, int ability) {
        AntigravityState state = ANTIGRAVITY_STATES.get(player.m_20148_());
        if (state == null || state.ability != ability) return;
        player.getPersistentData().m_128379_("PRESS_Z", false);
        finishAntigravity(player, ability, true);
    }

    /**
     * Any ability other than LAPSE or REVERSED counts as on cooldown. Otherwise the ability is
     * blocked while its stored deadline lies in the future or while the shared cooldown effect is
     * present.
     */
    public static boolean isAntigravityOnCooldown(ServerPlayer player, int ability) {
        if (ability != LAPSE && ability != REVERSED) return true;
        String key = ability == LAPSE
                ? LAPSE_COOLDOWN_UNTIL
                : REVERSED_COOLDOWN_UNTIL;
        long currentTick = player.m_284548_().m_46467_();
        // An absent key reads as 0 for a long NBT getter, so a player who never finished a hold
        // has no deadline.
        long cooldownUntil = player.getPersistentData().m_128454_(key);
        if (cooldownUntil > currentTick) return true;
        MobEffect cooldown = getEffect(COOLDOWN_EFFECT_ID);
        return cooldown != null && player.m_21023_(cooldown);
    }

    private static void setAntigravityCooldownDeadline(
            ServerPlayer player,
            int ability,
            int duration) {
        String key = ability == LAPSE
                ? LAPSE_COOLDOWN_UNTIL
                : REVERSED_COOLDOWN_UNTIL;
        player.getPersistentData().m_128356_(
                key,
                player.m_284548_().m_46467_() + duration);
    }

    /**
     * Resets the skill keys and counters cnt1, cnt2 and cnt6 and strips the technique effect.
     * PRESS_Z is cleared only when releaseInput is true.
     */
    private static void cancelAntigravity(ServerPlayer player, boolean releaseInput) {
        CompoundTag data = player.getPersistentData();
        if (releaseInput) data.m_128379_("PRESS_Z", false);
        data.m_128347_("skill", 0.0);
        data.m_128405_("jjr_active_skill", 0);
        data.m_128347_("cnt1", 0.0);
        data.m_128347_("cnt2", 0.0);
        data.m_128347_("cnt6", 0.0);
        MobEffect cursedTechnique = getEffect(CURSED_TECHNIQUE_EFFECT_ID);
        if (cursedTechnique != null && player.m_21023_(cursedTechnique)) {
            player.m_21195_(cursedTechnique);
        }
        ANTIGRAVITY_STATES.remove(player.m_20148_());
    }

    /**
     * Removing the current cooldown effect first makes the new instance's duration exact, rather
     * than leaving an existing instance's duration in effect.
     */
    private static void applyExactCooldown(ServerPlayer player, int duration) {
        MobEffect cooldown = getEffect(COOLDOWN_EFFECT_ID);
        if (cooldown == null) return;
        player.m_21195_(cooldown);
        player.m_7292_(new MobEffectInstance(cooldown, duration, 0, false, false, true));
    }

    /**
     * The integer jjr_active_skill is checked first, and the rounded double skill is used only
     * when that does not map to an ability.
     */
    private static int getSelectedAntigravity(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int activeSkill = data.m_128451_("jjr_active_skill");
        int skill = (int) Math.round(data.m_128459_("skill"));
        int activeResult = classifyAntigravity(activeSkill);
        return activeResult != 0 ? activeResult : classifyAntigravity(skill);
    }

    // Maps borrowed, override and native skill ids to Lapse, Reversed or 0
    private static int classifyAntigravity(int skill) {
        if (skill == 1805 || skill == 14002 || skill == 4105) {
            return LAPSE;
        }
        if (skill == 1803 || skill == 14003 || skill == 4110) {
            return REVERSED;
        }
        return 0;
    }

    /**
     * Perk adjustments apply to both the cooldown effect and the stored deadline, because both
     * callers use this value.
     */
    private static int getAntigravityCooldown(ServerPlayer player, int ability) {
        return OvertimeWorkerPerkSystem.techniqueCooldownTicks(
                player,
                ability == LAPSE
                        ? LAPSE_COOLDOWN_TICKS
                        : REVERSED_COOLDOWN_TICKS);
    }

    /**
     * add returns false when the UUID is already latched, so repeated calls across ticks produce a
     * single message.
     */
    private static void showKenjakuRequiredMessage(ServerPlayer player) {
        if (!BLOCK_MESSAGE_LATCH.add(player.m_20148_())) return;
        player.m_5661_(Component.m_237113_("Only Kenjaku can use Antigravity System.")
                .m_130940_(ChatFormatting.RED), true);
    }

    /**
     * When disabled, borrowed abilities are removed if ACTIVE is set, and the state becomes 1.
     * When enabled, the override is rebuilt from the per-technique override, or from config, with
     * Lapse and Reversed enabled or added. It is written back only when something differs. Any
     * reflection failure leaves everything as it was.
     */
    private static void synchronizeGravityAvailability(ServerPlayer player, boolean enabled) {
        CompoundTag compatibilityData = getCompatibilityData(player);

        if (!enabled) {
            if (compatibilityData.m_128471_(ACTIVE)) {
                removeBorrowedAntigravityAbilities(player, compatibilityData);
            }
            player.getPersistentData().m_128405_(GRAVITY_AVAILABILITY_STATE, 1);
            return;
        }

        int desiredState = enabled ? 2 : 1;
        CompoundTag playerData = player.getPersistentData();

        try {
            Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
            Class<?> configClass = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
            Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
            Class<?> abilityClass = Class.forName("com.jujutsurebalanced.data.AbilityData");
            UUID uuid = player.m_20148_();

            // Without a current override, rawJson is empty and the non-null check below forces a
            // rebuild.
            Object rawOverride = managerClass.getMethod("getOverride", UUID.class).invoke(null, uuid);
            String rawJson = rawOverride == null
                    ? ""
                    : ctDataClass.getMethod("toJson").invoke(rawOverride).toString();

            // Our own override is still in place; nothing to rebuild
            if (rawOverride != null
                    && rawJson.equals(compatibilityData.m_128461_(APPLIED_OVERRIDE_JSON))) {
                compatibilityData.m_128379_(ACTIVE, true);
                playerData.m_128405_(GRAVITY_AVAILABILITY_STATE, desiredState);
                return;
            }

            // The player's own override for technique 18 is preferred over the config definition.
            // With neither, the method returns without touching ACTIVE or the availability state.
            Object source = managerClass
                    .getMethod("getOverrideForTechnique", UUID.class, int.class)
                    .invoke(null, uuid, GETO_TECHNIQUE);
            if (source == null) {
                source = configClass.getMethod("getCtByTechniqueNumber", int.class)
                        .invoke(null, GETO_TECHNIQUE);
            }
            if (source == null) return;

            // deepCopy keeps the stripping from altering the object returned by toJson. Borrowed
            // entries are stripped so the stored base holds only the player's own abilities.
            JsonObject baseJson = ((JsonObject) ctDataClass.getMethod("toJson").invoke(source)).deepCopy();
            stripBorrowedAntigravityAbilities(baseJson);
            // HAD_BASE_OVERRIDE tells removeBorrowedAntigravityAbilities whether to delete the
            // override or restore the stored base.
            compatibilityData.m_128379_(HAD_BASE_OVERRIDE, rawOverride != null);
            compatibilityData.m_128359_(BASE_OVERRIDE_JSON, baseJson.toString());

            Object override = ctDataClass.getMethod("fromJson", JsonObject.class).invoke(null, baseJson);
            List<Object> abilities = (List<Object>) ctDataClass.getMethod("getAbilities").invoke(override);
            Method getAbilityId = abilityClass.getMethod("getAbilityId");
            Method getSkillId = abilityClass.getMethod("getSkillId");
            Method isEnabled = abilityClass.getMethod("isEnabled");
            Method setEnabled = abilityClass.getMethod("setEnabled", boolean.class);

            boolean foundLapse = false;
            boolean foundReversed = false;
            boolean changed = false;

            // An ability counts as Lapse or Reversed by either its ability id or its skill id. For
            // example, skillId 1805 with another abilityId still counts as Lapse, and its enabled
            // flag is set to match.
            for (Object ability : abilities) {
                int abilityId = ((Number) getAbilityId.invoke(ability)).intValue();
                int skillId = ((Number) getSkillId.invoke(ability)).intValue();

                boolean lapseAbility = abilityId == 14002 || skillId == 1805;
                boolean reversedAbility = abilityId == 14003 || skillId == 1803;

                if (!lapseAbility && !reversedAbility) continue;

                foundLapse |= lapseAbility;
                foundReversed |= reversedAbility;

                boolean currentlyEnabled = (Boolean) isEnabled.invoke(ability);
                if (currentlyEnabled != enabled) {
                    setEnabled.invoke(ability, enabled);
                    changed = true;
                }
            }

            // Missing abilities are appended to the live list obtained from getAbilities on the
            // rebuilt override.
            if (enabled && (!foundLapse || !foundReversed)) {
                boolean inserted = addMissingAntigravityAbilities(configClass, ctDataClass, abilityClass,
                        abilities, foundLapse, foundReversed);
                changed |= inserted;
                if (!inserted) return;
            }

            // The override is rewritten when abilities changed, when the ACTIVE mark is missing,
            // or when the stored availability differs. The JSON recorded here is what the
            // "still in place" check at the start compares against later.
            if (changed
                    || !compatibilityData.m_128471_(ACTIVE)
                    || playerData.m_128451_(GRAVITY_AVAILABILITY_STATE) != desiredState) {
                // Ids are normalized before setOverride and before serializing, so the recorded
                // applied JSON matches what the check at the start later compares.
                configClass.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, override);
                managerClass.getMethod("setOverride", UUID.class, ctDataClass)
                        .invoke(null, uuid, override);
                String appliedJson = ctDataClass.getMethod("toJson").invoke(override).toString();
                compatibilityData.m_128359_(APPLIED_OVERRIDE_JSON, appliedJson);
                compatibilityData.m_128379_(ACTIVE, true);
                Class<?> syncClass = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
                syncClass.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, uuid);
            }

            // Stored even when nothing was rewritten, so the next comparison sees the current
            // desired state.
            playerData.m_128405_(GRAVITY_AVAILABILITY_STATE, desiredState);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Appends Lapse as ability 14002, skill 1805, cost 75, and Reversed as 14003, 1803, cost 150.
     * Both use the class cooldown constants and source technique 41, with select indexes 5 and 10.
     * Returns true if either was added.
     */
    private static boolean addMissingAntigravityAbilities(Class<?> configClass, Class<?> ctDataClass, Class<?> abilityClass, List<Object> targetAbilities, boolean foundLapse, boolean foundReversed) throws Exception {

        final int ANTIGRAVITY_TECHNIQUE = 41;
        boolean inserted = false;

        if (!foundLapse) {
            targetAbilities.add(createBorrowedAntigravityAbility(
                    abilityClass,
                    14002,
                    1805,
                    "Antigravity System: Lapse",
                    75.0,
                    LAPSE_COOLDOWN_TICKS,
                    ANTIGRAVITY_TECHNIQUE,
                    5));
            inserted = true;
        }

        if (!foundReversed) {
            targetAbilities.add(createBorrowedAntigravityAbility(
                    abilityClass,
                    14003,
                    1803,
                    "Antigravity System: Reversed",
                    150.0,
                    REVERSED_COOLDOWN_TICKS,
                    ANTIGRAVITY_TECHNIQUE,
                    10));
            inserted = true;
        }

        return inserted;
    }

    /**
     * Builds the ability as JSON with every multiplier at 1.0, enabled, and neither passive nor
     * physical. It is then turned into an ability object through the reflected fromJson.
     */
    private static Object createBorrowedAntigravityAbility(
            Class<?> abilityClass,
            int abilityId,
            int skillId,
            String name,
            double cost,
            int cooldownTicks,
            int sourceTechniqueNumber,
            int sourceSelectIndex) throws Exception {

        JsonObject abilityJson = new JsonObject();
        abilityJson.addProperty("abilityId", abilityId);
        abilityJson.addProperty("skillId", skillId);
        abilityJson.addProperty("name", name);
        abilityJson.addProperty("cost", cost);
        abilityJson.addProperty("cooldownTicks", cooldownTicks);
        abilityJson.addProperty("damageMultiplier", 1.0D);
        abilityJson.addProperty("rangeMultiplier", 1.0D);
        abilityJson.addProperty("chargeTimeMultiplier", 1.0D);
        abilityJson.addProperty("enabled", true);
        abilityJson.addProperty("passive", false);
        abilityJson.addProperty("physical", false);
        abilityJson.addProperty(
                "sourceTechniqueNumber",
                sourceTechniqueNumber);
        abilityJson.addProperty("sourceSelectIndex", sourceSelectIndex);
        return abilityClass.getMethod("fromJson", JsonObject.class).invoke(null, abilityJson);
    }

    /**
     * Walks the array backward so removing an entry does not shift the indexes still to be
     * visited. Absent ids become Integer.MIN_VALUE, which matches none of the borrowed ids.
     */
    private static boolean stripBorrowedAntigravityAbilities(JsonObject ctJson) {
        if (!ctJson.has("abilities") || !ctJson.get("abilities").isJsonArray()) return false;

        JsonArray abilities = ctJson.getAsJsonArray("abilities");
        boolean removed = false;
        for (int index = abilities.size() - 1; index >= 0; index--) {
            JsonElement element = abilities.get(index);
            if (!element.isJsonObject()) continue;
            JsonObject ability = element.getAsJsonObject();
            int abilityId = ability.has("abilityId")
                    ? ability.get("abilityId").getAsInt()
                    : Integer.MIN_VALUE;
            int skillId = ability.has("skillId")
                    ? ability.get("skillId").getAsInt()
                    : Integer.MIN_VALUE;
            if (abilityId == 14002 || abilityId == 14003
                    || skillId == 1805 || skillId == 1803) {
                abilities.remove(index);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Clears compatibility data without touching the override if no override exists or it holds no
     * borrowed abilities. Otherwise the override is deleted if it is exactly ours and no earlier
     * override existed. If it is exactly ours, the stored base is restored. If it was changed
     * since, only the borrowed entries are stripped from the current override.
     */
    private static void removeBorrowedAntigravityAbilities(ServerPlayer player, CompoundTag compatibilityData) {
        try {
            Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
            Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
            UUID uuid = player.m_20148_();

            Object current = managerClass.getMethod("getOverride", UUID.class).invoke(null, uuid);
            if (current == null) {
                clearCompatibilityData(player);
                return;
            }

            String currentSerialized = ctDataClass.getMethod("toJson").invoke(current).toString();
            JsonObject currentJson = ((JsonObject) ctDataClass.getMethod("toJson").invoke(current)).deepCopy();
            boolean containedBorrowedAbilities = stripBorrowedAntigravityAbilities(currentJson);

            if (!containedBorrowedAbilities) {
                clearCompatibilityData(player);
                return;
            }

            // Restore the original override only if nobody changed ours in the meantime
            boolean stillOurExactOverride = currentSerialized.equals(compatibilityData.m_128461_(APPLIED_OVERRIDE_JSON));
            if (stillOurExactOverride && !compatibilityData.m_128471_(HAD_BASE_OVERRIDE)) {
                managerClass.getMethod("removeOverride", UUID.class).invoke(null, uuid);
            } else {
                JsonObject restoredJson = currentJson;
                // NBT type 8 is a string tag. Without a stored base, the stripped current JSON is
                // used instead.
                if (stillOurExactOverride && compatibilityData.m_128425_(BASE_OVERRIDE_JSON, 8)) {
                    restoredJson = JsonParser.parseString(compatibilityData.m_128461_(BASE_OVERRIDE_JSON)).getAsJsonObject();
                }
                Object restored = ctDataClass.getMethod("fromJson", JsonObject.class).invoke(null, restoredJson);
                managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, uuid, restored);
            }

            syncJjrbOverride(uuid);
            clearCompatibilityData(player);
        } catch (Throwable ignored) {
        }
    }

    private static void syncJjrbOverride(UUID uuid) throws ReflectiveOperationException {
        Class<?> syncClass = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
        syncClass.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, uuid);
    }

    /**
     * Both nested compounds (NBT type 10) are created on first access, so the caller always gets a
     * writable tag.
     */
    private static CompoundTag getCompatibilityData(Player player) {
        CompoundTag persisted = getPersistedData(player);
        if (!persisted.m_128425_(DATA_ROOT, 10)) {
            persisted.m_128365_(DATA_ROOT, new CompoundTag());
        }
        return persisted.m_128469_(DATA_ROOT);
    }

    private static CompoundTag getPersistedData(Player player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_(PLAYER_PERSISTED, 10)) {
            persistent.m_128365_(PLAYER_PERSISTED, new CompoundTag());
        }
        return persistent.m_128469_(PLAYER_PERSISTED);
    }

    /**
     * Removes only the DATA_ROOT entry and leaves the rest of PlayerPersisted in place. Nothing is
     * created if the parent compound is missing.
     */
    private static void clearCompatibilityData(Player player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_(PLAYER_PERSISTED, 10)) return;
        persistent.m_128469_(PLAYER_PERSISTED).m_128473_(DATA_ROOT);
    }

    /**
     * Checks from the highest grade down, so a player holding several grade advancements gets the
     * highest. Having none gives Grade 4.
     */
    private static Rank getRank(ServerPlayer player) {
        if (hasAdvancement(player, "sorcerer_grade_special")) return Rank.SPECIAL_GRADE;
        if (hasAdvancement(player, "sorcerer_grade_1")) return Rank.GRADE_1;
        if (hasAdvancement(player, "sorcerer_grade_1_semi")) return Rank.SEMI_GRADE_1;
        if (hasAdvancement(player, "sorcerer_grade_2")) return Rank.GRADE_2;
        if (hasAdvancement(player, "sorcerer_grade_2_semi")) return Rank.SEMI_GRADE_2;
        if (hasAdvancement(player, "sorcerer_grade_3")) return Rank.GRADE_3;
        return Rank.GRADE_4;
    }

    /**
     * Returns false when the player has no server or the advancement is not loaded. Otherwise it
     * reports whether that advancement's progress is complete.
     */
    private static boolean hasAdvancement(ServerPlayer player, String path) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return false;
        Advancement advancement = server.m_129889_().m_136041_(new ResourceLocation("jujutsucraft", path));
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    private static boolean hasEffect(LivingEntity entity, ResourceLocation effectId) {
        MobEffect effect = getEffect(effectId);
        return effect != null && entity.m_21023_(effect);
    }

    private static MobEffect getEffect(ResourceLocation id) {
        return ForgeRegistries.MOB_EFFECTS.getValue(id);
    }

    /**
     * Loads the variables class and its static capability field by name. Any failure, or an entity
     * without the capability, yields null.
     */
    private static Object getJjcVariables(Entity entity) {
        try {
            Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            @SuppressWarnings("unchecked")
            Capability<Object> capability = (Capability<Object>) capabilityObject;
            return entity.getCapability(capability).resolve().orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * maximumCe sets maximum energy, ceRegeneration is added every 20 ticks, and defense divides
     * incoming damage unless the player is Kenjaku.
     */
    private enum Rank {
        GRADE_4(800, 0.0, 1.0),
        GRADE_3(1000, 0.0, 1.0),
        SEMI_GRADE_2(1600, 0.0, 1.0),
        GRADE_2(2000, 0.1, 1.2),
        SEMI_GRADE_1(2900, 0.2, 1.2),
        GRADE_1(4000, 0.3, 1.2),
        SPECIAL_GRADE(5000, 0.5, 1.2);

        private final double maximumCe;
        private final double ceRegeneration;
        private final double defense;

        Rank(double maximumCe, double ceRegeneration, double defense) {
            this.maximumCe = maximumCe;
            this.ceRegeneration = ceRegeneration;
            this.defense = defense;
        }
    }

    /**
     * ability is fixed for the life of the hold. heldTicks counts qualifying END ticks.
     * dedicatedKey is true only for holds started by startAntigravityFromKeybind, which lets them
     * continue without PRESS_Z.
     */
    private static final class AntigravityState {
        private final int ability;
        private int heldTicks;
        private final boolean dedicatedKey;

        private AntigravityState(int ability) {
            this(ability, false);
        }

        private AntigravityState(int ability, boolean dedicatedKey) {
            this.ability = ability;
            this.dedicatedKey = dedicatedKey;
        }
    }
}
