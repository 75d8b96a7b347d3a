// Stand-in for the jujutsucraft mod's AIProjectionSorceryProcedure: a projection-sorcery frame moves its owner (OWNER_UUID) to the
// frame and is used up.
package net.mcreator.jujutsucraft.procedures;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

public class AIProjectionSorceryProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null || !(world instanceof Level level))
            return;
        String owner = entity.getPersistentData().m_128461_("OWNER_UUID");
        Player player = null;
        try {
            player = owner.isEmpty() ? null : (level.m_7654_() == null ? null : level.m_7654_().m_6846_().m_11259_(UUID.fromString(owner)));
        } catch (IllegalArgumentException ignored) {
        }
        if (player == null)
            return;
        player.m_6021_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        entity.m_146870_();
    }
}
