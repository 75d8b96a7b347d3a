/*
 * Once the server has started, copies Better Combat's weapon attributes for the jujutsucraft
 * itadori_arm item onto the mythical_beast_amber_helmet and cursed_technique_starter items. It
 * only runs when both mods are loaded and all three items are registered. Better Combat is reached
 * only through reflection, and if the arm has no profile it builds one from Better Combat's
 * default fist preset and registers it for the arm as well. Once the registrations are done it
 * calls encodeRegistry, and any reflective or linkage failure is logged as a warning instead of
 * stopping startup.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BetterCombatFistCompatibility {
	private static final ResourceLocation ITADORI = new ResourceLocation("jujutsucraft", "itadori_arm");
	private static final ResourceLocation MBA = new ResourceLocation("jujutsucraft", "mythical_beast_amber_helmet");
	private static final ResourceLocation CE = new ResourceLocation("jujutsucraft", "cursed_technique_starter");
	private static final ResourceLocation DEFAULT_FIST = new ResourceLocation("bettercombat", "fist");

	private BetterCombatFistCompatibility() {
	}

	/**
	 * LOWEST priority makes this run after higher-priority handlers of the same event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void shareProfiles(ServerStartedEvent event) {
		if (!ModList.get().isLoaded("bettercombat") || !ModList.get().isLoaded("jujutsucraft")) {
			return;
		}
		var itadori = ForgeRegistries.ITEMS.getValue(ITADORI);
		// The arm is fetched as an item because a stack of it is needed; the other two only have
		// to exist, since they are registered by id.
		if (itadori == null || !ForgeRegistries.ITEMS.containsKey(MBA) || !ForgeRegistries.ITEMS.containsKey(CE)) {
			LogUtils.getLogger().warn("[Culling] Could not find all three Better Combat fist items.");
			return;
		}

		try {
			// Classes and methods are looked up by name, so a missing or changed Better Combat API
			// ends in the catch below.
			var registry = Class.forName("net.bettercombat.logic.WeaponRegistry");
			var attrs = Class.forName("net.bettercombat.api.WeaponAttributes");
			var register = registry.getMethod("register", ResourceLocation.class, attrs);
			var encode = registry.getMethod("encodeRegistry");
			Object profile = registry.getMethod("getAttributes", ItemStack.class)
					.invoke(null, new ItemStack(itadori));
			if (profile == null) {
				// Fall back to Better Combat's default fist preset and register it for the arm too.
				var containerType = Class.forName("net.bettercombat.api.AttributesContainer");
				var field = registry.getDeclaredField("containers");
				field.setAccessible(true);
				// The private containers map is read directly to get the raw preset stored under
				// bettercombat:fist.
				var defaults = (java.util.Map<?, ?>) field.get(null);
				Object preset = defaults.get(DEFAULT_FIST);
				if (preset != null) {
					profile = registry.getMethod("resolveAttributes", ResourceLocation.class, containerType)
							.invoke(null, ITADORI, preset);
				}
				if (profile == null) {
					LogUtils.getLogger().warn("[Culling] Better Combat has no Itadori or default fist profile to share.");
					return;
				}
				// Only done in the fallback path, because in the normal path the arm already had
				// this profile.
				register.invoke(null, ITADORI, profile);
			}
			register.invoke(null, MBA, profile);
			register.invoke(null, CE, profile);
			// Called once, after all registrations, so the encoded registry includes the shared
			// entries.
			encode.invoke(null);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
			LogUtils.getLogger().warn("[Culling] Could not share Better Combat fist profiles.", exception);
		}
	}
}
