// Stand-in for the game/Forge class net.minecraft.client.particle.ParticleEngine: only the members this mod calls.
package net.minecraft.client.particle;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.ForgeRegistries;

/** Keeps the registered providers and the live particles; particles tick with the client, nothing renders. */
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private ClientLevel level;

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        // Sprites are read here, once, from the JSON on the classpath. The game registers an empty
        // sprite set and fills it from the particle atlas on each resource reload.
        providers.put(type, registration.create(new Sprites(ForgeRegistries.PARTICLE_TYPES.getKey(type))));
    }

    public void m_107342_(ClientLevel level) { // setLevel
        this.level = level;
        particles.clear();
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle m_107370_(T options, double x, double y, double z, double xd, double yd, double zd) { // createParticle
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.m_6012_());
        if (provider == null || level == null)
            return null;
        Particle particle = provider.m_6966_(options, level, x, y, z, xd, yd, zd);
        if (particle != null)
            m_107344_(particle);
        return particle;
    }

    /**
     * Particles join the live list at once here, so a particle made by createParticle is ticked by
     * the next tick call. The game queues added particles and moves them into the live set during
     * its tick, capped per render type.
     */
    public void m_107344_(Particle particle) { // add
        particles.add(particle);
    }

    public void m_107388_() { // tick
        for (Particle particle : new ArrayList<>(particles)) {
            particle.m_5989_();
            if (!particle.m_107276_())
                particles.remove(particle);
        }
    }

    public List<Particle> particles() { // host: the live particles
        return particles;
    }

    public boolean hasProvider(ParticleType<?> type) { // host
        return providers.containsKey(type);
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** The sprites a particle's assets/NS/particles/NAME.json lists, or one sprite named after the particle when it has none. */
    static final class Sprites implements SpriteSet {
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();

        Sprites(ResourceLocation id) {
            String path = id == null ? null : "assets/" + id.m_135827_() + "/particles/" + id.m_135815_() + ".json";
            try (InputStream in = path == null ? null : ParticleEngine.class.getClassLoader().getResourceAsStream(path)) {
                if (in != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (json.has("textures"))
                        for (JsonElement texture : json.getAsJsonArray("textures"))
                            sprites.add(new TextureAtlasSprite(new ResourceLocation(texture.getAsString()), sprites.size()));
                }
            } catch (Exception unreadable) {
                sprites.clear();
            }
            if (sprites.isEmpty() && id != null)
                sprites.add(new TextureAtlasSprite(id, 0));
        }

        @Override
        public TextureAtlasSprite m_5819_(int age, int lifetime) { // get
            // The frame index is clamped, and lifetime 0 counts as 1, so 3 sprites at age 20 of
            // lifetime 10 give 20*2/10=4, clamped to 2. An empty set gives null here, where the
            // game's division and list lookup throw.
            return sprites.isEmpty() ? null : sprites.get(Math.min(sprites.size() - 1, Math.max(0, age * (sprites.size() - 1) / Math.max(1, lifetime))));
        }

        @Override
        public TextureAtlasSprite m_213979_(RandomSource random) { // get
            return sprites.isEmpty() ? null : sprites.get(random.m_188503_(sprites.size()));
        }
    }
}
