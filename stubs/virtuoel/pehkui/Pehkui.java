// Stand-in for the pehkui mod: only what the culling mod reaches, the command "scale set <type> <scale> <targets>"; each entity's
// scales are kept in its persistent data (compound "pehkui:scale_data_types", one scale per type id).
package virtuoel.pehkui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("pehkui")
@Mod.EventBusSubscriber
public class Pehkui {
    public static final String DATA = "pehkui:scale_data_types";

    public Pehkui() {
    }

    public static float getScale(Entity entity, ResourceLocation type) {
        CompoundTag scales = entity.getPersistentData().m_128469_(DATA);
        return scales.m_128441_(type.toString()) ? scales.m_128457_(type.toString()) : 1.0F;
    }

    public static void setScale(Entity entity, ResourceLocation type, float scale) {
        CompoundTag scales = entity.getPersistentData().m_128469_(DATA);
        scales.m_128350_(type.toString(), scale);
        entity.getPersistentData().m_128365_(DATA, scales);
    }

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("scale").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("set").then(Commands.m_82129_("arguments", StringArgumentType.greedyString())
                        .executes(arguments -> set(arguments.getSource(), StringArgumentType.getString(arguments, "arguments").trim().split("\\s+"))))));
    }

    private static int set(CommandSourceStack source, String[] words) {
        if (words.length < 2)
            return 0;
        ResourceLocation type = ResourceLocation.m_135820_(words[0]);
        float scale;
        try {
            scale = Float.parseFloat(words[1]);
        } catch (NumberFormatException exception) {
            return 0;
        }
        if (type == null)
            return 0;
        List<Entity> targets = new ArrayList<>();
        // Only @s, @a or a single player name is understood as the target in this stub, whereas
        // Pehkui's command takes any entity selector.
        if (words.length < 3 || words[2].equals("@s")) {
            if (source.m_81373_() != null)
                targets.add(source.m_81373_());
        } else if (words[2].equals("@a")) {
            targets.addAll(source.m_81377_().m_6846_().m_11314_());
        } else {
            ServerPlayer player = source.m_81377_().m_6846_().m_11255_(words[2]);
            if (player != null)
                targets.add(player);
        }
        for (Entity target : targets)
            setScale(target, type, scale);
        return targets.size();
    }
}
