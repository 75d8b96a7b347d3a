// Stand-in for net.minecraft.server.commands.ClearInventoryCommands: /clear [targets] [item] [maxCount].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.Collection;
import java.util.List;

public class ClearInventoryCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        dispatcher.register(Commands.m_82127_("clear").requires(s -> s.m_6761_(2))
                .executes(c -> clear(c.getSource(), List.of(c.getSource().m_81375_()), null, -1))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .executes(c -> clear(c.getSource(), EntityArgument.m_91477_(c, "targets"), null, -1))
                        .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                .executes(c -> clear(c.getSource(), EntityArgument.m_91477_(c, "targets"),
                                        GiveCommand.item(ResourceLocationArgument.m_107011_(c, "item")), -1))
                                .then(Commands.m_82129_("maxCount", IntegerArgumentType.integer(0))
                                        .executes(c -> clear(c.getSource(), EntityArgument.m_91477_(c, "targets"),
                                                GiveCommand.item(ResourceLocationArgument.m_107011_(c, "item")), IntegerArgumentType.getInteger(c, "maxCount")))))));
    }

    private static int clear(CommandSourceStack source, Collection<ServerPlayer> players, Item item, int max) throws CommandSyntaxException {
        int total = 0;
        for (ServerPlayer player : players) {
            Inventory inventory = player.m_150109_();
            // A maxCount of 0 leaves nothing to take in this stub, so no items are counted and the
            // command fails, whereas vanilla /clear with 0 only counts the matching items and
            // reports them.
            int left = max < 0 ? Integer.MAX_VALUE : max;
            // Only the inventory slots are searched here; vanilla also clears the player's
            // crafting grid and the item held on the cursor.
            for (int slot = 0; slot < inventory.m_6643_() && left > 0; slot++) {
                ItemStack stack = inventory.m_8020_(slot);
                if (stack.m_41619_() || item != null && !stack.m_150930_(item)) continue;
                int taken = Math.min(left, stack.m_41613_());
                if (max != 0) stack.m_41774_(taken);
                if (stack.m_41619_()) inventory.m_6836_(slot, ItemStack.f_41583_);
                left -= taken;
                total += taken;
            }
        }
        if (total == 0) {
            throw new CommandSyntaxException(players.size() == 1 ? "No items were found on player " + CommandFeedback.name(players.iterator().next())
                    : "No items were found on " + players.size() + " players");
        }
        CommandFeedback.ok(source, "Removed " + total + " item(s) from " + (players.size() == 1 ? "player " : "") + CommandFeedback.who(players, "players"));
        return total;
    }
}
