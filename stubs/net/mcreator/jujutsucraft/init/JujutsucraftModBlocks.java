// Stand-in for the jujutsucraft mod's JujutsucraftModBlocks: only the block id the culling mod reaches (domain_hole).
package net.mcreator.jujutsucraft.init;

import net.mcreator.jujutsucraft.block.DomainHoleBlock;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftModBlocks {
    public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(ForgeRegistries.BLOCKS, "jujutsucraft");
    public static final RegistryObject<Block> DOMAIN_HOLE = REGISTRY.register("domain_hole", () -> new DomainHoleBlock());
}
