// Stand-in for the jujutsucraft mod's judgeman_answer command: records the answer a player gives in Judgeman's trial
// (persistent "judgeman_answer"), the command the culling mod blocks during its own trial.
package net.mcreator.jujutsucraft.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JudgemanAnswerCommand {
    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("judgeman_answer")
                .then(Commands.m_82129_("answer", IntegerArgumentType.integer()).executes(arguments -> {
                    Entity entity = arguments.getSource().m_81373_();
                    if (entity == null)
                        return 0;
                    entity.getPersistentData().m_128405_("judgeman_answer", IntegerArgumentType.getInteger(arguments, "answer"));
                    return 1;
                })));
    }
}
