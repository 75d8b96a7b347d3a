/*
 * Groups Culling key mappings on the client under one category each time a screen is about to
 * open. Every registered mapping is checked by isCullingMapping, and the category of each match is
 * overwritten through a reflectively found field. The field is looked up once and cached. The
 * first failure sets a latch that turns the grouping off for the rest of the session.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Moves every Culling keybind into the single "Culling Zones" category before a screen opens.
 */
@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CullingKeybindCategories {

    private static final String CATEGORY = "Culling Zones";
    /**
     * Cached after the first lookup of the field named in beforeScreenOpens, and then reused for
     * every mapping.
     */
    private static Field categoryField;
    /**
     * Set once on any reflection failure and never cleared, so a failing lookup is not retried and
     * its warning is not logged again.
     */
    private static boolean unavailable;

    private CullingKeybindCategories() {
    }

    @SubscribeEvent
    public static void beforeScreenOpens(ScreenEvent.Opening event) {
        Options options = Minecraft.m_91087_().f_91066_;
        // Also returns when the new screen is null, so only actual screen openings trigger the
        // pass.
        if (options == null || unavailable || event.getNewScreen() == null) return;

        for (KeyMapping mapping : options.f_92059_) {
            // Mappings already in the category are skipped, which makes repeated passes cheap
            // after the first success.
            if (CATEGORY.equals(mapping.m_90858_())
                    || !isCullingMapping(mapping)) continue;
            try {
                if (categoryField == null) {
                    categoryField = ObfuscationReflectionHelper.findField(KeyMapping.class, "f_90815_");
                }
                categoryField.set(mapping, CATEGORY);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                unavailable = true;
                LogUtils.getLogger().warn("[Culling] Could not group Culling keybinds.", failure);
                // Returning on failure leaves any earlier mappings in this pass already moved and
                // the rest unchanged.
                return;
            }
        }
    }

    private static boolean isCullingMapping(KeyMapping mapping) {
        // Name and category are compared in lowercase, so a category of "Culling Abilities"
        // becomes "culling abilities" and matches the "culling " prefix. DashClient.DASH_KEY is
        // matched by identity whatever its name.
        String name = mapping.m_90860_().toLowerCase(Locale.ROOT);
        String category = mapping.m_90858_().toLowerCase(Locale.ROOT);
        return mapping == DashClient.DASH_KEY
                || name.startsWith("key.culling.")
                || name.startsWith("key.culling_")
                || name.startsWith("culling:")
                || category.equals("culling")
                || category.startsWith("culling ")
                || category.startsWith("culling:")
                || category.equals("key.categories.culling")
                || category.equals("key.categories.culling_zones")
                || category.equals("key.categories.cullingzones")
                || category.startsWith("key.categories.culling.");
    }
}
