// Stand-in for the jujutsurebalanced mod's ChargeTimeHandler: the charge-time multiplier of the skill a player is charging.
package com.jujutsurebalanced;

import com.jujutsurebalanced.data.AbilityData;
import com.jujutsurebalanced.data.CTResolver;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.player.Player;

public class ChargeTimeHandler {
    public ChargeTimeHandler() {
    }

    public double getChargeMultiplier(Player player) {
        AbilityData ability = CooldownResolver.activeAbility(player);
        if (ability == null) {
            JujutsucraftModVariables.PlayerVariables variables = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            if (variables == null)
                return 1.0D;
            int skill = CTResolver.getCurrentTechniqueNumber(player) * 100 + (int) Math.round(variables.PlayerSelectCurseTechnique);
            ability = CTResolver.getAbilityBySkillIdForPlayer(player, skill);
        }
        if (ability == null)
            return 1.0D;
        return player.m_6144_() && ability.hasShiftVariant() ? ability.getShiftChargeTimeMultiplier() : ability.getChargeTimeMultiplier();
    }
}
