// Stand-in for the jujutsucraft mod's JujutsucraftModSounds: only the sound ids the culling mod reaches.
package net.mcreator.jujutsucraft.init;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers three sound events, each built by m_262824_ from a jujutsucraft location whose path
 * matches its id.
 */
public class JujutsucraftModSounds {
    public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "jujutsucraft");
    public static final RegistryObject<SoundEvent> FRAME_SET = REGISTRY.register("frame_set", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraft", "frame_set")));
    public static final RegistryObject<SoundEvent> STONE_CRASH = REGISTRY.register("stone_crash", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraft", "stone_crash")));
    public static final RegistryObject<SoundEvent> GAVEL = REGISTRY.register("gavel", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraft", "gavel")));
}
