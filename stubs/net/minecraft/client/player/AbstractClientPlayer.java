// Stand-in for the game/Forge class net.minecraft.client.player.AbstractClientPlayer: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player
        implements net.bettercombat.client.animation.PlayerAttackAnimatable { // bettercombat's mixin adds its attack animation
    public final ClientLevel f_108547_; // clientLevel
    private long attackAnimationEnd; // host: the game time bettercombat's attack animation ends at

    @Override
    public void playAttackAnimation(int ticks) { attackAnimationEnd = f_108547_.m_46467_() + ticks; } // bettercombat
    @Override
    public void stopAttackAnimation(float length) { attackAnimationEnd = Math.min(attackAnimationEnd, f_108547_.m_46467_() + Math.round(length)); } // bettercombat: fades out over length ticks
    @Override
    public boolean isAttackAnimationPlaying() { return f_108547_.m_46467_() < attackAnimationEnd; } // host

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_108547_ = level;
    }

    protected PlayerInfo m_108558_() { // getPlayerInfo
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        return connection == null ? null : connection.m_104949_(m_20148_());
    }

    @Override
    public boolean m_5833_() { // isSpectator
        PlayerInfo info = m_108558_();
        return info != null && info.m_105325_() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() { // isCreative
        PlayerInfo info = m_108558_();
        return info != null && info.m_105325_() == GameType.CREATIVE;
    }
}
