// Stand-in for net.minecraft.server.ServerAdvancementManager: the advancements read from data/*/advancements/*.json on the class path.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.Criterion;
import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class ServerAdvancementManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    public Advancement m_136041_(ResourceLocation id) { return advancements.get(id); } // getAdvancement

    public Collection<Advancement> all() { return advancements.values(); } // host

    public void add(Advancement advancement) { advancements.put(advancement.m_138327_(), advancement); } // host

    /**
     * Advancements are read from every data directory on the class path, not through data packs,
     * so world data packs and reloads are not seen here.
     */
    public void loadFromClassPath() { // host
        try {
            var roots = getClass().getClassLoader().getResources("data");
            while (roots.hasMoreElements()) loadRoot(roots.nextElement());
        } catch (IOException e) {
            LOGGER.warn("Could not list advancements", e);
        }
    }

    private void loadRoot(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(uri, Collections.emptyMap());
                } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(uri);
                }
                loadDataDir(fs.getPath("/data"));
            } else {
                loadDataDir(Path.of(uri));
            }
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private void loadDataDir(Path data) throws IOException {
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path dir = ns.resolve("advancements");
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        String name = dir.relativize(file).toString().replace('\\', '/');
                        if (!name.endsWith(".json")) continue;
                        String namespace = ns.getFileName().toString().replace("/", "");
                        ResourceLocation id = new ResourceLocation(namespace, name.substring(0, name.length() - 5));
                        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            JsonElement json = JsonParser.parseReader(reader);
                            Map<String, Criterion> criteria = new LinkedHashMap<>();
                            if (json.isJsonObject() && json.getAsJsonObject().has("criteria")) {
                                JsonObject object = json.getAsJsonObject().getAsJsonObject("criteria");
                                // Only criterion names are kept. Triggers, requirements, parents,
                                // rewards and display are ignored, where the game parses them all
                                // and rejects a criterion with an unknown trigger.
                                for (String criterion : object.keySet()) criteria.put(criterion, new Criterion());
                            }
                            advancements.put(id, new Advancement(id, criteria));
                        } catch (RuntimeException e) {
                            LOGGER.warn("Skipping advancement {}: {}", id, e.getMessage());
                        }
                    }
                }
            }
        }
    }
}
