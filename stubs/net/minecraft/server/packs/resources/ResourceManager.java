// Stand-in for the game/Forge class net.minecraft.server.packs.resources.ResourceManager: only the members this mod calls.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation id); // getResource
}
