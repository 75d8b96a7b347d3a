// Stand-in for the game/Forge class net.minecraft.client.multiplayer.PlayerInfo: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

/** The client's tab-list entry for one player. */
public class PlayerInfo {
    private final GameProfile f_105298_; // profile
    private final Map<MinecraftProfileTexture.Type, ResourceLocation> f_105299_ = new EnumMap<>(MinecraftProfileTexture.Type.class); // textureLocations
    private GameType f_105300_ = GameType.SURVIVAL; // gameMode
    private String f_105303_; // skinModel

    public PlayerInfo(GameProfile profile, boolean enforceSecureChat) {
        this.f_105298_ = profile;
    }

    public GameProfile m_105312_() { // getProfile
        return f_105298_;
    }

    public GameType m_105325_() { // getGameMode
        return f_105300_;
    }

    public void m_105317_(GameType gameMode) { // setGameMode
        this.f_105300_ = gameMode;
    }

    public ResourceLocation m_105337_() { // getSkinLocation
        ResourceLocation skin = f_105299_.get(MinecraftProfileTexture.Type.SKIN);
        // The texture map is never filled here, so this always gives the default skin; the game's
        // PlayerInfo loads the profile's skin.
        return skin != null ? skin : DefaultPlayerSkin.m_118627_(f_105298_.getId());
    }

    public String m_105336_() { // getModelName
        return f_105303_ != null ? f_105303_ : DefaultPlayerSkin.m_118629_(f_105298_.getId());
    }
}
