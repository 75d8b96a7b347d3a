/*
 * Declares the mod's status effects under the culling namespace through a deferred mob-effect
 * register. Each effect class is built lazily from its supplier when Forge fires the mob-effect
 * registry. The RegistryObject fields are handles to the registered effects, and calling get() on
 * one before registration completes throws instead of returning an effect.
 */
package net.mcreator.culling.init;

import net.mcreator.culling.potion.AdaptedMobEffect;
import net.mcreator.culling.potion.AdaptingMobEffect;
import net.mcreator.culling.potion.AirJumpCooldownMobEffect;
import net.mcreator.culling.potion.AroundDomainMobEffect;
import net.mcreator.culling.potion.AwakenedMobEffect;
import net.mcreator.culling.potion.BlackFlashMobEffect;
import net.mcreator.culling.potion.DomainExpansionCooldownMobEffect;
import net.mcreator.culling.potion.DomainMobEffect;
import net.mcreator.culling.potion.FlowMobEffect;
import net.mcreator.culling.potion.GuardBrokenMobEffect;
import net.mcreator.culling.potion.HeavyDamageMobEffect;
import net.mcreator.culling.potion.PerfectBodyMobEffect;
import net.mcreator.culling.potion.SeaKingMobEffect;
import net.mcreator.culling.potion.WeaponConfiscationMobEffect;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class CullingModMobEffects {
	/**
	 * This is declared before every entry because the field initializers below call it in textual
	 * order. The effects exist only after this register has been added to the mod event bus.
	 */
	public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "culling");
	/**
	 * Commands and saved entity effect data refer to effects by ids such as
	 * culling:air_jump_cooldown. Changing a path string therefore drops that effect from existing
	 * saves and breaks any command that names it.
	 */
	public static final RegistryObject<MobEffect> AIR_JUMP_COOLDOWN = REGISTRY.register("air_jump_cooldown", () -> new AirJumpCooldownMobEffect());
	public static final RegistryObject<MobEffect> GUARD_BROKEN = REGISTRY.register("guard_broken", () -> new GuardBrokenMobEffect());
	public static final RegistryObject<MobEffect> PERFECT_BODY = REGISTRY.register("perfect_body", () -> new PerfectBodyMobEffect());
	public static final RegistryObject<MobEffect> AWAKENED = REGISTRY.register("awakened", () -> new AwakenedMobEffect());
	public static final RegistryObject<MobEffect> FLOW = REGISTRY.register("flow", () -> new FlowMobEffect());
	public static final RegistryObject<MobEffect> DOMAIN_EXPANSION_COOLDOWN = REGISTRY.register("domain_expansion_cooldown", () -> new DomainExpansionCooldownMobEffect());
	public static final RegistryObject<MobEffect> ADAPTING = REGISTRY.register("adapting", () -> new AdaptingMobEffect());
	public static final RegistryObject<MobEffect> ADAPTED = REGISTRY.register("adapted", () -> new AdaptedMobEffect());
	public static final RegistryObject<MobEffect> BLACK_FLASH = REGISTRY.register("black_flash", () -> new BlackFlashMobEffect());
	public static final RegistryObject<MobEffect> AROUND_DOMAIN = REGISTRY.register("around_domain", () -> new AroundDomainMobEffect());
	public static final RegistryObject<MobEffect> DOMAIN = REGISTRY.register("domain", () -> new DomainMobEffect());
	public static final RegistryObject<MobEffect> HEAVY_DAMAGE = REGISTRY.register("heavy_damage", () -> new HeavyDamageMobEffect());
	public static final RegistryObject<MobEffect> WEAPON_CONFISCATION = REGISTRY.register("weapon_confiscation", () -> new WeaponConfiscationMobEffect());
	public static final RegistryObject<MobEffect> SEA_KING = REGISTRY.register("sea_king", () -> new SeaKingMobEffect());
}
