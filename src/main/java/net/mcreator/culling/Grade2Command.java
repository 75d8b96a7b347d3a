/*
 * Registers an operator command that sets every online player's fame to 1200 and grants all
 * criteria of a grade two advancement, then reports how many players were processed. Fame is
 * written by reflection into a player variables capability found by class name and field name, and
 * is then pushed to the client through that object's sync method. This code has no compile-time
 * reference to that class.
 */
package net.mcreator.culling;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class Grade2Command {
    private static final double GRADE_TWO_FAME = 1200.0D;

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register((LiteralArgumentBuilder)
                ((LiteralArgumentBuilder)Commands.m_82127_("CZGrade2")
                        .requires(source -> source.m_6761_(2)))
                .executes(context -> {
                    // The feedback text repeats 1200 literally, so it must change together with
                    // GRADE_TWO_FAME.
                    int affectedPlayers = giveGradeTwo(((CommandSourceStack)context.getSource()).m_81377_());
                    ((CommandSourceStack)context.getSource()).m_288197_(
                            () -> Component.m_237113_(affectedPlayers + " player(s) received 1200 fame and Grade 2."),
                            true);
                    // The command result is the player count, and it counts every online player,
                    // including those whose fame update failed.
                    return affectedPlayers;
                }));
    }

    private static int giveGradeTwo(MinecraftServer server) {
        Advancement gradeTwo = server.m_129889_().m_136041_(
                new ResourceLocation("jujutsucraft", "sorcerer_grade_2"));

        int affectedPlayers = 0;
        for (var player : server.m_6846_().m_11314_()) {
            setJujutsuFame(player, GRADE_TWO_FAME);
            // If the advancement id is not registered, players still get the fame but no
            // advancement.
            if (gradeTwo != null) {
                // Awarding every criterion completes the advancement however many criteria it has.
                for (String criterion : gradeTwo.m_138325_().keySet()) {
                    player.m_8960_().m_135988_(gradeTwo, criterion);
                }
            }
            affectedPlayers++;
        }
        return affectedPlayers;
    }

    private static void setJujutsuFame(ServerPlayer player, double fame) {
        try {
            Class<?> variablesClass = Class.forName(
                    "net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            // The static field is read with a null receiver; if the value is not a Capability, the
            // player is left unchanged and no error is printed.
            Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            if (!(capabilityObject instanceof Capability<?> playerVariablesCapability)) {
                return;
            }

            // Runs only if the player has the capability; the field is set before the sync call,
            // so if the sync lookup fails, the server value has already changed.
            player.getCapability(playerVariablesCapability).ifPresent(variables -> {
                try {
                    Field fameField = variables.getClass().getField("PlayerFame");
                    fameField.setDouble(variables, fame);

                    Method syncMethod = variables.getClass().getMethod(
                            "syncPlayerVariables",
                            Entity.class);
                    syncMethod.invoke(variables, player);
                } catch (ReflectiveOperationException exception) {
                    exception.printStackTrace();
                }
            });
        } catch (ReflectiveOperationException exception) {
            // The class and field are looked up again for each player, so a lookup failure prints
            // a trace for every player and leaves their fame unchanged.
            exception.printStackTrace();
        }
    }
}
