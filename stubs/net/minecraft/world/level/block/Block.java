// Stand-in for the game/Forge class net.minecraft.world.level.block.Block: only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public class Block implements net.minecraft.world.level.ItemLike {
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private final float destroySpeed;
    private final VoxelShape shape;
    private final boolean replaceable;
    private final FluidState fluid;
    private final StateDefinition<Block, BlockState> definition;
    private final BlockState defaultState;

    public Block(float destroySpeed, VoxelShape shape, boolean replaceable, FluidState fluid, Property<?>... properties) { // host
        this.destroySpeed = destroySpeed;
        this.shape = shape;
        this.replaceable = replaceable;
        this.fluid = fluid;
        this.definition = new StateDefinition<>(List.of(properties));
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) values.put(property, property.m_6908_().get(0));
        this.defaultState = new BlockState(this, values);
    }

    public Block(float destroySpeed, Property<?>... properties) { // host: a solid full cube
        this(destroySpeed, Shapes.m_83144_(), false, FluidState.EMPTY, properties);
    }

    /**
     * Ids are handed out in the order states are first asked for, so they differ from the game's
     * fixed state ids.
     */
    public static synchronized int m_49956_(BlockState state) { // getId
        int id = STATE_IDS.indexOf(state);
        if (id < 0) {
            STATE_IDS.add(state);
            id = STATE_IDS.size() - 1;
        }
        return id;
    }

    public BlockState m_49966_() { return defaultState; } // defaultBlockState
    public StateDefinition<Block, BlockState> m_49965_() { return definition; } // getStateDefinition
    /**
     * Found by equal registry name; the game maps each block to the item that places it, which
     * need not share its name.
     */
    public Item m_5456_() { return ForgeRegistries.ITEMS.getValue(id()); } // asItem: the item of the same id

    public ResourceLocation id() { return ForgeRegistries.BLOCKS.getKey(this); } // host
    public float destroySpeed() { return destroySpeed; } // host
    public VoxelShape shape(BlockState state) { return shape; } // host
    public boolean replaceable() { return replaceable; } // host
    public FluidState fluidState() { return fluid; } // host
    public boolean isAir() { return false; } // host

    @Override
    public String toString() { return "Block{" + id() + "}"; }
}
