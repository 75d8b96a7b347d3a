// Stand-in for the game/Forge class net.minecraft.world.level.block.entity.BlockEntity: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected final BlockPos worldPosition;
    protected final BlockState blockState;
    private final CompoundTag persistentData = new CompoundTag();

    public BlockEntity(BlockPos pos, BlockState state) { // host
        this.worldPosition = pos;
        this.blockState = state;
    }

    public CompoundTag getPersistentData() { return persistentData; }
    public void m_142466_(CompoundTag tag) { persistentData.m_128391_(tag); } // load: the host keeps a block entity's data as its persistent data
    public void m_6596_() { } // setChanged: block entities are not written to disk here
}
