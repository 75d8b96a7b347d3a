// Stand-in for the game/Forge class net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public class StructureTemplate {
    private Vec3i size = new Vec3i(0, 0, 0);
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

    public Vec3i m_163801_() { return size; } // getSize

    // Blocks are written at their offsets from the position; every placement here is unrotated and unmirrored.
    public boolean m_230328_(ServerLevel level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) { // placeInWorld
        if (blocks.isEmpty()) return false;
        blocks.forEach((offset, state) -> level.m_7731_(pos.m_7918_(offset.m_123341_(), offset.m_123342_(), offset.m_123343_()), state, flags));
        return true;
    }

    /**
     * Unlike the game, this keeps blocks from earlier loads and ignores 'palettes', 'entities' and
     * each block's 'nbt'.
     */
    public void m_74638_(CompoundTag tag) { // load: size, palette and blocks of the structure NBT format
        ListTag sizeTag = tag.m_128437_("size", Tag.TAG_INT);
        size = new Vec3i(intAt(sizeTag, 0), intAt(sizeTag, 1), intAt(sizeTag, 2));
        List<BlockState> palette = new ArrayList<>();
        ListTag paletteTag = tag.m_128437_("palette", Tag.TAG_COMPOUND);
        for (int i = 0; i < paletteTag.size(); i++) palette.add(readState(paletteTag.m_128728_(i)));
        ListTag blockTags = tag.m_128437_("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockTags.size(); i++) {
            CompoundTag entry = blockTags.m_128728_(i);
            ListTag p = entry.m_128437_("pos", Tag.TAG_INT);
            BlockState state = palette.get(entry.m_128451_("state"));
            if (state != null) blocks.put(new BlockPos(intAt(p, 0), intAt(p, 1), intAt(p, 2)), state);
        }
    }

    private static int intAt(ListTag list, int index) {
        return index < list.size() ? ((NumericTag) list.get(index)).m_7047_() : 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState readState(CompoundTag tag) {
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(tag.m_128461_("Name")));
        // An unregistered name gives null and its blocks are skipped, where the game reads it as
        // air.
        if (block == null) return null;
        BlockState state = block.m_49966_();
        CompoundTag properties = tag.m_128469_("Properties");
        for (String key : properties.m_128431_()) {
            Property property = block.m_49965_().m_61081_(key);
            if (property == null) continue;
            java.util.Optional<Comparable> value = property.m_6215_(properties.m_128461_(key));
            if (value.isPresent()) state = state.m_61124_(property, value.get());
        }
        return state;
    }
}
