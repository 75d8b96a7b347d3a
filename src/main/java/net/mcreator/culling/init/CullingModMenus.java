/*
 * Declares the four team menu types in a deferred registry under the culling namespace. The
 * entries exist only once REGISTRY has fired, so get() on them must wait until then.
 */
package net.mcreator.culling.init;

import net.mcreator.culling.world.inventory.Team1GUIsMenu;
import net.mcreator.culling.world.inventory.Team2GUIMenu;
import net.mcreator.culling.world.inventory.Team3GUIsMenu;
import net.mcreator.culling.world.inventory.Team4GUIsMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class CullingModMenus {
	public static final DeferredRegister<MenuType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "culling");
	/**
	 * IForgeMenuType.create takes a factory that also receives the opening packet's extra data
	 * buffer. This lets each menu read data the server sent when opening it.
	 */
	public static final RegistryObject<MenuType<Team1GUIsMenu>> TEAM_1_GU_IS = REGISTRY.register("team_1_gu_is", () -> IForgeMenuType.create(Team1GUIsMenu::new));
	public static final RegistryObject<MenuType<Team2GUIMenu>> TEAM_2_GUI = REGISTRY.register("team_2_gui", () -> IForgeMenuType.create(Team2GUIMenu::new));
	public static final RegistryObject<MenuType<Team3GUIsMenu>> TEAM_3_GU_IS = REGISTRY.register("team_3_gu_is", () -> IForgeMenuType.create(Team3GUIsMenu::new));
	public static final RegistryObject<MenuType<Team4GUIsMenu>> TEAM_4_GU_IS = REGISTRY.register("team_4_gu_is", () -> IForgeMenuType.create(Team4GUIsMenu::new));
}
