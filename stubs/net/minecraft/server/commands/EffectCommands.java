// Stand-in for net.minecraft.server.commands.EffectCommands: /effect give and /effect clear.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.Collection;

public class EffectCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) { // host
        dispatcher.register(Commands.m_82127_("effect").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("clear")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                .executes(c -> clear(c.getSource(), EntityArgument.m_91461_(c, "targets"), null))
                                .then(Commands.m_82129_("effect", ResourceLocationArgument.m_106984_())
                                        .executes(c -> clear(c.getSource(), EntityArgument.m_91461_(c, "targets"), ResourceLocationArgument.m_107011_(c, "effect"))))))
                .then(Commands.m_82127_("give").then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                        .then(Commands.m_82129_("effect", ResourceLocationArgument.m_106984_())
                                .executes(c -> give(c.getSource(), EntityArgument.m_91461_(c, "targets"), ResourceLocationArgument.m_107011_(c, "effect"), 30, 0, false))
                                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 1000000))
                                        .executes(c -> give(c.getSource(), EntityArgument.m_91461_(c, "targets"), ResourceLocationArgument.m_107011_(c, "effect"),
                                                IntegerArgumentType.getInteger(c, "seconds"), 0, false))
                                        .then(Commands.m_82129_("amplifier", IntegerArgumentType.integer(0, 255))
                                                .executes(c -> give(c.getSource(), EntityArgument.m_91461_(c, "targets"), ResourceLocationArgument.m_107011_(c, "effect"),
                                                        IntegerArgumentType.getInteger(c, "seconds"), IntegerArgumentType.getInteger(c, "amplifier"), false))
                                                .then(Commands.m_82129_("hideParticles", StringArgumentType.word())
                                                        .executes(c -> give(c.getSource(), EntityArgument.m_91461_(c, "targets"), ResourceLocationArgument.m_107011_(c, "effect"),
                                                                IntegerArgumentType.getInteger(c, "seconds"), IntegerArgumentType.getInteger(c, "amplifier"),
                                                                Boolean.parseBoolean(StringArgumentType.getString(c, "hideParticles")))))))))));
    }

    private static MobEffect effect(ResourceLocation id) throws CommandSyntaxException {
        if (!ForgeRegistries.MOB_EFFECTS.containsKey(id)) throw new CommandSyntaxException("Unknown effect: " + id);
        return ForgeRegistries.MOB_EFFECTS.getValue(id);
    }

    private static int clear(CommandSourceStack source, Collection<? extends Entity> targets, ResourceLocation id) throws CommandSyntaxException {
        MobEffect effect = id == null ? null : effect(id);
        int count = 0;
        for (Entity entity : targets) {
            if (!(entity instanceof LivingEntity living)) continue;
            if (effect == null ? living.m_21219_() : living.m_21195_(effect)) count++;
        }
        if (count == 0) throw new CommandSyntaxException(id == null ? "Target has no effects to remove" : "Target doesn't have the requested effect");
        CommandFeedback.ok(source, (id == null ? "Removed every effect from " : "Removed effect " + id + " from ") + CommandFeedback.who(targets, "targets"));
        return count;
    }

    private static int give(CommandSourceStack source, Collection<? extends Entity> targets, ResourceLocation id, int seconds, int amplifier, boolean hide) throws CommandSyntaxException {
        MobEffect effect = effect(id);
        int count = 0;
        for (Entity entity : targets) {
            // Seconds are always multiplied by 20 here; vanilla takes the number as ticks for
            // instant effects.
            if (entity instanceof LivingEntity living && living.m_7292_(new MobEffectInstance(effect, seconds * 20, amplifier, false, !hide))) count++;
        }
        if (count == 0) throw new CommandSyntaxException("Unable to apply this effect (target is either immune to effects, or has something stronger)");
        CommandFeedback.ok(source, "Applied effect " + id + " to " + CommandFeedback.who(targets, "targets"));
        return count;
    }
}
