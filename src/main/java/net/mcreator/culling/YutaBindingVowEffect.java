/*
 * Registers a single beneficial mob effect, culling:fully_manifest_rika, during the mod-bus
 * registry event, with a fixed colour and a literal name.
 */
package net.mcreator.culling;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class YutaBindingVowEffect {
  public static final ResourceLocation EFFECT_ID = new ResourceLocation("culling", "fully_manifest_rika");

  private YutaBindingVowEffect() {
  }

  @SubscribeEvent
  public static void register(RegisterEvent event) {
    event.register(ForgeRegistries.Keys.MOB_EFFECTS,
        helper -> helper.register(EFFECT_ID, new FullyManifestRikaMobEffect()));
  }

  /**
   * Both the class and its constructor are private, so the instance created in register is the
   * only one.
   */
  private static final class FullyManifestRikaMobEffect extends MobEffect {
    private FullyManifestRikaMobEffect() {
      super(MobEffectCategory.BENEFICIAL, 0xA94DFF);
    }

    /**
     * Returns literal, untranslated text as the effect's name.
     */
    @Override
    public Component m_19482_() {
      return Component.m_237113_("Fully Manifest Rika");
    }
  }
}
