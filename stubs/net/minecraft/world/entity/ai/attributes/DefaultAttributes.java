// Stand-in for the game class net.minecraft.world.entity.ai.attributes.DefaultAttributes: the attributes each entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;

public class DefaultAttributes {
    // host: the starting attributes and base values of a living entity of this type, with what
    // EntityAttributeModificationEvent added for the type
    public static Map<Attribute, Double> forTypeHost(EntityType<?> type) {
        Map<Attribute, Double> out = new LinkedHashMap<>();
        out.put(Attributes.f_22276_, 20.0);
        out.put(Attributes.f_22278_, 0.0);
        out.put(Attributes.f_22284_, 0.0);
        if (type == EntityType.f_20532_) {
            out.put(Attributes.f_22279_, 0.1);
            out.put(Attributes.f_22281_, 1.0);
        } else {
            out.put(Attributes.f_22279_, 0.7);
            out.put(Attributes.f_22281_, 2.0);
        }
        out.putAll(EntityAttributeModificationEvent.added(type));
        return out;
    }
}
