// Stand-in for the game/Forge class net.minecraft.client.renderer.texture.TextureAtlasSprite: only the members this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** No atlas is stitched: a sprite is only its name and its frame in the particle's sprite list. */
public class TextureAtlasSprite {
    private final ResourceLocation name;
    private final int frame;

    public TextureAtlasSprite(ResourceLocation name, int frame) { // host
        this.name = name;
        this.frame = frame;
    }

    public ResourceLocation hostName() { // host
        return name;
    }

    public int hostFrame() { // host
        return frame;
    }

    @Override
    public String toString() {
        return name + "#" + frame;
    }
}
