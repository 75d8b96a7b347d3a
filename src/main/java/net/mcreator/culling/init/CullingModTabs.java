/*
 * Adds the mod's team life items to one existing vanilla creative tab when that tab's contents are
 * built. The items come from CullingModItems, whose registration must already be complete when
 * this event fires.
 */
package net.mcreator.culling.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class CullingModTabs {
	public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create(Registries.f_279569_, "culling");

	@SubscribeEvent
	public static void buildTabContentsVanilla(BuildCreativeModeTabContentsEvent tabData) {
		// The resource keys are compared by reference, which works because vanilla interns
		// resource keys. For every other tab the method returns without changes.
		if (tabData.getTabKey() == CreativeModeTabs.f_256869_) {
			// Items are added by team, up before down, which differs from their declaration order
			// in CullingModItems. Teleport, adder and augment items are not placed in this tab.
			tabData.m_246326_(CullingModItems.TEAM_1_LIFE_UP.get());
			tabData.m_246326_(CullingModItems.TEAM_1_LIFE_DOWN.get());
			tabData.m_246326_(CullingModItems.TEAM_2_LIFE_UP.get());
			tabData.m_246326_(CullingModItems.TEAM_2_LIFE_DOWN.get());
			tabData.m_246326_(CullingModItems.TEAM_3_LIFE_UP.get());
			tabData.m_246326_(CullingModItems.TEAM_3_LIFE_DOWN.get());
			tabData.m_246326_(CullingModItems.TEAM_4_LIFE_UP.get());
			tabData.m_246326_(CullingModItems.TEAM_4_LIFE_DOWN.get());
		}
	}
}
