// Stand-in for the game/Forge class net.minecraft.client.resources.DefaultPlayerSkin: only the members this mod calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    // Wide (Steve) or slim (Alex) by the id's hash, as the game picks a default skin.
    private static final ResourceLocation STEVE = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("minecraft", "textures/entity/player/slim/alex.png");

    private static boolean slim(UUID id) {
        return (id.hashCode() & 1) == 1;
    }

    public static ResourceLocation m_118627_(UUID id) { // getDefaultSkin
        return slim(id) ? ALEX : STEVE;
    }

    public static String m_118629_(UUID id) { // getSkinModelName
        return slim(id) ? "slim" : "default";
    }
}
