// Stand-in for the game/Forge class net.minecraftforge.event.entity.EntityAttributeModificationEvent: only the members this mod calls.
package net.minecraftforge.event.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;

public class EntityAttributeModificationEvent extends net.minecraftforge.eventbus.api.Event {
    // host: what mods added, by entity type, kept for the entity code to apply to new entities
    private static final Map<EntityType<?>, Map<Attribute, Double>> ADDED = new LinkedHashMap<>();

    public EntityAttributeModificationEvent() {
    }

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute, double value) {
        ADDED.computeIfAbsent(entityType, t -> new LinkedHashMap<>()).put(attribute, value);
    }

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        add(entityType, attribute, attribute.m_22082_()); // getDefaultValue
    }

    public boolean has(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        return ADDED.getOrDefault(entityType, Map.of()).containsKey(attribute);
    }

    public static Map<Attribute, Double> added(EntityType<?> entityType) { // host
        return Collections.unmodifiableMap(ADDED.getOrDefault(entityType, Map.of()));
    }
}
