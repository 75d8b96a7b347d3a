// Stand-in for the game/Forge class net.minecraft.client.multiplayer.ClientLevel: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.LevelData;

/**
 * The client's view of the level the local player is in. Client and server share one process, so
 * it reads blocks, entities, time and rules from the ServerLevel; the local player appears as the
 * LocalPlayer. Particles go to the client's particle engine and local sounds to its sound manager.
 */
public class ClientLevel extends net.minecraft.world.level.Level {
    private final Minecraft minecraft;
    private final ServerLevel server;

    public ClientLevel(Minecraft minecraft, ServerLevel server) { // host
        super(server.m_46472_(), true);
        this.minecraft = minecraft;
        this.server = server;
    }

    public ServerLevel hostServerLevel() { // host
        return server;
    }

    private Entity local(Entity entity) {
        LocalPlayer player = minecraft.f_91074_;
        return player != null && entity != null && entity.m_20148_().equals(player.m_20148_()) ? player : entity;
    }

    @Override
    public List<Entity> allEntities() { // host
        List<Entity> out = new ArrayList<>();
        for (Entity entity : server.allEntities())
            out.add(local(entity));
        return out;
    }

    @Override
    public Entity m_6815_(int id) { // getEntity
        return local(server.m_6815_(id));
    }

    @Override
    public boolean m_7967_(Entity entity) { // addFreshEntity: the client spawns nothing itself
        return false;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) { // getBlockState
        return server.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) { // getBlockEntity
        return server.m_7702_(pos);
    }

    @Override
    public long m_46467_() { // getGameTime
        return server.m_46467_();
    }

    @Override
    public long m_46468_() { // getDayTime
        return server.m_46468_();
    }

    @Override
    public GameRules m_46469_() { // getGameRules
        return server.m_46469_();
    }

    @Override
    public LevelData m_6106_() { // getLevelData
        return server.m_6106_();
    }

    @Override
    public WorldBorder m_6857_() { // getWorldBorder
        return server.m_6857_();
    }

    @Override
    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { // playSound
        super.m_6263_(player, x, y, z, sound, source, volume, pitch);
        // As the game: on the client only the local player's own sounds play at once.
        if (player != null && player == minecraft.f_91074_)
            m_7785_(x, y, z, sound, source, volume, pitch, false);
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) { // playLocalSound
        minecraft.m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, f_46441_, x, y, z));
    }

    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { // addParticle
        minecraft.f_91061_.m_107370_(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void m_6493_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) { // addParticle
        minecraft.f_91061_.m_107370_(particle, x, y, z, dx, dy, dz);
    }
}
