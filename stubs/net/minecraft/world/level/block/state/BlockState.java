// Stand-in for the game/Forge class net.minecraft.world.level.block.state.BlockState: only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { // host
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block m_60734_() { return block; } // getBlock
    public Block getBlock() { return m_60734_(); }
    public boolean m_60713_(Block other) { return block == other; } // is
    public boolean m_204336_(TagKey<Block> tag) { return tag.contains(block.id()); } // is
    public boolean is(TagKey<Block> tag) { return m_204336_(tag); }
    public boolean m_60795_() { return block.isAir(); } // isAir
    public boolean m_247087_() { return block.replaceable(); } // canBeReplaced
    public FluidState m_60819_() { return block.fluidState(); } // getFluidState
    public float m_60800_(BlockGetter level, BlockPos pos) { return block.destroySpeed(); } // getDestroySpeed

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return block.shape(this); } // getCollisionShape
    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) { return m_60812_(level, pos); } // getCollisionShape
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return m_60742_(level, pos, context); }

    /**
     * One box must span the face by itself, so a face covered only by several boxes together is
     * not sturdy here, unlike the game, which tests the joined shape.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { // isFaceSturdy: the shape covers the whole face
        for (AABB box : m_60812_(level, pos).m_83299_()) {
            boolean spans = switch (face.m_122434_()) {
                case X -> box.f_82289_ <= 0 && box.f_82292_ >= 1 && box.f_82290_ <= 0 && box.f_82293_ >= 1;
                case Y -> box.f_82288_ <= 0 && box.f_82291_ >= 1 && box.f_82290_ <= 0 && box.f_82293_ >= 1;
                case Z -> box.f_82288_ <= 0 && box.f_82291_ >= 1 && box.f_82289_ <= 0 && box.f_82292_ >= 1;
            };
            double edge = switch (face) {
                case DOWN -> box.f_82289_;
                case UP -> 1 - box.f_82292_;
                case NORTH -> box.f_82290_;
                case SOUTH -> 1 - box.f_82293_;
                case WEST -> box.f_82288_;
                case EAST -> 1 - box.f_82291_;
            };
            if (spans && edge <= 0) return true;
        }
        return false;
    }

    /**
     * Always true here, whereas Forge refuses some pairs, such as the ender dragon on
     * dragon-immune blocks.
     */
    public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) { return true; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) { // getValue
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block.id());
        return (T) values.get(property);
    }

    /**
     * Builds a new instance on each call and does not check that the value is allowed, unlike the
     * game, which returns a shared interned state and rejects values outside the property.
     */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) { // setValue
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block.id());
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return new BlockState(block, next);
    }

    public Map<Property<?>, Comparable<?>> values() { return values; } // host

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() { return 31 * System.identityHashCode(block) + values.hashCode(); }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        ResourceLocation id = block.id();
        StringBuilder out = new StringBuilder("Block{" + id + "}");
        if (!values.isEmpty()) {
            StringBuilder props = new StringBuilder();
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (props.length() > 0) props.append(',');
                props.append(e.getKey().m_61708_()).append('=').append(((Property) e.getKey()).m_6940_(e.getValue()));
            }
            out.append('[').append(props).append(']');
        }
        return out.toString();
    }
}
