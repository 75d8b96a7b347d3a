// Stand-in for the game/Forge class net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class ClientboundUpdateMobEffectPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final MobEffect effect;
    private final int amplifier;
    private final int duration;

    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance instance) {
        this.entityId = entityId;
        this.effect = instance.m_19544_();
        // The amplifier stays an int here; the game's packet keeps only its low byte.
        this.amplifier = instance.m_19564_();
        this.duration = instance.m_19557_();
    }

    public int getEntityId() { return entityId; } // host
    public MobEffect getEffect() { return effect; } // host
    public int getEffectAmplifier() { return amplifier; } // host
    public int getEffectDurationTicks() { return duration; } // host
}
