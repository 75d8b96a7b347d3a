// Stand-in for the jujutsucraft mod's damage-type data files: only the damage types the culling mod reaches
// (damage_combat, damage_curse, start_animation), put into the host's data-driven registry.
package net.mcreator.jujutsucraft.init;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class JujutsucraftModDamageTypes {
    public static final ResourceKey<DamageType> DAMAGE_COMBAT = key("damage_combat");
    public static final ResourceKey<DamageType> DAMAGE_CURSE = key("damage_curse");
    public static final ResourceKey<DamageType> START_ANIMATION = key("start_animation");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft", name));
    }

    public static void register() {
        // In the game these damage types come from data-pack JSON, loaded with each world's
        // registries; here they are put in from code, once, when the mod is constructed and before
        // any world exists.
        RegistryAccess.HOST.<DamageType>m_175515_(Registries.f_268580_).register(DAMAGE_COMBAT, new DamageType("damage_combat", 0.1F));
        RegistryAccess.HOST.<DamageType>m_175515_(Registries.f_268580_).register(DAMAGE_CURSE, new DamageType("damage_curse", 0.1F));
        RegistryAccess.HOST.<DamageType>m_175515_(Registries.f_268580_).register(START_ANIMATION, new DamageType("start_animation", 0.1F));
    }
}
