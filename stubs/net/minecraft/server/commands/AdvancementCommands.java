// Stand-in for net.minecraft.server.commands.AdvancementCommands: /advancement grant|revoke targets only ID [criterion] and everything.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AdvancementCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        dispatcher.register(Commands.m_82127_("advancement").requires(s -> s.m_6761_(2))
                .then(action("grant", true)).then(action("revoke", false)));
    }

    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> action(String name, boolean grant) {
        // Only the "only" and "everything" modes exist here; the game also has "from", "through"
        // and "until".
        return Commands.m_82127_(name).then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                .then(Commands.m_82127_("only").then(Commands.m_82129_("advancement", ResourceLocationArgument.m_106984_())
                        .executes(c -> perform(c.getSource(), EntityArgument.m_91477_(c, "targets"), List.of(advancement(c.getSource(), ResourceLocationArgument.m_107011_(c, "advancement"))), null, grant))
                        .then(Commands.m_82129_("criterion", StringArgumentType.greedyString())
                                .executes(c -> perform(c.getSource(), EntityArgument.m_91477_(c, "targets"), List.of(advancement(c.getSource(), ResourceLocationArgument.m_107011_(c, "advancement"))),
                                        StringArgumentType.getString(c, "criterion"), grant)))))
                .then(Commands.m_82127_("everything").executes(c -> perform(c.getSource(), EntityArgument.m_91477_(c, "targets"),
                        new ArrayList<>(c.getSource().m_81377_().m_129889_().all()), null, grant))));
    }

    private static Advancement advancement(CommandSourceStack source, ResourceLocation id) throws CommandSyntaxException {
        Advancement advancement = source.m_81377_().m_129889_().m_136041_(id);
        if (advancement == null) throw new CommandSyntaxException("Unknown advancement: " + id);
        return advancement;
    }

    private static int perform(CommandSourceStack source, Collection<ServerPlayer> players, Collection<Advancement> advancements, String criterion, boolean grant) throws CommandSyntaxException {
        int changed = 0;
        for (ServerPlayer player : players) {
            for (Advancement advancement : advancements) {
                // The game counts each changed advancement once per player, skips advancements
                // already done when granting, and reports an unknown criterion as its own error.
                // Here every criterion awarded or revoked adds one, and a criterion the
                // advancement lacks is passed on unchecked.
                Collection<String> names = criterion != null ? List.of(criterion) : advancement.m_138325_().keySet();
                for (String name : names) {
                    if (grant ? player.m_8960_().m_135988_(advancement, name) : player.m_8960_().m_135998_(advancement, name)) changed++;
                }
            }
        }
        if (changed == 0) throw new CommandSyntaxException("Couldn't " + (grant ? "grant" : "revoke") + " the requested advancements");
        String what = advancements.size() == 1 ? "the advancement " + advancements.iterator().next().m_138327_() : advancements.size() + " advancements";
        CommandFeedback.ok(source, (grant ? "Granted " : "Revoked ") + what + (grant ? " to " : " from ") + CommandFeedback.who(players, "players"));
        return changed;
    }
}
