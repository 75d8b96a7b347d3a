// Stand-in for the game/Forge class net.minecraft.client.player.LocalPlayer: only the members this mod calls.
package net.minecraft.client.player;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The client copy of the first player. The host mirrors it from its ServerPlayer each client tick
 * (position, rotation, motion, on-ground, sneaking, sprinting, in water, health and max health, effects); game mode comes
 * from the player's PlayerInfo. Its persistent data and capabilities are its own.
 */
public class LocalPlayer extends net.minecraft.client.player.AbstractClientPlayer {
    protected final Minecraft f_108619_; // minecraft
    public final ClientPacketListener f_108617_; // connection
    public Input f_108618_ = new Input(); // input

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.hostServerPlayer().m_36316_());
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
    }

    @Override
    public void m_6915_() { // closeContainer: the server closes its menu, then the client closes the screen
        ServerPlayer server = f_108617_.hostServerPlayer();
        if (server != null && f_36096_ != f_36095_ && server.f_36096_ == f_36096_)
            server.m_6915_();
        setContainerMenuHost(f_36095_);
        f_108619_.m_91152_(null);
    }

    public void m_5496_(SoundEvent sound, float volume, float pitch) { // playSound: heard at once, on this client only
        f_108547_.m_7785_(m_20185_(), m_20186_(), m_20189_(), sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    public void hostMirror(ServerPlayer server) { // host: copy the server's state onto this client copy
        m_20234_(server.m_19879_());
        f_19854_ = m_20185_();
        f_19855_ = m_20186_();
        f_19856_ = m_20189_();
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
        m_6034_(server.m_20185_(), server.m_20186_(), server.m_20189_());
        m_146922_(server.m_146908_());
        m_146926_(server.m_146909_());
        m_5616_(server.m_6080_());
        f_20883_ = server.f_20883_;
        m_20256_(server.m_20184_());
        m_6853_(server.m_20096_());
        m_20260_(server.m_6144_());
        m_6858_(server.m_20142_());
        inWater = server.inWater;
        m_150109_().f_35977_ = server.m_150109_().f_35977_; // the held item, as the inventory sync sends it
        m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, server.m_21205_().m_41777_());
        AttributeInstance maxHealth = m_21051_(Attributes.f_22276_);
        if (maxHealth != null)
            maxHealth.m_22100_(server.m_21233_());
        m_21153_(server.m_21223_());
        for (net.minecraft.world.entity.ai.attributes.Attribute attribute : net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES) {
            // as the attribute update packet: a client-syncable attribute takes the server's base value
            AttributeInstance mine = attribute.m_22086_() ? m_21051_(attribute) : null;
            AttributeInstance theirs = mine == null ? null : server.m_21051_(attribute);
            if (theirs != null && mine.m_22115_() != theirs.m_22115_())
                mine.m_22100_(theirs.m_22115_());
        }
        for (MobEffectInstance effect : server.m_21220_()) {
            MobEffectInstance mine = m_21124_(effect.m_19544_());
            if (mine == null || mine.m_19564_() != effect.m_19564_() || mine.m_19557_() != effect.m_19557_())
                m_147215_(new MobEffectInstance(effect), null);
        }
        for (MobEffect effect : new ArrayList<>(m_21221_().keySet()))
            if (!server.m_21023_(effect))
                m_6234_(effect);
    }
}
