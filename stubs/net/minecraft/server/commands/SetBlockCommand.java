// Stand-in for net.minecraft.server.commands.SetBlockCommand: /setblock x y z BLOCK[{nbt}] puts the block's default state there, loads
// the NBT into its block entity, then tells the neighbours. The NBT is read as far as {key:"text",key:1.5d} needs: strings and numbers.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class SetBlockCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        dispatcher.register(Commands.m_82127_("setblock").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("x", CommandFeedback.token()).then(Commands.m_82129_("y", CommandFeedback.token())
                        .then(Commands.m_82129_("z", CommandFeedback.token())
                                .then(Commands.m_82129_("block", StringArgumentType.greedyString()).executes(SetBlockCommand::set))))));
    }

    private static int set(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Vec3 origin = c.getSource().m_81371_();
        BlockPos pos = BlockPos.m_274561_(WorldBorderCommand.coordinate(StringArgumentType.getString(c, "x"), origin.f_82479_),
                WorldBorderCommand.coordinate(StringArgumentType.getString(c, "y"), origin.f_82480_),
                WorldBorderCommand.coordinate(StringArgumentType.getString(c, "z"), origin.f_82481_));
        String block = StringArgumentType.getString(c, "block");
        int brace = block.indexOf('{');
        ResourceLocation id = ResourceLocation.m_135820_(brace < 0 ? block : block.substring(0, brace));
        if (id == null || !ForgeRegistries.BLOCKS.containsKey(id)) throw new CommandSyntaxException("Unknown block type '" + block + "'");
        CompoundTag nbt = brace < 0 ? null : compound(new StringReader(block.substring(brace)));
        ServerLevel level = c.getSource().m_81372_();
        // Only the block's default state is placed. The real command also reads a [property=value]
        // list and a replace, destroy or keep mode. Here either of those stays inside the id
        // string, so the registry lookup fails with "Unknown block type".
        BlockState state = ForgeRegistries.BLOCKS.getValue(id).m_49966_();
        if (!level.m_7731_(pos, state, 2)) throw new CommandSyntaxException("Could not set the block");
        BlockEntity entity = level.m_7702_(pos);
        if (nbt != null && entity != null) entity.m_142466_(nbt);
        level.notifyNeighbors(pos);
        CommandFeedback.ok(c.getSource(), "Changed the block at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_());
        return 1;
    }

    private static CompoundTag compound(StringReader reader) throws CommandSyntaxException {
        CompoundTag tag = new CompoundTag();
        reader.skip(); // {
        while (reader.canRead() && reader.peek() != '}') {
            String key = reader.readString();
            if (!reader.canRead() || reader.read() != ':') throw new CommandSyntaxException("Expected ':'", reader);
            if (reader.canRead() && (reader.peek() == '"' || reader.peek() == '\'')) {
                tag.m_128359_(key, reader.readQuotedString());
            } else {
                String number = reader.readUnquotedString();
                try {
                    // Every number is stored as a double, and nested compounds or lists fail to
                    // parse. Real SNBT keeps 1 as an int and 1b as a byte, and it reads nested
                    // values.
                    tag.m_128347_(key, Double.parseDouble(number)); // Java reads the d suffix of 1.5d too
                } catch (NumberFormatException e) {
                    throw new CommandSyntaxException("Invalid value '" + number + "'", reader);
                }
            }
            if (reader.canRead() && reader.peek() == ',') reader.skip();
        }
        if (!reader.canRead()) throw new CommandSyntaxException("Expected '}'", reader);
        return tag;
    }
}
