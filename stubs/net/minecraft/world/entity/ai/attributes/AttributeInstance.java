// Stand-in for the game/Forge class net.minecraft.world.entity.ai.attributes.AttributeInstance: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new HashSet<>();
    private double baseValue;

    private final java.util.function.Consumer<AttributeInstance> onDirty;

    public AttributeInstance(Attribute attribute, java.util.function.Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.m_22082_();
    }
    public AttributeInstance(Attribute attribute) {
        this(attribute, instance -> { });
    }

    public Attribute m_22099_() { return attribute; } // getAttribute
    public double m_22115_() { return baseValue; } // getBaseValue
    /**
     * The callback fires even when the value is unchanged; the game marks the instance dirty only
     * when the new base differs.
     */
    public void m_22100_(double value) { this.baseValue = value; onDirty.accept(this); } // setBaseValue
    public Set<AttributeModifier> m_22122_() { return new HashSet<>(modifiers.values()); } // getModifiers
    public Set<AttributeModifier> m_22104_(AttributeModifier.Operation operation) { // getModifiers
        Set<AttributeModifier> out = new HashSet<>();
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == operation) out.add(m);
        return out;
    }
    public Set<AttributeModifier> m_22157_() { // permanentModifiers
        Set<AttributeModifier> out = new HashSet<>();
        for (UUID id : permanent) out.add(modifiers.get(id));
        return out;
    }
    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); } // getModifier
    public boolean m_22109_(AttributeModifier modifier) { return modifiers.containsKey(modifier.m_22209_()); } // hasModifier
    public void m_22118_(AttributeModifier modifier) { // addTransientModifier
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null)
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        onDirty.accept(this);
    }
    public void m_22125_(AttributeModifier modifier) { // addPermanentModifier
        m_22118_(modifier);
        permanent.add(modifier.m_22209_());
    }
    public void m_22130_(AttributeModifier modifier) { m_22120_(modifier.m_22209_()); } // removeModifier
    public void m_22120_(UUID id) { // removeModifier
        if (modifiers.remove(id) != null) onDirty.accept(this);
        permanent.remove(id);
    }
    /**
     * Unlike the game, removing a permanent modifier here does not call onDirty, so a cached or
     * synced value would not be refreshed.
     */
    public boolean m_22127_(UUID id) { // removePermanentModifier
        if (!permanent.remove(id)) return false;
        modifiers.remove(id);
        return true;
    }
    /**
     * Clearing skips onDirty here; the game removes each modifier through removeModifier, which
     * marks the instance dirty.
     */
    public void m_22132_() { modifiers.clear(); permanent.clear(); } // removeModifiers
    public double m_22135_() { // getValue
        double value = baseValue;
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION) value += m.m_22218_();
        double result = value;
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * m.m_22218_();
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1.0 + m.m_22218_();
        return attribute.m_6740_(result);
    }
}
