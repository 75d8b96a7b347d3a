// Stand-in for the ragdollcorpses mod's CorpseKind: the kind of corpse a living entity leaves.
package dev.ragdollcorpses;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public enum CorpseKind {
    PLAYER,
    MOB;

    public static CorpseKind from(LivingEntity entity) {
        return entity instanceof Player ? PLAYER : MOB;
    }
}
