// Stand-in for the game/Forge class net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClientboundUpdateAttributesPacket implements Packet<ClientGamePacketListener> {
    public record AttributeSnapshot(Attribute attribute, double base, double value) {
    }

    private final int entityId;
    private final List<AttributeSnapshot> attributes = new ArrayList<>();

    public ClientboundUpdateAttributesPacket(int entityId, Collection<AttributeInstance> instances) {
        this.entityId = entityId;
        for (AttributeInstance instance : instances) {
            // Stores each instance's computed value; the game's snapshot holds the base value and
            // the modifiers instead.
            attributes.add(new AttributeSnapshot(instance.m_22099_(), instance.m_22115_(), instance.m_22135_()));
        }
    }

    public int getEntityId() { return entityId; } // host
    public List<AttributeSnapshot> getValues() { return attributes; } // host
}
