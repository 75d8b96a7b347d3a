// Stand-in for the tinyinv mod: only what the culling mod reaches, the player attributes tinyinv:hotbar_slots and tinyinv:slots
// (slots taken away from the hotbar and from the main inventory).
package dev.tinyinv;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod("tinyinv")
public class TinyInv {
    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "tinyinv");
    public static final RegistryObject<Attribute> HOTBAR_SLOTS = ATTRIBUTES.register("hotbar_slots", () -> new RangedAttribute("attribute.tinyinv.hotbar_slots", 0, -9, 0));
    public static final RegistryObject<Attribute> SLOTS = ATTRIBUTES.register("slots", () -> new RangedAttribute("attribute.tinyinv.slots", 0, -27, 0));

    public TinyInv() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ATTRIBUTES.register(bus);
        bus.addListener(TinyInv::addAttributes);
    }

    public static void addAttributes(EntityAttributeModificationEvent event) {
        event.add(EntityType.f_20532_, HOTBAR_SLOTS.get());
        event.add(EntityType.f_20532_, SLOTS.get());
    }
}
