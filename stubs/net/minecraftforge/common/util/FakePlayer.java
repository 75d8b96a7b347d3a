// Stand-in for the game/Forge class net.minecraftforge.common.util.FakePlayer: only the members this mod calls.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

public class FakePlayer extends net.minecraft.server.level.ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.m_7654_(), level, name);
    }

    @Override
    public void m_240418_(Component message, boolean overlay) { } // sendSystemMessage: a fake player is told nothing
    @Override
    public boolean m_6673_(DamageSource source) { return true; } // isInvulnerableTo
    @Override
    public void m_6667_(DamageSource source) { } // die
    @Override
    public void m_8119_() { } // tick
}
