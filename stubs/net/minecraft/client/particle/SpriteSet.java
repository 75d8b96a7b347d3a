// Stand-in for the game/Forge class net.minecraft.client.particle.SpriteSet: only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    TextureAtlasSprite m_5819_(int age, int lifetime); // get

    TextureAtlasSprite m_213979_(RandomSource random); // get
}
