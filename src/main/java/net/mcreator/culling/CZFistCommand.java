/*
 * Registers a CZfist command, shown only to sources whose m_81373_ is a ServerPlayer, that gives
 * one jujutsucraft cursed_technique_starter item and reports the result in chat.
 */
package net.mcreator.culling;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(
        modid = "culling",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class CZFistCommand {
   private static final ResourceLocation CURSED_ENERGY_FIST = new ResourceLocation("jujutsucraft", "cursed_technique_starter");

   private CZFistCommand() {
   }

   @SubscribeEvent
   public static void registerCommand(RegisterCommandsEvent event) {
      // The requires check lets the executes lambda rely on m_81375_ being a player.
      event.getDispatcher().register(
              Commands.m_82127_("CZfist")
                      .requires(source -> source.m_81373_() instanceof ServerPlayer)
                      .executes(context -> giveCursedEnergyFist(context.getSource().m_81375_()))
      );
   }

   /**
    * Returns 1 on success and 0 when the registry yields null or Items.f_41852_, sending a red
    * message in the failure case.
    */
   private static int giveCursedEnergyFist(ServerPlayer player) {
      Item item = ForgeRegistries.ITEMS.getValue(CURSED_ENERGY_FIST);
      if (item == null || item == Items.f_41852_) {
         player.m_213846_(Component.m_237113_("Could not find the Cursed Energy Fist item.").m_130940_(ChatFormatting.RED));
         return 0;
      } else {
         ItemStack stack = new ItemStack(item, 1);
         // When m_36054_ returns false, the stack is passed to m_36176_ instead.
         if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
         }

         // After the item is handed over, the inventory and the open container are both updated
         // before the confirmation message.
         player.m_150109_().m_6596_();
         player.f_36096_.m_38946_();
         player.m_213846_(Component.m_237113_("You received one Cursed Energy Fist.").m_130940_(ChatFormatting.AQUA));
         return 1;
      }
   }
}
