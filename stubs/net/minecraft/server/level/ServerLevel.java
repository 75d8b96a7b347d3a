// Stand-in for the game/Forge class net.minecraft.server.level.ServerLevel: only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

public class ServerLevel extends net.minecraft.world.level.Level implements net.minecraft.world.level.ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private BlockPos sharedSpawn = new BlockPos(0, 64, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { // host: saved data goes to the world folder's data/
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.m_129843_(LevelResource.f_78182_).resolve("data").toFile());
    }

    public MinecraftServer m_7654_() { return server; } // getServer
    public ServerLevel m_6018_() { return this; } // getLevel
    public DimensionDataStorage m_8895_() { return dataStorage; } // getDataStorage
    public ServerChunkCache m_7726_() { return chunkSource; } // getChunkSource
    public StructureTemplateManager m_215082_() { return structureManager; } // getStructureManager
    public BlockPos m_220360_() { return sharedSpawn; } // getSharedSpawnPos
    public void m_8733_(BlockPos pos, float angle) { sharedSpawn = pos.m_7949_(); } // setDefaultSpawnPos
    /**
     * Only the world border decides here and player goes unused; the game's version also refuses
     * positions under the server's spawn protection.
     */
    public boolean m_7966_(Player player, BlockPos pos) { return m_6857_().m_61937_(pos); } // mayInteract

    public Entity m_8791_(UUID uuid) { return findEntity(uuid); } // getEntity
    public Entity getEntity(UUID uuid) { return m_8791_(uuid); }
    public Iterable<Entity> m_8583_() { // getAllEntities
        List<Entity> out = new ArrayList<>();
        for (Entity entity : allEntities()) if (!entity.m_213877_()) out.add(entity);
        return out;
    }

    @Override
    public List<ServerPlayer> m_6907_() { // players
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : allEntities())
            if (entity instanceof ServerPlayer player && !entity.m_213877_()) out.add(player);
        return out;
    }

    public List<ServerPlayer> players() { return m_6907_(); }

    public void m_143261_(ServerPlayer player, Entity.RemovalReason reason) { // removePlayerImmediately
        player.m_142687_(reason);
        removeEntity(player);
    }

    public void m_8834_(ServerPlayer player) { m_7967_(player); } // addNewPlayer
    public void m_8845_(ServerPlayer player) { m_7967_(player); } // addRespawnedPlayer

    // Particles are sent to no client here; the game answers how many players were sent them.
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { // sendParticles
        return 0;
    }

    /**
     * The game's tick also runs weather, chunks, block ticks and more; here only the events,
     * border, clocks and live entities advance.
     */
    public void m_8793_(BooleanSupplier haveTime) { // tick
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, this, haveTime));
        m_6857_().tick();
        gameTime++;
        if (((GameRules.BooleanValue) m_46469_().getRule("doDaylightCycle")).m_46223_()) dayTime++;
        for (Entity entity : allEntities())
            if (!entity.m_213877_()) entity.m_8119_();
        purgeRemovedEntities();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, this, haveTime));
    }

    /**
     * Always false here; the game sends the particles to that one player and answers true when
     * that player is in the same level and close enough.
     */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean longDistance, double x, double y, double z, // sendParticles
            int count, double dx, double dy, double dz, double speed) {
        return false;
    }

    public void save() { // host: writes the level's saved data to worldDir/data
        dataStorage.m_78151_();
    }

}
