// Stand-in for the game/Forge class net.minecraft.client.resources.SkinManager: only the members this mod calls.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    private final java.util.List<GameProfile> requested = new java.util.ArrayList<>();

    /** The host is offline and has no skin server, so no texture ever becomes available and the callback is not run. */
    public void m_118817_(GameProfile profile, SkinTextureCallback callback, boolean requireSecure) { // registerSkins
        requested.add(profile);
    }

    public java.util.List<GameProfile> requested() { // host
        return requested;
    }

    @FunctionalInterface
    public interface SkinTextureCallback {
        void m_118856_(MinecraftProfileTexture.Type type, ResourceLocation location, MinecraftProfileTexture texture); // onSkinTextureAvailable
    }
}
