/*
 * Limits how fast a sprinting player's running effect can climb when health or energy conditions
 * apply, and sends that player a running-speed readout every fourth tick. Both event handlers read
 * the same per-player values, loaded by reflection from another mod's variables class and kept as
 * a Variables record. The effect hook changes only grants whose call stack runs through
 * NATIVE_RUNNING. It blocks the grant and applies a lowered copy, with a static flag to stop it
 * handling its own re-entry. The Meter message is registered during common setup, which must
 * happen before syncMeter can send it.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RunningSpeedSystem {

    /**
     * Fully qualified class name that the stack walk looks for; grants made from any other code
     * path pass through unchanged.
     */
    private static final String NATIVE_RUNNING = "net.mcreator.jujutsucraft.procedures.PlayerPhysicalAbilityProcedure";
    /**
     * The default walker keeps class names, which is all the frame check reads.
     */
    private static final StackWalker CALLERS = StackWalker.getInstance();
    /**
     * Modifier ids that runningSpeed skips among MULTIPLY_TOTAL modifiers; SLOWNESS_MODIFIER is
     * skipped only when ignoreSlowness is set.
     */
    private static final UUID SPEED_MODIFIER = UUID.fromString("91aeaa56-376b-4498-935b-2f7f68070635");
    private static final UUID SLOWNESS_MODIFIER = UUID.fromString("7107de5e-7ce8-4030-940e-514c1f160890");
    private static final UUID SPRINT_MODIFIER = UUID.fromString("662a6b8d-da3e-4c1c-8813-96ea6097278d");
    /**
     * Final factor runningSpeed applies to the sanitized attribute value; the name treats the
     * result as blocks per second.
     */
    private static final double BLOCKS_PER_SECOND_PER_ATTRIBUTE = 43.17180616740089;
    /**
     * Set only while adjustRunningAcceleration applies its replacement effect, so the Applicable
     * event that this call fires returns early.
     */
    private static boolean adjusting;
    /**
     * The reflective lookup runs once; if it fails, the cached fields stay null and readVariables
     * returns null every time after.
     */
    private static boolean triedVariables;
    private static Object capability;
    private static Field currentCe;
    private static Field maximumCe;
    private static Field primaryCt;
    private static Field secondaryCt;
    private static Field level;
    private static Field formerCe;

    /**
     * Both sides accept only the version string "1"; any other value is refused.
     */
    private static final SimpleChannel NETWORK = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("culling", "running_speed"), () -> "1",
            version -> "1".equals(version), version -> "1".equals(version));

    /**
     * The speeds share runningSpeed's unit, start never exceeds limit, and scale is a multiple of
     * 5 that is at least 5.
     */
    public record Meter(UUID player, double current, double start, double limit, double scale, boolean slowAcceleration,
            boolean healthSlow) {
    }

    private RunningSpeedSystem() {
    }

    @Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        @SubscribeEvent
        public static void setup(FMLCommonSetupEvent event) {
            // Message id 0, client-bound only; the nested supplier keeps RunningSpeedHud from
            // being loaded unless the code runs on the client dist.
            event.enqueueWork(() -> NETWORK.registerMessage(0, Meter.class, RunningSpeedSystem::encode,
                    RunningSpeedSystem::decode, (message, supplier) -> {
                        NetworkEvent.Context context = supplier.get();
                        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RunningSpeedHud.accept(message)));
                        context.setPacketHandled(true);
                    }, Optional.of(NetworkDirection.PLAY_TO_CLIENT)));
        }
    }

    /**
     * Write order must match decode exactly: UUID, four doubles, then two booleans.
     */
    private static void encode(Meter meter, FriendlyByteBuf buffer) {
        buffer.m_130077_(meter.player());
        buffer.writeDouble(meter.current());
        buffer.writeDouble(meter.start());
        buffer.writeDouble(meter.limit());
        buffer.writeDouble(meter.scale());
        buffer.writeBoolean(meter.slowAcceleration());
        buffer.writeBoolean(meter.healthSlow());
    }

    private static Meter decode(FriendlyByteBuf buffer) {
        return new Meter(buffer.m_130259_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readBoolean(), buffer.readBoolean());
    }

    /**
     * Runs at HIGHEST priority and leaves alone grants that an earlier listener has already
     * denied.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void adjustRunningAcceleration(MobEffectEvent.Applicable event) {
        if (adjusting || event.getResult() == Event.Result.DENY || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MobEffectInstance incoming = event.getEffectInstance();
        // Only two duration values, 10 and 20, are intercepted, and only while the m_20142_ check
        // passes; these cheap tests come before the reflection and stack walk.
        if (incoming.m_19544_() != MobEffects.f_19596_ || (incoming.m_19557_() != 10 && incoming.m_19557_() != 20) || !player.m_20142_()) {
            return;
        }
        Variables vars = readVariables(player);
        if (vars == null || !losesFastAcceleration(player, vars)) {
            return;
        }
        // The stack walk is the costliest test, so it runs last.
        if (!(boolean) CALLERS.walk(frames -> frames.anyMatch(frame -> NATIVE_RUNNING.equals(frame.getClassName())))) {
            return;
        }
        MobEffectInstance current = player.m_21124_(MobEffects.f_19596_);
        // The amplifier may rise by at most one step above the effect already applied. With
        // current amplifier 2 and incoming 6, allowed is 3 and the grant becomes 3. With no
        // current effect, allowed is 0.
        int allowed = current == null ? 0 : current.m_19564_() + 1;
        int amplifier = Math.min(incoming.m_19564_(), allowed);
        // An incoming grant already within the limit is left to proceed unchanged.
        if (amplifier == incoming.m_19564_()) {
            return;
        }
        // The original grant is denied and a copy with the same duration and flags but a lower
        // amplifier is added. The finally block clears the flag even if adding throws.
        event.setResult(Event.Result.DENY);
        adjusting = true;
        try {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, incoming.m_19557_(), amplifier, incoming.m_19571_(),
                    incoming.m_19572_(), incoming.m_19575_()));
        } finally {
            adjusting = false;
        }
    }

    /**
     * Technique -1 lowers the health threshold of the penalty from 50% to below 30%.
     */
    public static boolean healthPenaltyApplies(ServerPlayer player) {
        // The perk check overrides both thresholds.
        if (SpeedCursePerkSystem.preventsHealthSlow(player)) {
            return false;
        }
        Variables vars = readVariables(player);
        if (vars != null && vars.has(-1)) {
            // The max-health guard avoids dividing by zero, and the test is strictly below 30%.
            // With 20 max health, 6 health gives exactly 0.3, so no penalty; 5 health gives one.
            return player.m_21233_() > 0.0F && ((double) player.m_21223_() / player.m_21233_()) < 0.3;
        }
        // The default is inclusive: 10 of 20 health counts.
        return player.m_21223_() <= player.m_21233_() * 0.5F;
    }

    private static boolean physicalGifted(ServerPlayer player, Variables vars) {
        // && binds tighter than ||, so this means former in [0, 100), or the effect is present.
        return vars.former() >= 0.0 && vars.former() < 100.0
                || hasEffect(player, "physical_gifted_effect");
    }

    private static boolean lowEnergy(Variables vars) {
        // A maximum of zero or less never counts as low. For example, max 1000 with ce 500 counts.
        return vars.maximum() > 0.0 && vars.ce() <= vars.maximum() * 0.5;
    }

    /**
     * Physical-gifted players lose acceleration only through the health penalty; everyone else
     * needs technique 2 or 19 plus low energy.
     */
    private static boolean losesFastAcceleration(ServerPlayer player, Variables vars) {
        if (physicalGifted(player, vars)) {
            return healthPenaltyApplies(player);
        }
        return (vars.has(2) || vars.has(19)) && lowEnergy(vars);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void syncMeter(TickEvent.PlayerTickEvent event) {
        // Sends only at END phase, on ticks divisible by 4, and only when both player state checks
        // pass.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 4 != 0 || !player.m_6084_() || player.m_5833_()) {
            return;
        }
        Variables vars = readVariables(player);
        AttributeInstance attribute = player.m_21051_(Attributes.f_22279_);
        // Players whose primary technique is 0 get no meter.
        if (vars == null || attribute == null || vars.primary() == 0) {
            return;
        }

        boolean physical = physicalGifted(player, vars);
        boolean energySlow = !physical && lowEnergy(vars);
        boolean slowAcceleration = physical ? healthPenaltyApplies(player) : energySlow;
        MobEffectInstance vanillaSlow = player.m_21124_(MobEffects.f_19597_);
        // This is independent of the physical flag: it needs the health penalty and a slowness
        // amplifier of at least 1.
        boolean healthSlow = healthPenaltyApplies(player)
                && vanillaSlow != null && vanillaSlow.m_19564_() >= 1;
        MobEffectInstance running = player.m_21124_(MobEffects.f_19596_);
        // -1 means no running effect; runningSpeed treats a negative amplifier as no boost.
        int currentAmplifier = running == null ? -1 : running.m_19564_();
        int nativeMax = maximumAmplifier(player, vars);
        int nativeStart = nativeMax < 0 ? -1 : startingAmplifier(player, vars);
        // Losing fast acceleration drops the start to 0. Players who are neither physical nor
        // energy-slow start at 1 or higher, even when nativeStart is -1.
        int start = nativeStart >= 0 && losesFastAcceleration(player, vars) ? 0 : nativeStart;
        if (!physical && !energySlow) {
            start = Math.max(1, start);
        }
        int maximum = Math.max(nativeMax, start);
        // Never show a limit below the currently applied speed level.
        maximum = Math.max(maximum, currentAmplifier);

        double speedAttribute = runningSpeed(attribute, currentAmplifier, false);
        double startSpeed = runningSpeed(attribute, start, false);
        double maximumSpeed = runningSpeed(attribute, maximum, false);
        // The healthy maximum ignores the slowness modifier, so the scale does not shrink while
        // slowness is applied.
        double healthyMaximumSpeed = runningSpeed(attribute, maximum, true);
        // Rounds up to the next multiple of 5, with a minimum of 5. A maximum of 12.3 gives
        // ceil(2.46)=3, so the scale is 15.
        double scale = Math.max(5.0, Math.ceil(Math.max(healthyMaximumSpeed, maximumSpeed) / 5.0) * 5.0);
        NETWORK.send(PacketDistributor.PLAYER.with(() -> player), new Meter(player.m_20148_(), speedAttribute,
                Math.min(startSpeed, maximumSpeed), maximumSpeed, scale, slowAcceleration, healthSlow));
    }

    /**
     * Checks are tried in order and the first match wins; a negative technique in either slot
     * decides by former alone.
     */
    private static int startingAmplifier(ServerPlayer player, Variables vars) {
        if (vars.primary() < 0 || vars.secondary() < 0) {
            return vars.former() == 0.0 ? 5 : vars.former() < 100.0 ? 1 : 0;
        }
        if (vars.has(19) && passiveAllowed(player)) {
            return 10;
        }
        if (vars.has(2) && gojoSpeedUnlocked(player) && passiveAllowed(player)) {
            return 5;
        }
        if (vars.has(21) || hasEffect(player, "mythical_beast_amber_effect")) {
            return 3;
        }
        return 0;
    }

    /**
     * Worked example: level 10 with former 50 gives max(13, 12)=13, minus 1 gives 12, and halved
     * gives speed 6. The former branch then returns max(12, 3)=12, capped at 30.
     */
    private static int maximumAmplifier(ServerPlayer player, Variables vars) {
        double value = vars.level();
        if (vars.has(21)) {
            value = Math.max(value + 3.0, value * 1.2);
        }
        MobEffectInstance sukuna = effect(player, "sukuna_effect");
        if (sukuna != null) {
            // Amplifier plus one, capped at 20. For example, 5 gives 15+2=17, 12 gives 22, and 20
            // gives 35.
            double fingers = Math.min(sukuna.m_19564_() + 1, 20);
            value = Math.max(value, fingers <= 10.0
                    ? 15L + Math.round(Math.floor(fingers * 0.5))
                    : fingers <= 19.0 ? 10L + Math.round(Math.floor(fingers)) : 35.0);
        }
        if (vars.former() == 0.0) {
            value = Math.max(value + 6.0, value * 1.3);
        } else if (vars.former() < 100.0) {
            value = Math.max(value + 3.0, value * 1.2);
        }
        value = Math.max(value - 1.0, 0.0);
        // -1 means no native maximum. For example, level 1 with no bonuses reaches 0 here;
        // syncMeter then also uses -1 as the start.
        if (value <= 0.0) {
            return -1;
        }
        double speed = value * 0.5;
        if (vars.has(19) && passiveAllowed(player)) {
            return (int) Math.round(Math.min(Math.max(speed * 3.0, 10.0), 120.0));
        }
        if (vars.former() < 100.0 || vars.has(21) || hasEffect(player, "mythical_beast_amber_effect")
                || (vars.has(2) && gojoSpeedUnlocked(player) && passiveAllowed(player))) {
            return (int) Math.round(Math.min(Math.max(speed * 2.0, 3.0), 30.0));
        }
        // The value is already positive here, and Math.round lifts a speed of 0.5 to 1.
        return (int) Math.round(Math.min(speed, 15.0));
    }

    private static boolean gojoSpeedUnlocked(ServerPlayer player) {
        Advancement advancement = player.m_284548_().m_7654_().m_129889_()
                .m_136041_(new ResourceLocation("jujutsucraft", "skill_high_speed"));
        // An id the server does not know yields null, which counts as locked.
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    private static boolean passiveAllowed(ServerPlayer player) {
        MobEffectInstance simple = effect(player, "simple_domain");
        // simple_domain blocks the passive only when its amplifier is above 0.
        return (simple == null || simple.m_19564_() == 0)
                && !hasEffect(player, "domain_amplification")
                && !hasEffect(player, "falling_blossom_emotion")
                && !hasEffect(player, "unstable");
    }

    private static MobEffectInstance effect(ServerPlayer player, String path) {
        // An effect id that is not registered counts as absent instead of throwing.
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", path));
        return effect == null ? null : player.m_21124_(effect);
    }

    private static boolean hasEffect(ServerPlayer player, String path) {
        return effect(player, path) != null;
    }

    /**
     * Rebuilds the attribute value in add, multiply-base, multiply-total order, leaving out this
     * system's own speed and sprint modifiers, then applies 1.3 times (1 + 0.2 times (amplifier +
     * 1)). Base 0.1 with no modifiers and amplifier 1 gives 0.182, which becomes about 7.86.
     */
    private static double runningSpeed(AttributeInstance attribute, int speedAmplifier, boolean ignoreSlowness) {
        double base = attribute.m_22115_();
        for (AttributeModifier modifier : attribute.m_22104_(AttributeModifier.Operation.ADDITION)) {
            base += modifier.m_22218_();
        }
        double value = base;
        for (AttributeModifier modifier : attribute.m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) {
            value += base * modifier.m_22218_();
        }
        for (AttributeModifier modifier : attribute.m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) {
            UUID id = modifier.m_22209_();
            if (!id.equals(SPEED_MODIFIER) && !id.equals(SPRINT_MODIFIER)
                    && !(ignoreSlowness && id.equals(SLOWNESS_MODIFIER))) {
                value *= 1.0 + modifier.m_22218_();
            }
        }
        value *= 1.3 * (speedAmplifier < 0 ? 1.0 : 1.0 + 0.2 * (speedAmplifier + 1));
        // The underlying attribute sanitizes the value before conversion.
        value = attribute.m_22099_().m_6740_(value);
        return Math.max(0.0, value * BLOCKS_PER_SECOND_PER_ATTRIBUTE);
    }

    private static Variables readVariables(ServerPlayer player) {
        try {
            if (!triedVariables) {
                triedVariables = true;
                Class<?> holder = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
                capability = holder.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
                Class<?> type = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$PlayerVariables");
                currentCe = type.getField("PlayerCursePower");
                maximumCe = type.getField("PlayerCursePowerMAX");
                primaryCt = type.getField("PlayerCurseTechnique");
                secondaryCt = type.getField("PlayerCurseTechnique2");
                level = type.getField("PlayerLevel");
                formerCe = type.getField("PlayerCursePowerFormer");
            }
            // formerCe is assigned last, so its being non-null shows that every earlier lookup
            // succeeded.
            if (!(capability instanceof Capability<?> cap) || currentCe == null || formerCe == null) {
                return null;
            }
            // A player without the capability yields null.
            Object vars = player.getCapability(cap).resolve().orElse(null);
            if (vars == null) {
                return null;
            }
            double ce = currentCe.getDouble(vars);
            double maximum = maximumCe.getDouble(vars);
            double grade = level.getDouble(vars);
            double former = formerCe.getDouble(vars);
            // NaN or infinite values make the whole read null, so later threshold comparisons
            // never see them.
            if (!Double.isFinite(ce) || !Double.isFinite(maximum) || !Double.isFinite(grade) || !Double.isFinite(former)) {
                return null;
            }
            // The technique fields are read with getDouble, which widens numeric fields, and
            // rounded to ints.
            return new Variables(ce, maximum, (int) Math.round(primaryCt.getDouble(vars)),
                    (int) Math.round(secondaryCt.getDouble(vars)), grade, former);
        } catch (ReflectiveOperationException | LinkageError exception) {
            return null;
        }
    }

    private record Variables(double ce, double maximum, int primary, int secondary, double level, double former) {
        /**
         * Matches the technique in either slot.
         */
        boolean has(int technique) {
            return primary == technique || secondary == technique;
        }
    }
}
