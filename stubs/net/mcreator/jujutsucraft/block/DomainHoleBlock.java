// Stand-in for the jujutsucraft mod's DomainHoleBlock: the gap a domain leaves in its barrier; its block entity keeps old_barrier,
// old_block and delay_time in its persistent data.
package net.mcreator.jujutsucraft.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class DomainHoleBlock extends Block implements EntityBlock {
    public DomainHoleBlock() {
        super(-1.0F);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { // newBlockEntity
        return new BlockEntity(pos, state);
    }
}
