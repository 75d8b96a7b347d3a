// Stand-in for the game/Forge class net.minecraft.world.item.CreativeModeTabs: only the members this mod calls.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> f_256869_ = register("tools_and_utilities"); // TOOLS_AND_UTILITIES

    /** The vanilla tab keys, one BuildCreativeModeTabContentsEvent each. */
    public static List<ResourceKey<CreativeModeTab>> allKeys() { return List.of(f_256869_); } // host

    private static ResourceKey<CreativeModeTab> register(String path) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        ForgeRegistries.registry(Registries.f_279569_).register(id, new CreativeModeTab());
        return ResourceKey.m_135785_(Registries.f_279569_, id);
    }
}
