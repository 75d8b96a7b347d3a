/*
 * Runs a trade screen, opened by right-clicking the trader item on the server, where a player
 * gives one payment stack in exchange for either the Six Eyes or the Perfect Body augment. The
 * server works out eligibility and payment status into four synced data values. The client screen
 * reads those values each tick to enable its two buttons and sends button clicks back to the
 * server. The server checks everything again before it activates the augment, uses up the payment,
 * and announces the trade to every player. The menu type has to be registered on the mod bus
 * before the menu can be built or its screen bound on the client.
 */
package net.mcreator.culling;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AugmentTraderSystem {
   private static final ResourceLocation TRADER_ITEM_ID = new ResourceLocation("culling", "augment_trader");
   private static final ResourceLocation MENU_ID = new ResourceLocation("culling", "augment_trader_menu");
   private static final ResourceLocation SPECIAL_GRADE_ID = new ResourceLocation("jujutsucraft", "sorcerer_grade_special");
   private static final ResourceLocation SUKUNA_FINGER_ID = new ResourceLocation("jujutsucraft", "sukuna_finger");
   private static final ResourceLocation SIX_EYES_MASTERY_ID = new ResourceLocation("jujutsucraft", "item_master_six_eyes");
   /**
    * Each of these mastery items counts as a complete payment on its own, one item at a time, for
    * either augment.
    */
   private static final Set<ResourceLocation> MASTERY_PAYMENT_IDS = Set.of(
      new ResourceLocation("jujutsucraft", "item_master_reverse_cursed_technique"),
      new ResourceLocation("jujutsucraft", "item_master_domain_expansion"),
      new ResourceLocation("jujutsucraft", "item_master_physical_gifted"),
      new ResourceLocation("jujutsucraft", "item_master_domain_amplification"),
      new ResourceLocation("jujutsucraft", "item_master_falling_blossom_emotion")
   );
   private static final Set<Integer> A_TIER_TECHNIQUES = Set.of(12, 39, 7, 4, 23, 10, 20, 27);
   private static final int GETO_TECHNIQUE = 18;
   private static final Set<Integer> S_TIER_TECHNIQUES = Set.of(2, 1, 6, 18, 16);
   private static final Set<Integer> B_TIER_TECHNIQUES = Set.of(19, 13, 38, 24, 8, 14);
   /**
    * Button ids travel from the screen to the server's button handler, so both sides must use the
    * same values.
    */
   public static final int BUTTON_SIX_EYES = 0;
   public static final int BUTTON_PERFECT_BODY = 1;
   /**
    * Indices into the menu's four-slot data block; DATA_COUNT must stay one more than the highest
    * index.
    */
   private static final int DATA_CAN_BUY_SIX_EYES = 0;
   private static final int DATA_CAN_BUY_PERFECT_BODY = 1;
   private static final int DATA_HAS_SIX_EYES_PAYMENT = 2;
   private static final int DATA_HAS_PERFECT_BODY_PAYMENT = 3;
   private static final int DATA_COUNT = 4;

   @SubscribeEvent
   public static void onRightClickTrader(PlayerInteractEvent.RightClickItem event) {
      // Runs only for server players, because opening a menu through NetworkHooks needs a
      // ServerPlayer.
      if (event.getEntity() instanceof ServerPlayer player) {
         ResourceLocation heldItemId = ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_());
         if (TRADER_ITEM_ID.equals(heldItemId)) {
            NetworkHooks.openScreen(
               player,
               new SimpleMenuProvider(
                  (windowId, inventory, menuPlayer) -> new AugmentTraderSystem.AugmentTraderMenu(windowId, inventory),
                  Component.m_237113_("Augment Trader")
               )
            );
            // Cancelling stops the trader item's own right-click use from running once the menu
            // has opened.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
         }
      }
   }

   /**
    * Returns null until the registry event has registered MENU_ID, which is why client setup
    * checks the result before binding the screen.
    */
   private static MenuType<AugmentTraderSystem.AugmentTraderMenu> getMenuType() {
      return (MenuType<AugmentTraderSystem.AugmentTraderMenu>)ForgeRegistries.MENU_TYPES.getValue(MENU_ID);
   }

   /**
    * Technique numbers come from getCurrentTechniqueNumber; if that lookup fails it returns
    * Integer.MIN_VALUE, which is in none of the tier sets, so this returns false.
    */
   private static boolean canBuySixEyes(ServerPlayer player) {
      int technique = getCurrentTechniqueNumber(player);
      return (A_TIER_TECHNIQUES.contains(technique) || technique == GETO_TECHNIQUE)
         && hasSpecialGrade(player)
         && !SixEyesSystem.hasLegitimateSixEyes(player)
         && !PerfectBodySystem.hasPerfectBody(player);
   }

   /**
    * Requires a technique in the A or S tier set that is not in the B tier set, the special grade
    * advancement, and neither augment already owned.
    */
   private static boolean canBuyPerfectBody(ServerPlayer player) {
      int technique = getCurrentTechniqueNumber(player);
      return !B_TIER_TECHNIQUES.contains(technique)
         && (A_TIER_TECHNIQUES.contains(technique) || S_TIER_TECHNIQUES.contains(technique))
         && hasSpecialGrade(player)
         && !SixEyesSystem.hasLegitimateSixEyes(player)
         && !PerfectBodySystem.hasPerfectBody(player);
   }

   /**
    * Returns false with no server or when the advancement is not loaded, so a missing advancement
    * does not throw an error.
    */
   private static boolean hasSpecialGrade(ServerPlayer player) {
      MinecraftServer server = player.m_20194_();
      if (server == null) {
         return false;
      } else {
         Advancement advancement = server.m_129889_().m_136041_(SPECIAL_GRADE_ID);
         return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
      }
   }

   private static boolean isAcceptedPayment(ItemStack stack) {
      if (stack.m_41619_()) {
         return false;
      } else {
         ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
         return SUKUNA_FINGER_ID.equals(itemId) || SIX_EYES_MASTERY_ID.equals(itemId) || MASTERY_PAYMENT_IDS.contains(itemId);
      }
   }

   private static boolean isSixEyesMastery(ItemStack stack) {
      if (stack.m_41619_()) {
         return false;
      } else {
         ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
         return SIX_EYES_MASTERY_ID.equals(itemId);
      }
   }

   /**
    * Sukuna fingers need at least 3 in the stack and any other accepted item needs 1; for example,
    * a stack of 2 fingers is not yet complete.
    */
   private static boolean hasCompletePayment(ItemStack stack) {
      if (!isAcceptedPayment(stack)) {
         return false;
      } else {
         ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
         return SUKUNA_FINGER_ID.equals(itemId) ? stack.m_41613_() >= 3 : stack.m_41613_() >= 1;
      }
   }

   /**
    * Six Eyes Mastery counts as complete payment only for Perfect Body, so it is excluded here.
    */
   private static boolean hasCompleteSixEyesPayment(ItemStack stack) {
      return hasCompletePayment(stack) && !isSixEyesMastery(stack);
   }

   private static boolean hasCompletePerfectBodyPayment(ItemStack stack) {
      return hasCompletePayment(stack);
   }

   /**
    * Takes exactly the amount that hasCompletePayment asked for: 3 fingers or 1 item. A stack of 5
    * fingers is left with 2.
    */
   private static void consumePayment(ItemStack payment) {
      ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(payment.m_41720_());
      payment.m_41774_(SUKUNA_FINGER_ID.equals(itemId) ? 3 : 1);
   }

   /**
    * Must be read before consumePayment, because taking the last item leaves the stack empty and
    * its name would be lost.
    */
   private static String getPaymentDisplayName(ItemStack payment) {
      ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(payment.m_41720_());
      return SUKUNA_FINGER_ID.equals(itemId) ? "3 Sukuna Fingers" : payment.m_41786_().getString();
   }

   /**
    * Sends the message to every player as a chat line, not an overlay, for example "[Augment
    * Trader] Name traded 3 Sukuna Fingers for Six Eyes!".
    */
   private static void announceTrade(ServerPlayer player, String paymentName, String augmentName, ChatFormatting augmentColor) {
      MinecraftServer server = player.m_20194_();
      if (server != null) {
         MutableComponent message = Component.m_237113_("[Augment Trader] ")
            .m_130940_(ChatFormatting.GOLD)
            .m_7220_(player.m_5446_().m_6881_().m_130940_(ChatFormatting.YELLOW))
            .m_7220_(Component.m_237113_(" traded " + paymentName + " for ").m_130940_(ChatFormatting.WHITE))
            .m_7220_(Component.m_237113_(augmentName).m_130940_(augmentColor))
            .m_7220_(Component.m_237113_("!").m_130940_(ChatFormatting.WHITE));
         server.m_6846_().m_240416_(message, false);
      }
   }

   // Looked up by reflection; yields Integer.MIN_VALUE when the resolver is unavailable or fails.
   private static int getCurrentTechniqueNumber(Entity entity) {
      try {
         Class<?> resolver = Class.forName("com.jujutsurebalanced.data.CTResolver");
         Object result = resolver.getMethod("getCurrentTechniqueNumber", Entity.class).invoke(null, entity);
         return ((Number)result).intValue();
      } catch (Throwable exception) {
         return Integer.MIN_VALUE;
      }
   }

   @Mod.EventBusSubscriber(
      modid = "culling",
      bus = Mod.EventBusSubscriber.Bus.MOD
   )
   public static class ModBusEvents {
      @SubscribeEvent
      public static void registerMenus(RegisterEvent event) {
         // Registers the menu type with a factory that ignores the extra network data, because the
         // menu needs only the window id and the inventory.
         event.register(
            ForgeRegistries.Keys.MENU_TYPES,
            helper -> helper.register(
               AugmentTraderSystem.MENU_ID, IForgeMenuType.create((windowId, inventory, data) -> new AugmentTraderSystem.AugmentTraderMenu(windowId, inventory))
            )
         );
      }
   }

   @Mod.EventBusSubscriber(
      modid = "culling",
      value = {Dist.CLIENT},
      bus = Mod.EventBusSubscriber.Bus.MOD
   )
   public static class ClientModBusEvents {
      @SubscribeEvent
      public static void onClientSetup(FMLClientSetupEvent event) {
         // Screen binding is queued to the main thread by enqueueWork, and only runs once the menu
         // type has been found.
         event.enqueueWork(() -> {
            MenuType<AugmentTraderSystem.AugmentTraderMenu> menuType = AugmentTraderSystem.getMenuType();
            if (menuType != null) {
               MenuScreens.m_96206_(menuType, AugmentTraderSystem.AugmentTraderScreen::new);
            }
         });
      }
   }

   /**
    * The server-side state that matters is the single-slot payment container and the four data
    * values the screen reads.
    */
   public static class AugmentTraderMenu extends AbstractContainerMenu {
      private final Player player;
      private final SimpleContainer paymentContainer;
      /**
       * Values are 1 or 0 and are written only on the server; registering them as data slots syncs
       * them to the client copy of the menu.
       */
      private final ContainerData buttonData;

      public AugmentTraderMenu(int windowId, Inventory playerInventory) {
         super(AugmentTraderSystem.getMenuType(), windowId);
         this.player = playerInventory.f_35978_;
         this.paymentContainer = new SimpleContainer(1);
         this.buttonData = new SimpleContainerData(DATA_COUNT);
         // Slot 0 is the payment slot, so the player inventory takes menu slots 1 to 36;
         // quick-move depends on this order.
         this.m_38897_(new AugmentTraderSystem.PaymentSlot(this.paymentContainer, 0, 80, 38));

         for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
               // Inventory indices 9 to 35 are the main rows; for example, row 1, column 2 maps to
               // 2 + 9 + 9 = 20.
               this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 108 + row * 18));
            }
         }

         for (int column = 0; column < 9; column++) {
            // Hotbar indices 0 to 8 are placed below the main rows at y 166.
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 166));
         }

         // The data slots are added before the first update so that the initial values go out with
         // the menu.
         this.m_38884_(this.buttonData);
         this.updateButtonData();
      }

      public boolean m_6875_(Player player) {
         return player.m_6084_();
      }

      /**
       * Works out the data again right before changes are sent, so button state follows the
       * payment slot and the player's progress.
       */
      public void m_38946_() {
         this.updateButtonData();
         super.m_38946_();
      }

      private void updateButtonData() {
         // The client copy's player is not a ServerPlayer, so here it only receives values and
         // does not compute them.
         if (this.player instanceof ServerPlayer serverPlayer) {
            this.buttonData.m_8050_(DATA_CAN_BUY_SIX_EYES, AugmentTraderSystem.canBuySixEyes(serverPlayer) ? 1 : 0);
            this.buttonData.m_8050_(DATA_CAN_BUY_PERFECT_BODY, AugmentTraderSystem.canBuyPerfectBody(serverPlayer) ? 1 : 0);
            this.buttonData.m_8050_(DATA_HAS_SIX_EYES_PAYMENT, AugmentTraderSystem.hasCompleteSixEyesPayment(this.paymentContainer.m_8020_(0)) ? 1 : 0);
            this.buttonData.m_8050_(DATA_HAS_PERFECT_BODY_PAYMENT, AugmentTraderSystem.hasCompletePerfectBodyPayment(this.paymentContainer.m_8020_(0)) ? 1 : 0);
         }
      }

      public boolean canBuySixEyesClient() {
         return this.buttonData.m_6413_(DATA_CAN_BUY_SIX_EYES) == 1;
      }

      public boolean canBuyPerfectBodyClient() {
         return this.buttonData.m_6413_(DATA_CAN_BUY_PERFECT_BODY) == 1;
      }

      public boolean hasSixEyesPaymentClient() {
         return this.buttonData.m_6413_(DATA_HAS_SIX_EYES_PAYMENT) == 1;
      }

      public boolean hasPerfectBodyPaymentClient() {
         return this.buttonData.m_6413_(DATA_HAS_PERFECT_BODY_PAYMENT) == 1;
      }

      /**
       * The server checks eligibility and payment again and does not rely on the client's button
       * state, which may be out of date.
       */
      public boolean m_6366_(Player clickingPlayer, int buttonId) {
         if (!(clickingPlayer instanceof ServerPlayer serverPlayer)) {
            return false;
         } else {
            ItemStack payment = this.paymentContainer.m_8020_(0);
            boolean activated;
            String augmentName;
            ChatFormatting augmentColor;
            if (buttonId == BUTTON_SIX_EYES) {
               if (!AugmentTraderSystem.canBuySixEyes(serverPlayer)) {
                  return false;
               }

               if (!AugmentTraderSystem.hasCompleteSixEyesPayment(payment)) {
                  // Gives a specific reason when the payment is complete in general but is the
                  // Perfect-Body-only mastery item.
                  String message = AugmentTraderSystem.isSixEyesMastery(payment)
                     ? "Six Eyes Mastery can only be traded for Perfect Body."
                     : "Insert an accepted mastery item or three Sukuna Fingers.";
                  serverPlayer.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.RED), false);
                  return false;
               }

               activated = SixEyesSystem.activateFromTrader(serverPlayer);
               augmentName = "Six Eyes";
               augmentColor = ChatFormatting.AQUA;
            } else {
               if (buttonId != BUTTON_PERFECT_BODY) {
                  return false;
               }

               if (!AugmentTraderSystem.canBuyPerfectBody(serverPlayer)) {
                  return false;
               }

               if (!AugmentTraderSystem.hasCompletePerfectBodyPayment(payment)) {
                  serverPlayer.m_5661_(
                     Component.m_237113_("Insert an accepted mastery item or three Sukuna Fingers.").m_130940_(ChatFormatting.RED), false
                  );
                  return false;
               }

               activated = PerfectBodySystem.activateFromTrader(serverPlayer);
               augmentName = "Perfect Body";
               augmentColor = ChatFormatting.DARK_RED;
            }

            // The payment is kept when the augment system refuses activation.
            if (!activated) {
               return false;
            } else {
               String paymentName = AugmentTraderSystem.getPaymentDisplayName(payment);
               AugmentTraderSystem.consumePayment(payment);
               // Marks the container changed after shrinking the stack so the new count is saved
               // and synced.
               this.paymentContainer.m_6596_();
               AugmentTraderSystem.announceTrade(serverPlayer, paymentName, augmentName, augmentColor);
               // The menu closes after a successful trade; closing returns any leftover payment to
               // the player.
               serverPlayer.m_6915_();
               return true;
            }
         }
      }

      /**
       * Moves the payment slot into the player inventory (menu slots 1 to 36, end exclusive 37),
       * and moves accepted payments from the inventory into slot 0 only.
       */
      public ItemStack m_7648_(Player player, int slotIndex) {
         ItemStack empty = ItemStack.f_41583_;
         if (slotIndex >= 0 && slotIndex < this.f_38839_.size()) {
            Slot sourceSlot = this.f_38839_.get(slotIndex);
            if (!sourceSlot.m_6657_()) {
               return empty;
            } else {
               ItemStack sourceStack = sourceSlot.m_7993_();
               ItemStack original = sourceStack.m_41777_();
               if (slotIndex == 0) {
                  if (!this.m_38903_(sourceStack, 1, 37, true)) {
                     return empty;
                  }
               } else if (!AugmentTraderSystem.isAcceptedPayment(sourceStack) || !this.m_38903_(sourceStack, 0, 1, false)) {
                  return empty;
               }

               if (sourceStack.m_41619_()) {
                  sourceSlot.m_5852_(ItemStack.f_41583_);
               } else {
                  sourceSlot.m_6654_();
               }

               // Returns empty when nothing moved, which ends the caller's repeat loop for
               // shift-clicks.
               if (sourceStack.m_41613_() == original.m_41613_()) {
                  return empty;
               } else {
                  sourceSlot.m_142406_(player, sourceStack);
                  return original;
               }
            }
         } else {
            return empty;
         }
      }

      public void m_6877_(Player player) {
         super.m_6877_(player);
         // Runs only on the server, where the payment slot is cleared back into the player's
         // inventory so items are not lost when the menu closes.
         if (!player.m_9236_().m_5776_()) {
            this.m_150411_(player, this.paymentContainer);
         }
      }
   }

   private static class PaymentSlot extends Slot {
      private PaymentSlot(Container container, int slot, int x, int y) {
         super(container, slot, x, y);
      }

      /**
       * The same accepted-item rule is used for manual placement and quick-move.
       */
      public boolean m_5857_(ItemStack stack) {
         return AugmentTraderSystem.isAcceptedPayment(stack);
      }
   }

   @OnlyIn(Dist.CLIENT)
   public static class AugmentTraderScreen extends AbstractContainerScreen<AugmentTraderSystem.AugmentTraderMenu> {
      private Button sixEyesButton;
      private Button perfectBodyButton;

      public AugmentTraderScreen(AugmentTraderSystem.AugmentTraderMenu menu, Inventory inventory, Component title) {
         super(menu, inventory, title);
         // A 176 by 190 panel, with the inventory label placed above the player rows that start at
         // y 108.
         this.f_97726_ = 176;
         this.f_97727_ = 190;
         this.f_97731_ = 96;
      }

      protected void m_7856_() {
         super.m_7856_();
         this.sixEyesButton = this.m_142416_(
            CullingUiTheme.button(
               Component.m_237113_("Six Eyes"), this.f_97735_ + 18, this.f_97736_ + 65, 67, 20, button -> this.pressTraderButton(BUTTON_SIX_EYES)
            )
         );
         this.perfectBodyButton = this.m_142416_(
            CullingUiTheme.button(
               Component.m_237113_("Perfect Body"), this.f_97735_ + 91, this.f_97736_ + 65, 67, 20, button -> this.pressTraderButton(BUTTON_PERFECT_BODY)
            )
         );
         this.updateButtons();
      }

      protected void m_181908_() {
         super.m_181908_();
         this.updateButtons();
      }

      /**
       * A button is enabled only when the synced data shows both eligibility and a suitable
       * payment; it is refreshed on init and every container tick.
       */
      private void updateButtons() {
         if (this.sixEyesButton != null) {
            this.sixEyesButton.f_93623_ = this.f_97732_.canBuySixEyesClient()
               && this.f_97732_.hasSixEyesPaymentClient();
         }

         if (this.perfectBodyButton != null) {
            this.perfectBodyButton.f_93623_ = this.f_97732_.canBuyPerfectBodyClient()
               && this.f_97732_.hasPerfectBodyPaymentClient();
         }
      }

      /**
       * Sends the button id with this menu's container id to the server, which handles it in the
       * menu's button click method.
       */
      private void pressTraderButton(int buttonId) {
         if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, buttonId);
         }
      }

      public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
         this.m_280273_(graphics);
         super.m_88315_(graphics, mouseX, mouseY, partialTick);
         this.m_280072_(graphics, mouseX, mouseY);
         // The else-if means only one hover hint is shown at a time; Six Eyes is checked first.
         if (this.sixEyesButton != null && this.sixEyesButton.m_198029_() && !this.f_97732_.hasSixEyesPaymentClient()) {
            graphics.m_280557_(
               this.f_96547_, Component.m_237113_("Insert a payment. Six Eyes Mastery is Perfect Body-only."), mouseX, mouseY
            );
         } else if (this.perfectBodyButton != null
            && this.perfectBodyButton.m_198029_()
            && !this.f_97732_.hasPerfectBodyPaymentClient()) {
            graphics.m_280557_(this.f_96547_, Component.m_237113_("Insert an accepted payment first."), mouseX, mouseY);
         }
      }

      protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
         int x = this.f_97735_;
         int y = this.f_97736_;
         // Frame layers: the outer border, the inner fill, a one-pixel border around the 16-pixel
         // payment slot at 80,38, and a panel covering the inventory rows from y 108 to the
         // hotbar's end at 182.
         graphics.m_280509_(x, y, x + this.f_97726_, y + this.f_97727_, -16250616);
         graphics.m_280509_(x + 4, y + 4, x + this.f_97726_ - 4, y + this.f_97727_ - 4, -15526640);
         graphics.m_280509_(x + 79, y + 37, x + 98, y + 56, -1976449);
         graphics.m_280509_(x + 80, y + 38, x + 97, y + 55, -14342371);
         graphics.m_280509_(x + 6, y + 103, x + 170, y + 187, -15921397);
      }

      protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
         // Title and "Payment" are centered on half the panel width; the inventory label uses the
         // offset set in the constructor.
         graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_97726_ / 2, 8, -1976449);
         graphics.m_280653_(this.f_96547_, Component.m_237113_("Payment"), this.f_97726_ / 2, 25, -1);
         graphics.m_280614_(this.f_96547_, this.f_169604_, 8, this.f_97731_, -1, false);
      }
   }
}
