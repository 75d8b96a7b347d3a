// Stand-in for the jujutsucraft mod's JujutsucraftModBlocks: the block id the culling mod reaches (domain_hole), and one block of its
// `jujutsucraft:barrier` tag (domain_barrier, this stand-in's own id: no file of the culling mod names a barrier block).
package net.mcreator.jujutsucraft.init;

import net.mcreator.jujutsucraft.block.DomainBarrierBlock;
import net.mcreator.jujutsucraft.block.DomainHoleBlock;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftModBlocks {
    public static final DeferredRegister<Block> REGISTRY = DeferredRegister.create(ForgeRegistries.BLOCKS, "jujutsucraft");
    public static final RegistryObject<Block> DOMAIN_HOLE = REGISTRY.register("domain_hole", () -> new DomainHoleBlock());
    public static final RegistryObject<Block> DOMAIN_BARRIER = REGISTRY.register("domain_barrier", () -> new DomainBarrierBlock());
    // the mod's block tag of domain walls, as its data would list it
    public static final TagKey<Block> BARRIER = BlockTags.create(new ResourceLocation("jujutsucraft", "barrier")).add("jujutsucraft:domain_barrier");
}
