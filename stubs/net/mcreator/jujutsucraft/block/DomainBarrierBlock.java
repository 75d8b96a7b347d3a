// Stand-in for a block of the jujutsucraft mod's `jujutsucraft:barrier` tag, the walls a domain builds. No file of the culling mod
// names such a block, so its id, jujutsucraft:domain_barrier, is this stand-in's own: a full cube whose block entity keeps old_block,
// as the culling mod carries old_block over to a barrier it restores.
package net.mcreator.jujutsucraft.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class DomainBarrierBlock extends Block implements EntityBlock {
    public DomainBarrierBlock() {
        super(-1.0F);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { // newBlockEntity
        return new BlockEntity(pos, state);
    }
}
