// Stand-in for the jujutsucraft mod's JujutsucraftModMobEffects: only the effect ids the culling mod reaches.
package net.mcreator.jujutsucraft.init;

import net.mcreator.jujutsucraft.potion.CursedTechniqueMobEffect;
import net.mcreator.jujutsucraft.potion.JujutsucraftMobEffect;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers 31 effect ids under the jujutsucraft namespace through one Forge DeferredRegister.
 * Every entry except cursed_technique is a plain JujutsucraftMobEffect that differs only in its
 * category and color, so those entries carry no behavior of their own. Each RegistryObject
 * resolves only after REGISTRY has been added to a mod event bus and registration has run; calling
 * get() before that throws.
 */
public class JujutsucraftModMobEffects {
    public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "jujutsucraft");
    public static final RegistryObject<MobEffect> CURSED_TECHNIQUE = REGISTRY.register("cursed_technique", CursedTechniqueMobEffect::new);
    public static final RegistryObject<MobEffect> COOLDOWN_TIME_COMBAT = REGISTRY.register("cooldown_time_combat", () -> new JujutsucraftMobEffect(MobEffectCategory.HARMFUL, 0xabf908));
    public static final RegistryObject<MobEffect> COOLDOWN_TIME = REGISTRY.register("cooldown_time", () -> new JujutsucraftMobEffect(MobEffectCategory.HARMFUL, 0x32ac97));
    public static final RegistryObject<MobEffect> GUARD = REGISTRY.register("guard", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0xad7d69));
    public static final RegistryObject<MobEffect> FATIGUE = REGISTRY.register("fatigue", () -> new JujutsucraftMobEffect(MobEffectCategory.HARMFUL, 0xc1f036));
    public static final RegistryObject<MobEffect> REVERSE_CURSED_TECHNIQUE = REGISTRY.register("reverse_cursed_technique", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0xa15bbf));
    public static final RegistryObject<MobEffect> UNSTABLE = REGISTRY.register("unstable", () -> new JujutsucraftMobEffect(MobEffectCategory.HARMFUL, 0xe0c16c));
    public static final RegistryObject<MobEffect> STUN = REGISTRY.register("stun", () -> new JujutsucraftMobEffect(MobEffectCategory.HARMFUL, 0xade37f));
    public static final RegistryObject<MobEffect> DOUBLE_JUMP_EFFECT = REGISTRY.register("double_jump_effect", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0x0697f3));
    public static final RegistryObject<MobEffect> INFINITY_EFFECT = REGISTRY.register("infinity_effect", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0x8e76d5));
    public static final RegistryObject<MobEffect> SIMPLE_DOMAIN = REGISTRY.register("simple_domain", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0x500bb5));
    public static final RegistryObject<MobEffect> DOMAIN_EXPANSION = REGISTRY.register("domain_expansion", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0x39facd));
    public static final RegistryObject<MobEffect> JACKPOT = REGISTRY.register("jackpot", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0x097df0));
    public static final RegistryObject<MobEffect> ZONE = REGISTRY.register("zone", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0xc0e70f));
    public static final RegistryObject<MobEffect> SUKUNA_EFFECT = REGISTRY.register("sukuna_effect", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0x699316));
    public static final RegistryObject<MobEffect> SIX_EYES = REGISTRY.register("six_eyes", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0x4fbcb8));
    public static final RegistryObject<MobEffect> PHYSICAL_GIFTED_EFFECT = REGISTRY.register("physical_gifted_effect", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0x7bbe4a));
    public static final RegistryObject<MobEffect> MYTHICAL_BEAST_AMBER_EFFECT = REGISTRY.register("mythical_beast_amber_effect", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0x8669f4));
    public static final RegistryObject<MobEffect> DOMAIN_AMPLIFICATION = REGISTRY.register("domain_amplification", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0x3e9c57));
    public static final RegistryObject<MobEffect> FALLING_BLOSSOM_EMOTION = REGISTRY.register("falling_blossom_emotion", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0xb4f61b));
    public static final RegistryObject<MobEffect> ATTACKING = REGISTRY.register("attacking", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0xa652fb));
    public static final RegistryObject<MobEffect> HIGH_SPEED = REGISTRY.register("high_speed", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0x1262f9));
    public static final RegistryObject<MobEffect> STAR_RAGE = REGISTRY.register("star_rage", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0xd2e8b4));
    public static final RegistryObject<MobEffect> NEUTRALIZATION = REGISTRY.register("neutralization", () -> new JujutsucraftMobEffect(MobEffectCategory.HARMFUL, 0xd1b408));
    public static final RegistryObject<MobEffect> SPECIAL = REGISTRY.register("special", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0x7ccaf4));
    public static final RegistryObject<MobEffect> DEATH_PAINTING_BLOOD = REGISTRY.register("death_painting_blood", () -> new JujutsucraftMobEffect(MobEffectCategory.HARMFUL, 0xa07c41));
    public static final RegistryObject<MobEffect> PROJECTION_SORCERY = REGISTRY.register("projection_sorcery", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0x62af23));
    public static final RegistryObject<MobEffect> SCALE_CHANGE = REGISTRY.register("scale_change", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0x969e95));
    public static final RegistryObject<MobEffect> FLY_EFFECT = REGISTRY.register("fly_effect", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0xa9b879));
    public static final RegistryObject<MobEffect> BRAIN_DAMAGE = REGISTRY.register("brain_damage", () -> new JujutsucraftMobEffect(MobEffectCategory.HARMFUL, 0xfe8a03));
    public static final RegistryObject<MobEffect> INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT = REGISTRY.register("instant_spirit_bodyof_distorted_killing_effect", () -> new JujutsucraftMobEffect(MobEffectCategory.BENEFICIAL, 0x1567b3));
}
