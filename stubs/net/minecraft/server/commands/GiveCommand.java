// Stand-in for net.minecraft.server.commands.GiveCommand: /give targets ITEM [count].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.Collection;

public class GiveCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        dispatcher.register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                .executes(c -> give(c.getSource(), ResourceLocationArgument.m_107011_(c, "item"), EntityArgument.m_91477_(c, "targets"), 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c.getSource(), ResourceLocationArgument.m_107011_(c, "item"), EntityArgument.m_91477_(c, "targets"),
                                                IntegerArgumentType.getInteger(c, "count")))))));
    }

    static Item item(ResourceLocation id) throws CommandSyntaxException {
        if (!ForgeRegistries.ITEMS.containsKey(id)) throw new CommandSyntaxException("Unknown item '" + id + "'");
        return ForgeRegistries.ITEMS.getValue(id);
    }

    private static int give(CommandSourceStack source, ResourceLocation id, Collection<ServerPlayer> players, int count) throws CommandSyntaxException {
        Item item = item(id);
        for (ServerPlayer player : players) {
            int left = count;
            while (left > 0) {
                int size = Math.min(left, new ItemStack(item).m_41741_());
                left -= size;
                ItemStack stack = new ItemStack(item, size);
                // Items that fit are simply added here; vanilla also plays a pickup effect for
                // them and drops leftovers with no pickup delay.
                if (!player.m_150109_().m_36054_(stack) || !stack.m_41619_()) player.m_36176_(stack, false);
            }
        }
        CommandFeedback.ok(source, "Gave " + count + " [" + id + "] to " + CommandFeedback.who(players, "players"));
        return players.size();
    }
}
