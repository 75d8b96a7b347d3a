// Stand-in for the game/Forge class net.minecraft.world.entity.OwnableEntity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID m_21805_(); // getOwnerUUID
}
