// Stand-in for the game/Forge class net.minecraft.world.level.Level: only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.BlockEvent;

public abstract class Level implements net.minecraft.world.level.LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld")); // OVERWORLD

    public record SoundPlayed(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { // host
    }

    public final RandomSource f_46441_ = RandomSource.m_216327_(); // random
    private final ResourceKey<Level> dimension;
    public final boolean f_46443_; // isClientSide
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder border = new WorldBorder();
    private final List<SoundPlayed> sounds = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    private ResourceLocation biome = new ResourceLocation("minecraft", "plains");
    private Difficulty difficulty = Difficulty.NORMAL;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) { // host
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() { return dimension; } // dimension
    public ResourceKey<Level> dimension() { return m_46472_(); }
    public boolean m_5776_() { return f_46443_; } // isClientSide
    public boolean isClientSide() { return m_5776_(); }
    /**
     * Always null in this stub, even on a level that is not client-side, where the game's server
     * level returns its server.
     */
    public MinecraftServer m_7654_() { return null; } // getServer
    public MinecraftServer getServer() { return m_7654_(); }
    public RegistryAccess m_9598_() { return RegistryAccess.HOST; } // registryAccess

    // time, rules, border, world data
    public long m_46467_() { return gameTime; } // getGameTime
    public long getGameTime() { return m_46467_(); }
    public long m_46468_() { return dayTime; } // getDayTime
    public void setGameTime(long time) { gameTime = time; } // host
    public void setDayTime(long time) { dayTime = time; } // host
    public GameRules m_46469_() { return gameRules; } // getGameRules
    public LevelData m_6106_() { return () -> gameRules; } // getLevelData
    public WorldBorder m_6857_() { return border; } // getWorldBorder
    public WorldBorder getWorldBorder() { return m_6857_(); }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; } // host
    /**
     * Built only from the level's set difficulty; the game's version also weighs day time, moon
     * phase and how long players have stayed in the chunk.
     */
    public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(difficulty); } // getCurrentDifficultyAt
    public void setBiome(ResourceLocation biome) { this.biome = biome; } // host: the one biome of this level
    public Holder<Biome> m_204166_(BlockPos pos) { // getBiome
        return m_9598_().<Biome>m_175515_(ResourceKey.m_135788_(new ResourceLocation("minecraft", "worldgen/biome")))
                .m_246971_(ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("minecraft", "worldgen/biome")), biome));
    }

    // build height and chunks: every chunk of this level is present
    public int m_141937_() { return -64; } // getMinBuildHeight
    /**
     * These bounds and the sea level are fixed for every dimension here; in the game they come
     * from the dimension type and its settings.
     */
    public int m_151558_() { return 320; } // getMaxBuildHeight
    public int m_5736_() { return 63; } // getSeaLevel
    public boolean m_151570_(BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); } // isOutsideBuildHeight
    public boolean m_46739_(BlockPos pos) { // isInWorldBounds
        return !m_151570_(pos) && Math.abs(pos.m_123341_()) < 30000000 && Math.abs(pos.m_123343_()) < 30000000;
    }
    public boolean m_46805_(BlockPos pos) { return true; } // isLoaded
    public boolean isLoaded(BlockPos pos) { return m_46805_(pos); }
    public boolean m_7232_(int chunkX, int chunkZ) { return true; } // hasChunk
    public boolean m_46832_(BlockPos from, BlockPos to) { return true; } // hasChunksAt
    public LevelChunk m_6325_(int chunkX, int chunkZ) { return new LevelChunk(); } // getChunk: every chunk is present

    // blocks
    public synchronized BlockState m_8055_(BlockPos pos) { // getBlockState
        BlockState state = blocks.get(pos);
        if (state == null && pos.m_123342_() <= groundTop && !m_151570_(pos)) return Blocks.f_50069_.m_49966_(); // the flat ground
        // Outside build height, or above the ground where nothing is set, this gives plain air,
        // while the game gives void air outside build height.
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }
    private int groundTop = Integer.MIN_VALUE; // host: blocks never set at or below this height are the ground
    public void setFlatGround(int topY) { groundTop = topY; } // host: a flat world, stone from the bottom up to topY
    public BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }
    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); } // getFluidState
    public synchronized BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); } // getBlockEntity

    /**
     * Of the flags only bit 1 is read; the game also acts on its other bits and runs the blocks'
     * placement and removal callbacks, which are skipped here.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { // setBlock
        if (m_151570_(pos)) return false;
        pos = pos.m_7949_();
        synchronized (this) {
            BlockState old = m_8055_(pos);
            if (old.equals(state)) return false;
            if (state.m_60795_() && pos.m_123342_() > groundTop) blocks.remove(pos);
            else blocks.put(pos, state);
            if (old.m_60734_() != state.m_60734_()) {
                blockEntities.remove(pos);
                if (state.m_60734_() instanceof EntityBlock maker) {
                    BlockEntity created = maker.m_142194_(pos, state);
                    if (created != null) blockEntities.put(pos, created);
                }
            }
        }
        if ((flags & 1) != 0) notifyNeighbors(pos);
        return true;
    }

    public void notifyNeighbors(BlockPos pos) { // host: the neighbours of a changed block are told, which Forge posts as NeighborNotifyEvent
        if (!f_46443_)
            MinecraftForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos, m_8055_(pos), EnumSet.allOf(Direction.class), false));
    }

    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) { } // sendBlockUpdated: no clients to send to
    public void m_46796_(int type, BlockPos pos, int data) { } // levelEvent: sound and particles only

    public Stream<BlockState> m_45556_(AABB box) { // getBlockStates
        List<BlockState> out = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_), Mth.m_14107_(box.f_82290_),
                Mth.m_14107_(box.f_82291_), Mth.m_14107_(box.f_82292_), Mth.m_14107_(box.f_82293_)))
            out.add(m_8055_(pos));
        return out.stream();
    }

    /**
     * The heightmap type is ignored, so every type uses this one test of collision shape or fluid;
     * in the game each type has its own rule.
     */
    public int m_6924_(Heightmap.Types type, int x, int z) { // getHeight: one above the highest block that blocks motion
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = m_8055_(pos);
            if (!state.m_60812_(this, pos).m_83281_() || !state.m_60819_().m_76178_()) return y + 1;
        }
        return m_141937_();
    }

    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) { // getBlockCollisions
        List<VoxelShape> out = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_ - 1.0E-7) - 1, Mth.m_14107_(box.f_82289_ - 1.0E-7) - 1,
                Mth.m_14107_(box.f_82290_ - 1.0E-7) - 1, Mth.m_14107_(box.f_82291_ + 1.0E-7) + 1,
                Mth.m_14107_(box.f_82292_ + 1.0E-7) + 1, Mth.m_14107_(box.f_82293_ + 1.0E-7) + 1)) {
            VoxelShape shape = m_8055_(pos).m_60812_(this, pos);
            if (shape.m_83281_()) continue;
            VoxelShape moved = shape.move(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            for (AABB part : moved.m_83299_()) {
                if (part.m_82381_(box.m_82406_(1.0E-7))) { // as the game's shapes, faces within 1.0E-7 only touch
                    out.add(moved);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Tests block shapes only; the game's noCollision also checks entities with hard collision and
     * the world border.
     */
    public boolean m_45756_(Entity entity, AABB box) { return !m_186434_(entity, box).iterator().hasNext(); } // noCollision

    /**
     * Samples the segment every eighth of a block instead of walking each block it crosses, so a
     * block grazed between samples can be missed; a segment 2 blocks long gives 16 steps and 17
     * points. The Block mode and entity are ignored and the collision shape is always used, and
     * any fluid mode but NONE counts every fluid, while the game's SOURCE_ONLY and WATER narrow
     * it.
     */
    public BlockHitResult m_45547_(ClipContext context) { // clip: the first block shape (or fluid, if asked) the segment meets
        Vec3 from = context.from(), to = context.to();
        double length = from.m_82554_(to);
        int steps = Math.max(1, (int) Math.ceil(length * 8.0));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.m_82549_(to.m_82546_(from).m_82490_((double) i / steps));
            BlockPos pos = BlockPos.m_274446_(point);
            if (pos.equals(last)) continue;
            last = pos;
            BlockState state = m_8055_(pos);
            List<AABB> boxes = new ArrayList<>();
            for (AABB box : state.m_60812_(this, pos).m_83299_()) boxes.add(box.m_82338_(pos));
            if (context.fluid() != ClipContext.Fluid.NONE && !state.m_60819_().m_76178_())
                boxes.add(new AABB(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1,
                        pos.m_123342_() + state.m_60819_().m_76155_(this, pos), pos.m_123343_() + 1));
            BlockHitResult best = null;
            double bestDistance = Double.MAX_VALUE;
            for (AABB box : boxes) {
                Vec3 hit = box.m_82390_(from) ? from : box.m_82371_(from, to).orElse(null);
                if (hit == null || hit.m_82557_(from) >= bestDistance) continue;
                bestDistance = hit.m_82557_(from);
                best = new BlockHitResult(hit, face(box, hit), pos, false);
            }
            if (best != null) return best;
        }
        Vec3 d = from.m_82546_(to);
        return BlockHitResult.m_82426_(to, face(d), BlockPos.m_274446_(to));
    }

    private static Direction face(AABB box, Vec3 hit) {
        double[] gaps = {hit.y - box.f_82289_, box.f_82292_ - hit.y, hit.z - box.f_82290_, box.f_82293_ - hit.z, hit.x - box.f_82288_, box.f_82291_ - hit.x};
        int best = 0;
        for (int i = 1; i < gaps.length; i++) if (Math.abs(gaps[i]) < Math.abs(gaps[best])) best = i;
        return Direction.values()[best];
    }

    private static Direction face(Vec3 d) {
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ax >= ay && ax >= az) return d.x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return d.y > 0 ? Direction.UP : Direction.DOWN;
        return d.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // entities
    public boolean m_7967_(Entity entity) { // addFreshEntity
        // Entities are keyed by numeric id, so one whose id is already held replaces the other;
        // the game refuses an entity whose UUID is already in the level.
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        synchronized (this) {
            entities.put(entity.m_19879_(), entity);
        }
        return true;
    }

    public void removeEntity(Entity entity) { // host: takes the entity out and posts EntityLeaveLevelEvent
        boolean removed;
        synchronized (this) {
            removed = entities.remove(entity.m_19879_(), entity);
        }
        if (removed) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    protected void purgeRemovedEntities() { // host
        for (Entity entity : allEntities())
            if (entity.m_213877_()) removeEntity(entity);
    }

    public synchronized List<Entity> allEntities() { return new ArrayList<>(entities.values()); } // host: a copy of every entity held

    public Entity m_6815_(int id) { // getEntity
        synchronized (this) {
            Entity entity = entities.get(id);
            return entity == null || entity.m_213877_() ? null : entity;
        }
    }

    public Entity findEntity(UUID uuid) { // host
        for (Entity entity : allEntities())
            if (!entity.m_213877_() && entity.m_20148_().equals(uuid)) return entity;
        return null;
    }

    public List<? extends Player> m_6907_() { // players
        List<Player> out = new ArrayList<>();
        for (Entity entity : allEntities())
            if (entity instanceof Player player && !entity.m_213877_()) out.add(player);
        return out;
    }

    public Player m_46003_(UUID uuid) { // getPlayerByUUID
        for (Player player : m_6907_())
            if (player.m_20148_().equals(uuid)) return player;
        return null;
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) { // getEntities
        List<Entity> out = new ArrayList<>();
        for (Entity entity : allEntities())
            if (entity != except && !entity.m_213877_() && entity.m_20191_().m_82381_(box) && filter.test(entity)) out.add(entity);
        return out;
    }

    public List<Entity> m_45933_(Entity except, AABB box) { return m_6249_(except, box, e -> true); } // getEntities
    public List<Entity> getEntities(Entity except, AABB box) { return m_45933_(except, box); }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) { // getEntitiesOfClass
        List<T> out = new ArrayList<>();
        for (Entity entity : allEntities())
            if (type.isInstance(entity) && !entity.m_213877_() && entity.m_20191_().m_82381_(box) && filter.test(type.cast(entity)))
                out.add(type.cast(entity));
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); } // getEntitiesOfClass
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return m_45976_(type, box); }

    // sounds and particles: recorded or dropped, never played
    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { // playSound
        synchronized (sounds) {
            sounds.add(new SoundPlayed(player, x, y, z, sound, source, volume, pitch));
        }
    }

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { // playSound
        m_6263_(player, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    public List<SoundPlayed> sounds() { return sounds; } // host: every sound played here

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { } // addParticle
    public void m_6493_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) { } // addParticle
}
