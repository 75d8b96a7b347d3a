// Stand-in for the game class net.minecraft.world.damagesource.DamageSources: the damage source factory entities and levels hand out.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registryAccess) {
        this.damageTypes = registryAccess.m_175515_(Registries.f_268580_);
    }

    public DamageSource m_269079_(ResourceKey<DamageType> key) { // source
        return new DamageSource(damageTypes.m_246971_(key));
    }
    public DamageSource m_268998_(ResourceKey<DamageType> key, Entity direct, Entity causing) { // source
        return new DamageSource(damageTypes.m_246971_(key), direct, causing);
    }
    /**
     * Builds a new source on every call; the game's factory hands back one instance, made in its
     * constructor, for each of these fixed types.
     */
    public DamageSource m_269264_() { return m_269079_(DamageTypes.f_268515_); } // generic
    public DamageSource m_287172_() { return m_269079_(DamageTypes.f_286979_); } // genericKill
    public DamageSource genericKill() { return m_287172_(); }
    public DamageSource m_269341_() { return m_269079_(DamageTypes.f_268724_); } // fellOutOfWorld
    public DamageSource m_268989_() { return m_269079_(DamageTypes.f_268671_); } // fall
    public DamageSource m_269075_(Player player) { return m_268998_(DamageTypes.f_268464_, player, player); } // playerAttack
    public DamageSource m_269333_(LivingEntity mob) { return m_268998_(DamageTypes.f_268566_, mob, mob); } // mobAttack
    public DamageSource m_269396_(LivingEntity mob) { return m_268998_(DamageTypes.f_268511_, mob, mob); } // noAggroMobAttack
    public DamageSource m_269374_(Entity entity) { return m_268998_(DamageTypes.f_268440_, entity, entity); } // thorns
}
