// Stand-in for the game class net.minecraft.world.entity.ai.attributes.AttributeMap: the attribute instances of one living entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    /**
     * Each instance gets a no-op change callback, so nothing is collected for syncing; the game's
     * map records changed client-syncable attributes to send to clients.
     */
    public AttributeMap(EntityType<?> type) {
        for (Map.Entry<Attribute, Double> entry : DefaultAttributes.forTypeHost(type).entrySet()) {
            AttributeInstance instance = new AttributeInstance(entry.getKey());
            instance.m_22100_(entry.getValue());
            instances.put(entry.getKey(), instance);
        }
    }

    public AttributeInstance m_22146_(Attribute attribute) { return instances.get(attribute); } // getInstance
    public boolean m_22171_(Attribute attribute) { return instances.containsKey(attribute); } // hasAttribute
    public double m_22181_(Attribute attribute) { // getValue
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.m_22087_());
        return instance.m_22135_();
    }
    public double m_22185_(Attribute attribute) { // getBaseValue
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.m_22087_());
        return instance.m_22115_();
    }

    public ListTag m_22180_() { // save
        ListTag list = new ListTag();
        for (AttributeInstance instance : instances.values()) {
            ResourceLocation id = ForgeRegistries.ATTRIBUTES.getKey(instance.m_22099_());
            if (id == null) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Name", id.toString());
            tag.m_128347_("Base", instance.m_22115_());
            ListTag modifiers = new ListTag();
            for (AttributeModifier modifier : instance.m_22157_()) {
                CompoundTag m = new CompoundTag();
                m.m_128362_("UUID", modifier.m_22209_());
                m.m_128359_("Name", modifier.m_22214_());
                m.m_128347_("Amount", modifier.m_22218_());
                m.m_128405_("Operation", modifier.m_22217_().m_22235_());
                modifiers.add(m);
            }
            tag.m_128365_("Modifiers", modifiers);
            list.add(tag);
        }
        return list;
    }
    /**
     * Unknown or absent attributes are skipped silently here; the game logs a warning for an
     * unknown name and parses it with tryParse, so a malformed name is ignored instead of thrown.
     */
    public void m_22168_(ListTag list) { // load
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(tag.m_128461_("Name")));
            AttributeInstance instance = attribute == null ? null : instances.get(attribute);
            if (instance == null) continue;
            instance.m_22100_(tag.m_128459_("Base"));
            ListTag modifiers = tag.m_128437_("Modifiers", 10);
            for (int j = 0; j < modifiers.size(); j++) {
                CompoundTag m = modifiers.m_128728_(j);
                UUID id = m.m_128342_("UUID");
                instance.m_22120_(id);
                instance.m_22125_(new AttributeModifier(id, m.m_128461_("Name"), m.m_128459_("Amount"),
                        AttributeModifier.Operation.m_22236_(m.m_128451_("Operation"))));
            }
        }
    }
}
