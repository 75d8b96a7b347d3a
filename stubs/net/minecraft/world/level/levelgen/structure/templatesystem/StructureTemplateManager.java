// Stand-in for the game class net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> templates = new ConcurrentHashMap<>();

    // A template is read from data/NAMESPACE/structures/PATH.nbt on the class path; none found is an empty template, as in the game.
    public StructureTemplate m_230359_(ResourceLocation id) { // getOrCreate
        Optional<StructureTemplate> found = m_230407_(id);
        if (found.isPresent()) return found.get();
        StructureTemplate created = new StructureTemplate();
        templates.put(id, Optional.of(created));
        return created;
    }

    public Optional<StructureTemplate> m_230407_(ResourceLocation id) { // get
        return templates.computeIfAbsent(id, StructureTemplateManager::load);
    }

    private static Optional<StructureTemplate> load(ResourceLocation id) {
        String path = "data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt";
        try (InputStream in = StructureTemplateManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            StructureTemplate template = new StructureTemplate();
            template.m_74638_(NbtIo.readCompressed(in));
            return Optional.of(template);
        } catch (IOException e) {
            // A template file that fails to read throws here, while the game logs the error and
            // treats that template as missing.
            throw new UncheckedIOException("Couldn't load structure " + id, e);
        }
    }
}
