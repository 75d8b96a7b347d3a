// Host resource manager (not a game class): finds TYPE/namespace/path (TYPE "assets" or "data") on the class path.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.net.URL;
import java.util.Optional;

public class ClassPathResourceManager implements ResourceManager { // host
    private final String type;

    public ClassPathResourceManager(String type) {
        this.type = type;
    }

    public Optional<Resource> m_213713_(ResourceLocation id) { // getResource
        URL url = ClassPathResourceManager.class.getClassLoader().getResource(type + "/" + id.m_135827_() + "/" + id.m_135815_());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
