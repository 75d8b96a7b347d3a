/*
 * Swaps the skin and model shown for a player on the client with those of another game profile, by
 * writing PlayerInfo's private fields through reflection. accept takes a profile tag from the
 * network: an empty tag ends the swap, and anything else starts one with the profile's default
 * skin. That skin is replaced once the profile's real skin loads. The swap is reapplied every
 * client tick, and the player's own skin is saved per PlayerInfo so it can be put back.
 */
package net.mcreator.culling;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IrredeemableMonsterClient {
    /**
     * Borrowed appearance for each player UUID whose skin is being replaced.
     */
    private static final Map<UUID, Appearance> ACTIVE = new HashMap<>();
    /**
     * The skin and model a PlayerInfo showed before its first overwrite.
     */
    private static final Map<UUID, Original> ORIGINALS = new HashMap<>();
    private static Field textures;
    private static Field model;
    /**
     * Limits error logging to once per connection; reset on logout.
     */
    private static boolean warned;

    private IrredeemableMonsterClient() {
    }

    public static void accept(UUID id, CompoundTag profileTag) {
        Minecraft minecraft = Minecraft.m_91087_();
        // An empty tag means stop borrowing and return to the player's own skin.
        if (profileTag.m_128456_()) {
            ACTIVE.remove(id);
            restore(id);
            return;
        }
        GameProfile profile = NbtUtils.m_129228_(profileTag);
        // The profile id is required because the starting default skin is derived from it.
        if (profile == null || profile.getId() == null) return;
        Appearance appearance = new Appearance(profile);
        ACTIVE.put(id, appearance);
        minecraft.m_91109_().m_118817_(profile, (type, location, texture) -> {
            if (type != MinecraftProfileTexture.Type.SKIN) return;
            // Work from the skin callback is handed to the client thread, where the maps are used.
            minecraft.execute(() -> {
                // Identity check drops stale loads. Example: if two accepts arrive quickly and the
                // first skin finishes late, it is ignored.
                if (ACTIVE.get(id) != appearance) return;
                appearance.skin = location;
                appearance.model = "slim".equals(texture.getMetadata("model")) ? "slim" : "default";
                apply(id, appearance);
            });
        }, true);
        // Applies the default skin at once so the swap shows before the real skin loads.
        apply(id, appearance);
    }

    private static void fields() {
        // Both fields are resolved together, so a null textures means neither has been looked up.
        if (textures == null) {
            textures = ObfuscationReflectionHelper.findField(PlayerInfo.class, "f_105299_");
            model = ObfuscationReflectionHelper.findField(PlayerInfo.class, "f_105303_");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<MinecraftProfileTexture.Type, ResourceLocation> textureMap(PlayerInfo info) throws IllegalAccessException {
        fields();
        return (Map<MinecraftProfileTexture.Type, ResourceLocation>) textures.get(info);
    }

    private static PlayerInfo info(UUID id) {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        return connection == null ? null : connection.m_104949_(id);
    }

    /**
     * Does nothing until the player has a PlayerInfo. The original is captured only once per
     * PlayerInfo instance, so later ticks never record the borrowed skin as the original. A
     * replaced PlayerInfo gets recaptured.
     */
    private static void apply(UUID id, Appearance appearance) {
        PlayerInfo info = info(id);
        if (info == null) return;
        try {
            Original original = ORIGINALS.get(id);
            if (original == null || original.info != info) {
                ResourceLocation skin = info.m_105337_();
                String type = info.m_105336_();
                original = new Original(info, skin, type);
                ORIGINALS.put(id, original);
            }
            textureMap(info).put(MinecraftProfileTexture.Type.SKIN, appearance.skin);
            model.set(info, appearance.model);
        } catch (ReflectiveOperationException | RuntimeException error) {
            warn(error);
        }
    }

    /**
     * Puts the saved skin back only if it belongs to the current PlayerInfo, then reloads the
     * profile's own skin regardless.
     */
    private static void restore(UUID id) {
        Original original = ORIGINALS.remove(id);
        PlayerInfo current = info(id);
        if (current == null) return;
        try {
            if (original != null && original.info == current) {
                textureMap(current).put(MinecraftProfileTexture.Type.SKIN, original.skin);
                model.set(current, original.model);
            }
            // Reload the player's own skin and apply it unless a borrowed skin has taken over again.
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.m_91109_().m_118817_(current.m_105312_(), (type, location, texture) -> {
                if (type != MinecraftProfileTexture.Type.SKIN) return;
                minecraft.execute(() -> {
                    // Also skips if the player's PlayerInfo has been replaced since the reload
                    // started.
                    if (ACTIVE.containsKey(id) || info(id) != current) return;
                    try {
                        textureMap(current).put(MinecraftProfileTexture.Type.SKIN, location);
                        model.set(current, "slim".equals(texture.getMetadata("model")) ? "slim" : "default");
                    } catch (ReflectiveOperationException | RuntimeException error) {
                        warn(error);
                    }
                });
            }, true);
        } catch (ReflectiveOperationException | RuntimeException error) {
            warn(error);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Reapplying each tick makes the borrowed values overwrite any later change to these
        // fields. It also reaches players whose PlayerInfo only appears later.
        for (Map.Entry<UUID, Appearance> entry : ACTIVE.entrySet())
            apply(entry.getKey(), entry.getValue());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The maps are dropped without restoring, since the connection's PlayerInfo objects go
        // away with it.
        ACTIVE.clear();
        ORIGINALS.clear();
        warned = false;
    }

    private static void warn(Throwable error) {
        if (warned) return;
        warned = true;
        LogUtils.getLogger().error("[Culling] Could not update a borrowed Minecraft skin.", error);
    }

    /**
     * Mutable so the skin callback can update the same object that ACTIVE holds.
     */
    private static final class Appearance {
        ResourceLocation skin;
        String model;

        Appearance(GameProfile profile) {
            skin = DefaultPlayerSkin.m_118627_(profile.getId());
            model = DefaultPlayerSkin.m_118629_(profile.getId());
        }
    }

    private record Original(PlayerInfo info, ResourceLocation skin, String model) {
    }
}
