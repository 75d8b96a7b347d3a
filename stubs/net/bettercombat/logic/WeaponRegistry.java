// Stand-in for the bettercombat mod's WeaponRegistry: weapon attributes per item id, the preset containers (bettercombat:fist), and the
// registry encoded as JSON (gson) for the clients.
package net.bettercombat.logic;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

import net.bettercombat.api.AttributesContainer;
import net.bettercombat.api.WeaponAttributes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class WeaponRegistry {
    static Map<ResourceLocation, WeaponAttributes> registrations = new LinkedHashMap<>();
    private static Map<ResourceLocation, AttributesContainer> containers = new HashMap<>();
    private static String encodedRegistrations = "";

    static {
        containers.put(new ResourceLocation("bettercombat", "fist"), new AttributesContainer(null, new WeaponAttributes(2.5D, false, "fist", "")));
    }

    public static void register(ResourceLocation itemId, WeaponAttributes attributes) {
        registrations.put(itemId, attributes);
    }

    public static WeaponAttributes getAttributes(ItemStack stack) {
        if (stack == null || stack.m_41619_())
            return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null ? null : registrations.get(id);
    }

    // The container's own attributes, or its parent preset's when it has none.
    public static WeaponAttributes resolveAttributes(ResourceLocation itemId, AttributesContainer container) {
        AttributesContainer current = container;
        for (int depth = 0; current != null && depth < 16; depth++) {
            if (current.attributes() != null)
                return current.attributes();
            current = current.parent() == null ? null : containers.get(new ResourceLocation(current.parent()));
        }
        return null;
    }

    public static void encodeRegistry() {
        Map<String, WeaponAttributes> plain = new LinkedHashMap<>();
        registrations.forEach((id, attributes) -> plain.put(id.toString(), attributes));
        encodedRegistrations = new Gson().toJson(plain);
    }

    public static String getEncodedRegistry() {
        return encodedRegistrations;
    }
}
