// Stand-in for Forge's mod loading (host class): finds the mods on the class path, constructs them and runs the start-up events.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader { // host
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    // The game's holders of vanilla entries; loading each registers its constants under minecraft: ids.
    private static final String[] VANILLA_HOLDERS = {
        "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items", "net.minecraft.world.effect.MobEffects",
        "net.minecraft.sounds.SoundEvents", "net.minecraft.world.entity.EntityType",
        "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraft.core.particles.ParticleTypes",
        "net.minecraft.world.inventory.MenuType"
    };

    private static boolean loaded;
    private static final List<String> tomlModIds = new ArrayList<>();
    private static final List<Object> modInstances = new ArrayList<>();

    private ModLoader() {
    }

    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        ClassLoader loader = ModLoader.class.getClassLoader();
        try {
            URL toml = loader.getResource("META-INF/mods.toml");
            if (toml == null) throw new IllegalStateException("META-INF/mods.toml is not on the class path");
            readModIds(toml);
            List<String> candidates = scan(toml);

            Map<String, Class<?>> mods = new TreeMap<>();
            List<Class<?>> subscribers = new ArrayList<>();
            for (String name : candidates) {
                Class<?> cls = Class.forName(name, false, loader);
                Mod mod = cls.getAnnotation(Mod.class);
                if (mod != null) mods.put(mod.value(), cls);
                if (cls.isAnnotationPresent(Mod.EventBusSubscriber.class)) subscribers.add(cls);
            }
            tomlModIds.forEach(ModList.get()::add);
            mods.keySet().forEach(ModList.get()::add);

            for (String holder : VANILLA_HOLDERS) {
                try {
                    Class.forName(holder, true, loader);
                } catch (ClassNotFoundException absent) {
                    // that holder has no stand-in
                }
            }

            // Mods named in mods.toml are built last, after the mods they reach.
            List<Class<?>> order = new ArrayList<>();
            // Construction order here is mod id order, with the ids named in mods.toml moved to
            // the end; Forge orders mods by the dependencies mods.toml declares.
            mods.forEach((id, cls) -> { if (!tomlModIds.contains(id)) order.add(cls); });
            mods.forEach((id, cls) -> { if (tomlModIds.contains(id)) order.add(cls); });
            for (Class<?> cls : order) {
                Constructor<?> constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
                modInstances.add(constructor.newInstance());
            }
            for (Class<?> cls : subscribers) {
                // Every class carrying Mod.EventBusSubscriber is registered here whatever dists
                // its value names, unlike Forge, which skips a subscriber whose dists do not
                // include the running one.
                cls.getAnnotation(Mod.EventBusSubscriber.class).bus().bus().get().register(cls);
            }
            startUp();
        } catch (ReflectiveOperationException | IOException | URISyntaxException e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
    }

    /**
     * Every start-up event is posted on the calling thread in this fixed order, and each setup
     * event's queued work runs right after that event, whereas Forge dispatches setup events to
     * mods in parallel.
     */
    private static void startUp() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.post(new RegisterCapabilitiesEvent());
        for (ForgeRegistry<?> registry : ForgeRegistries.all()) {
            modBus.post(new RegisterEvent(registry.getRegistryKey(), registry));
        }
        modBus.post(new EntityAttributeModificationEvent());
        FMLCommonSetupEvent common = new FMLCommonSetupEvent();
        modBus.post(common);
        common.queuedWork().forEach(Runnable::run);
        FMLClientSetupEvent client = new FMLClientSetupEvent();
        modBus.post(client);
        client.queuedWork().forEach(Runnable::run);
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterParticleProvidersEvent());
        List<ResourceKey<CreativeModeTab>> tabs = new ArrayList<>(CreativeModeTabs.allKeys());
        ForgeRegistry<CreativeModeTab> modTabs = ForgeRegistries.registry(Registries.f_279569_);
        for (Map.Entry<ResourceKey<CreativeModeTab>, CreativeModeTab> entry : modTabs.getEntries()) {
            if (!tabs.contains(entry.getKey())) tabs.add(entry.getKey());
        }
        for (ResourceKey<CreativeModeTab> key : tabs) {
            modBus.post(new BuildCreativeModeTabContentsEvent(modTabs.getValue(key.m_135782_()), key));
        }
    }

    private static void readModIds(URL toml) throws IOException {
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Mod ids come from a line-anchored match of modId = "..." rather than a TOML parser, so
        // an id that is single-quoted or not at the start of a line is not picked up, unlike in
        // Forge.
        Matcher m = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(text);
        while (m.find()) tomlModIds.add(m.group(1));
    }

    // Class names under the class-path root holding mods.toml whose class files name @Mod or @EventBusSubscriber.
    private static List<String> scan(URL toml) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        if ("jar".equals(toml.getProtocol())) {
            JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile();
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (!entry.getName().endsWith(".class")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    if (annotated(in.readAllBytes())) names.add(className(entry.getName()));
                }
            }
        } else {
            Path root = Paths.get(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class")).sorted()::iterator) {
                    if (annotated(Files.readAllBytes(file))) names.add(className(root.relativize(file).toString().replace('\\', '/')));
                }
            }
        }
        names.sort(null);
        return names;
    }

    /**
     * A class is a candidate if its bytes hold either descriptor anywhere, not only as a class
     * annotation as Forge's scan reads it; the getAnnotation checks in load then drop classes that
     * lack the annotation.
     */
    private static boolean annotated(byte[] classFile) {
        String text = new String(classFile, StandardCharsets.ISO_8859_1);
        return text.contains(MOD_DESC) || text.contains(SUBSCRIBER_DESC);
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    public static List<Object> mods() { // host: the constructed @Mod instances
        return List.copyOf(modInstances);
    }
}
