// Stand-in for the jujutsurebalanced mod's CTResolver: which technique data applies to a player (override or configured) and its per-rank stats.
package com.jujutsurebalanced.data;

import com.jujutsurebalanced.PlayerStatsHandler;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CTResolver {
    public static int getCurrentTechniqueNumber(Entity entity) {
        if (entity == null)
            return 0;
        JujutsucraftModVariables.PlayerVariables variables = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (variables == null)
            return 0;
        return (int) Math.round(variables.SecondTechnique ? variables.PlayerCurseTechnique2 : variables.PlayerCurseTechnique);
    }

    public static CTData getCtForPlayer(Entity entity, int technique) {
        if (entity != null) {
            CTData override = PlayerCTOverrideManager.getOverrideForTechnique(entity.m_20148_(), technique);
            if (override != null)
                return override;
        }
        return CTConfigManager.getCtByTechniqueNumber(technique);
    }

    public static CTData getCurrentCtForPlayer(Entity entity) {
        return getCtForPlayer(entity, getCurrentTechniqueNumber(entity));
    }

    public static AbilityData getAbilityBySkillIdForPlayer(Entity entity, int skillId) {
        CTData data = getCtForPlayer(entity, Math.floorDiv(skillId, 100));
        if (data != null) {
            for (AbilityData ability : data.getAbilities())
                if (ability.getSkillId() == skillId)
                    return ability;
        }
        CTData current = getCurrentCtForPlayer(entity);
        if (current != null && current != data) {
            for (AbilityData ability : current.getAbilities())
                if (ability.getSkillId() == skillId)
                    return ability;
        }
        return null;
    }

    public static double resolveCeMax(CTData data, SorcererRank rank) {
        return data.getCeMaxForRank(rank);
    }

    // host: the CE cap of the player's current technique at the player's rank, which the jujutsucraft stand-in's Select procedures give
    public static double resolveCeMaxForPlayer(Entity entity) {
        CTData data = getCurrentCtForPlayer(entity);
        SorcererRank rank = entity instanceof ServerPlayer player ? PlayerStatsHandler.getRankFromAdvancements(player) : SorcererRank.GRADE_4;
        return data == null ? 0 : resolveCeMax(data, rank);
    }

    public static double resolveCeRegen(CTData data, SorcererRank rank) {
        return data.getCeRegenForRank(rank);
    }

    public static double resolveDefense(CTData data, SorcererRank rank) {
        return data.getDefenseForRank(rank);
    }

    public static double resolveSpeed(CTData data, SorcererRank rank) {
        return data.getSpeedForRank(rank);
    }

    public static double resolveDamage(CTData data, SorcererRank rank) {
        return data.getDamageForRank(rank);
    }

    // The clashing power used when the technique data configures none (a negative value): ten per rank step.
    private static double getDefaultClashingPowerForPlayer(Entity entity, CTData data) {
        SorcererRank rank = entity instanceof ServerPlayer player ? PlayerStatsHandler.getRankFromAdvancements(player) : SorcererRank.GRADE_4;
        return (rank.ordinal() + 1) * 10.0D;
    }
}
