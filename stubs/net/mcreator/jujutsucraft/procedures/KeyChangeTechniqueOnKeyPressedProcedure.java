// Stand-in for the jujutsucraft mod's KeyChangeTechniqueOnKeyPressedProcedure: steps the selected skill to the next enabled ability of
// the player's technique (back when sneaking; kept while noChangeTechnique is set) and fills in its name, cost and kind.
package net.mcreator.jujutsucraft.procedures;

import java.util.ArrayList;
import java.util.List;

import com.jujutsurebalanced.data.AbilityData;
import com.jujutsurebalanced.data.CTData;
import com.jujutsurebalanced.data.CTResolver;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class KeyChangeTechniqueOnKeyPressedProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null)
            return;
        JujutsucraftModVariables.PlayerVariables variables = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (variables == null)
            return;
        int technique = (int) Math.round(variables.SecondTechnique ? variables.PlayerCurseTechnique2 : variables.PlayerCurseTechnique);
        CTData data = CTResolver.getCtForPlayer(entity, technique);
        List<AbilityData> usable = new ArrayList<>();
        if (data != null) {
            for (AbilityData ability : data.getAbilities())
                if (ability.isEnabled() && ability.getSelectIndex(technique) >= 0)
                    usable.add(ability);
            usable.sort((a, b) -> Integer.compare(a.getSelectIndex(technique), b.getSelectIndex(technique)));
        }
        int selected = (int) Math.round(variables.PlayerSelectCurseTechnique);
        AbilityData chosen = null;
        if (variables.noChangeTechnique) {
            for (AbilityData ability : usable)
                if (ability.getSelectIndex(technique) == selected)
                    chosen = ability;
        } else if (!usable.isEmpty()) {
            int index = -1;
            for (int i = 0; i < usable.size(); i++)
                if (usable.get(i).getSelectIndex(technique) == selected)
                    index = i;
            int step = entity.m_6144_() ? -1 : 1;
            chosen = usable.get(index < 0 ? 0 : Math.floorMod(index + step, usable.size()));
            variables.PlayerSelectCurseTechnique = chosen.getSelectIndex(technique);
        }
        if (chosen != null) {
            variables.PlayerSelectCurseTechniqueName = chosen.getName();
            variables.PlayerSelectCurseTechniqueCost = chosen.getCost();
            variables.PlayerSelectCurseTechniqueCostOrgin = chosen.getCost();
            variables.PhysicalAttack = chosen.isPhysical();
            variables.PassiveTechnique = false;
        }
        variables.syncPlayerVariables(entity);
    }
}
