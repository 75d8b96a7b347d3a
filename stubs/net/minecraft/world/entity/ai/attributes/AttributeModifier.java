// Stand-in for the game/Forge class net.minecraft.world.entity.ai.attributes.AttributeModifier: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;
import java.util.function.Supplier;

public class AttributeModifier {
    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL;

        public int m_22235_() { return ordinal(); } // toValue
        /**
         * An out-of-range value fails here with ArrayIndexOutOfBoundsException; the game's
         * fromValue throws IllegalArgumentException instead.
         */
        public static Operation m_22236_(int value) { return values()[value]; } // fromValue
    }

    private final UUID id;
    private final Supplier<String> name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, Supplier<String> name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }
    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this(id, () -> name, amount, operation);
    }
    public AttributeModifier(String name, double amount, Operation operation) {
        this(UUID.randomUUID(), () -> name, amount, operation);
    }

    public UUID m_22209_() { return id; } // getId
    public String m_22214_() { return name.get(); } // getName
    public double m_22218_() { return amount; } // getAmount
    public Operation m_22217_() { return operation; } // getOperation

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier other && id.equals(other.id);
    }
    @Override
    public int hashCode() { return id.hashCode(); }
    @Override
    public String toString() {
        return "AttributeModifier{amount=" + amount + ", operation=" + operation + ", name='" + m_22214_() + "', id=" + id + "}";
    }
}
