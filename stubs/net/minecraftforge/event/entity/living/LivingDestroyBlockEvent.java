// Stand-in for the Forge class net.minecraftforge.event.entity.living.LivingDestroyBlockEvent: posted by ForgeEventFactory.onEntityDestroyBlock.
package net.minecraftforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

@net.minecraftforge.eventbus.api.Cancelable
public class LivingDestroyBlockEvent extends net.minecraftforge.event.entity.living.LivingEvent {
    private final BlockPos pos;
    private final BlockState state;

    public LivingDestroyBlockEvent(LivingEntity entity, BlockPos pos, BlockState state) {
        super(entity);
        this.pos = pos;
        this.state = state;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }
}
