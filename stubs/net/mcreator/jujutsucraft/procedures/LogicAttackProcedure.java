// Stand-in for the jujutsucraft mod's LogicAttackProcedure: whether an attacker may hit a target (alive, not itself, not an ally,
// not a creative or spectator player, and players only while the jujutsuPVP game rule is on).
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModGameRules;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class LogicAttackProcedure {
    public static boolean execute(LevelAccessor world, Entity entity, Entity entityiterator) {
        if (entity == null || entityiterator == null || entity == entityiterator || !entityiterator.m_6084_())
            return false;
        if (entity.m_7307_(entityiterator))
            return false;
        if (entityiterator instanceof Player target) {
            if (target.m_7500_() || target.m_5833_())
                return false;
            if (entity instanceof Player && world instanceof Level level && !level.m_46469_().m_46207_(JujutsucraftModGameRules.JUJUTSUPVP))
                return false;
        }
        return true;
    }
}
