// Stand-in for the game/Forge class net.minecraft.world.damagesource.DamageTypes: only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageTypes {
    public static final ResourceKey<DamageType> f_268464_ = register("player_attack", "player", 0.1F); // PLAYER_ATTACK
    public static final ResourceKey<DamageType> f_268566_ = register("mob_attack", "mob", 0.1F); // MOB_ATTACK
    public static final ResourceKey<DamageType> f_268511_ = register("mob_attack_no_aggro", "mob", 0.1F); // MOB_ATTACK_NO_AGGRO
    public static final ResourceKey<DamageType> f_268440_ = register("thorns", "thorns", 0.1F); // THORNS
    public static final ResourceKey<DamageType> f_268724_ = register("out_of_world", "outOfWorld", 0.0F); // FELL_OUT_OF_WORLD
    public static final ResourceKey<DamageType> f_286979_ = register("generic_kill", "genericKill", 0.0F); // GENERIC_KILL
    public static final ResourceKey<DamageType> f_268515_ = register("generic", "generic", 0.0F); // GENERIC
    public static final ResourceKey<DamageType> f_268671_ = register("fall", "fall", 0.0F); // FALL

    // The game loads these from its built-in data pack; here each registers itself in the host's damage type registry.
    private static ResourceKey<DamageType> register(String name, String msgId, float exhaustion) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", name));
        RegistryAccess.HOST.m_175515_(Registries.f_268580_).register(key, new DamageType(msgId, exhaustion));
        return key;
    }
}
