// Stand-in for the game/Forge class net.minecraft.tags.DamageTypeTags: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    public static final TagKey<DamageType> f_268738_ = TagKey.m_203882_(Registries.f_268580_,
            new ResourceLocation("minecraft", "bypasses_invulnerability")).add("minecraft:out_of_world", "minecraft:generic_kill"); // BYPASSES_INVULNERABILITY
}
