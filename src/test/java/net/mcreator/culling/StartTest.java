/*
 * Checks the booted host for the mod: it is loaded and constructed, the handles in its registry
 * holders all resolve to culling ids, every class that carries @Mod.EventBusSubscriber is
 * registered on the bus that annotation names, its command literals are registered, and
 * /CCGameStart is refused on a fresh world. Each test first calls TestHost.server() or
 * TestHost.host(), so any one of them can run alone.
 */
package net.mcreator.culling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.mcreator.culling.init.CullingModItems;
import net.mcreator.culling.init.CullingModMenus;
import net.mcreator.culling.init.CullingModMobEffects;
import net.mcreator.culling.init.CullingModParticleTypes;
import net.mcreator.culling.init.CullingModSounds;
import net.mcreator.culling.network.CullingModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.Test;

/** The mod starts from its own @Mod class in the host, as the launcher boots it. */
class StartTest {
	@Test
	void modIsConstructedAndItsRegistriesAreFilled() throws Exception {
		TestHost.server();
		assertTrue(ModList.get().isLoaded("culling"));
		assertTrue(ModLoader.mods().stream().anyMatch(mod -> mod instanceof CullingMod));
		// every handle of the mod's registries resolves under a culling: id
		assertFilled(CullingModItems.class, ForgeRegistries.ITEMS, 17);
		assertFilled(CullingModMobEffects.class, ForgeRegistries.MOB_EFFECTS, 14);
		assertFilled(CullingModParticleTypes.class, ForgeRegistries.PARTICLE_TYPES, 5);
		assertFilled(CullingModSounds.class, ForgeRegistries.SOUND_EVENTS, 1);
		assertFilled(CullingModMenus.class, ForgeRegistries.MENU_TYPES, 4);
	}

	/**
	 * Reads each public field of the holder statically and counts those holding a RegistryObject;
	 * each must be present, carry the culling namespace and be a key of the registry. atLeast is
	 * only a floor, so adding entries keeps the test passing.
	 */
	private static void assertFilled(Class<?> holder, IForgeRegistry<?> registry, int atLeast) throws Exception {
		int count = 0;
		for (Field field : holder.getFields()) {
			if (field.get(null) instanceof RegistryObject<?> handle) {
				assertTrue(handle.isPresent(), field.getName());
				ResourceLocation id = handle.getId();
				assertEquals("culling", id.m_135827_());
				assertTrue(registry.containsKey(id), id.toString());
				count++;
			}
		}
		assertTrue(count >= atLeast, holder.getSimpleName() + " has " + count);
	}

	@Test
	void everySubscriberClassIsRegisteredOnItsBus() throws Exception {
		TestHost.server();
		EventBus forge = (EventBus) MinecraftForge.EVENT_BUS;
		EventBus mod = (EventBus) FMLJavaModLoadingContext.get().getModEventBus();
		List<String> missing = new ArrayList<>();
		int count = 0;
		for (Class<?> type : modClasses()) {
			Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
			if (subscriber == null)
				continue;
			count++;
			// The MOD bus value selects the mod event bus; any other value selects the Forge bus.
			EventBus bus = subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? mod : forge;
			if (!bus.isRegistered(type))
				missing.add(type.getName());
		}
		// The floor of 150 stops the test from passing on an empty scan, where missing would be
		// empty too.
		assertTrue(count > 150, "subscriber classes found: " + count);
		assertEquals(List.of(), missing);
	}

	/**
	 * Walks the folder the mod's classes are loaded from and turns each path into a class name,
	 * for example "net/mcreator/culling/CullingMod.class" into "net.mcreator.culling.CullingMod";
	 * forName with false loads classes without running their static initializers.
	 */
	private static List<Class<?>> modClasses() throws URISyntaxException, ClassNotFoundException, java.io.IOException {
		Path root = Path.of(CullingMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<Class<?>> classes = new ArrayList<>();
		try (Stream<Path> files = Files.walk(root.resolve("net/mcreator/culling"))) {
			for (Path file : files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList())) {
				String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
				classes.add(Class.forName(name, false, StartTest.class.getClassLoader()));
			}
		}
		return classes;
	}

	@Test
	void everyCommandLiteralOfTheModIsRegistered() {
		// Collects the names of the top-level command nodes under the dispatcher root.
		Set<String> literals = TestHost.server().m_129892_().m_82094_().getRoot().getChildren().stream()
				.map(node -> node.getName()).collect(Collectors.toSet());
		for (String literal : List.of("CCGameStart", "CCGameContinue", "CCGameEnd", "CZGameMode", "CCcharacterselect", "CZperks",
				"CZMusic", "CZrevivalstatus", "CZpack", "CZfist", "CZGradeCap", "CZStrongOverhead", "CZSetupbeds", "playerTrackerfix",
				"CZGrade2", "CZEndGame", "StartZoneFix", "ContinueZoneFix", "EndGameFix", "CCLobby"))
			assertTrue(literals.contains(literal), literal);
	}

	@Test
	void gameStartOnAFreshWorldIsRefusedByThePhaseGate() {
		ServerPlayer host = TestHost.host();
		TestHost.heard(host);
		TestHost.type(host, "/CCGameStart");
		// The refusal must also leave the gamestart world variable false.
		assertTrue(TestHost.heard(host).contains("You cannot start or restart the first zone from the current game phase."));
		assertEquals(false, CullingModVariables.WorldVariables.get(host.m_9236_()).gamestart);
	}
}
