/*
 * Stops players whose technique falls in a fixed set from holding or using five listed weapons.
 * High-priority handlers cancel ground pickup, right-click use on air, blocks and entities, melee
 * attacks and left-clicking blocks whenever the relevant stack is banned. An end-of-tick sweep
 * drops any banned stack that reached the inventory by another route. Every block shares one
 * action-bar warning, rate-limited per player through a tick map that is cleared on logout.
 */
package net.mcreator.culling;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ZTierWeaponRestrictionSystem {
  private static final int MAKI_TECHNIQUE = -1;
  private static final int YUTA_TECHNIQUE = 5;
  private static final int MAHITO_TECHNIQUE = 15;
  private static final int YUJI_TECHNIQUE = 21;
  private static final int HAKARI_TECHNIQUE = 29;
  private static final int MESSAGE_COOLDOWN_TICKS = 20;

  private static final Set<ResourceLocation> BANNED_WEAPONS = Set.of(
      id("jujutsucraft", "split_soul_katana"),
      id("jujutsucraft", "hiten"),
      id("jujutsucraft", "playful_cloud"),
      id("jujutsucraft", "inverted_spear_of_heaven"),
      id("jujutsucraft", "weapon_nanami"));

  /**
   * Records, per player UUID, the tick on which a warning was last shown. It is a concurrent map
   * because it is read and written from several event handlers.
   */
  private static final Map<UUID, Integer> LAST_MESSAGE_TICK = new ConcurrentHashMap<>();

  private ZTierWeaponRestrictionSystem() {
  }

  /**
   * HIGHEST priority puts the cancellation in place before listeners at lower priorities see the
   * event.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void blockGroundPickup(EntityItemPickupEvent event) {
    if (event.getEntity() instanceof ServerPlayer player && isZTier(player)
        && isBannedWeapon(event.getItem().m_32055_())) {
      event.setCanceled(true);
      showMessage(player);
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void blockRightClickItem(PlayerInteractEvent.RightClickItem event) {
    if (event.getEntity() instanceof ServerPlayer player && isZTier(player)
        && isBannedWeapon(event.getItemStack())) {
      event.setCanceled(true);
      // Besides cancelling, sets FAIL as the interaction result reported for the cancelled click.
      event.setCancellationResult(InteractionResult.FAIL);
      showMessage(player);
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void blockRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
    if (event.getEntity() instanceof ServerPlayer player && isZTier(player)
        && isBannedWeapon(event.getItemStack())) {
      event.setCanceled(true);
      event.setCancellationResult(InteractionResult.FAIL);
      showMessage(player);
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void blockEntityInteraction(PlayerInteractEvent.EntityInteract event) {
    if (event.getEntity() instanceof ServerPlayer player && isZTier(player)
        && isBannedWeapon(event.getItemStack())) {
      event.setCanceled(true);
      event.setCancellationResult(InteractionResult.FAIL);
      showMessage(player);
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void blockWeaponAttack(AttackEntityEvent event) {
    // Checks the main-hand stack, since that is the item a melee attack would use.
    if (event.getEntity() instanceof ServerPlayer player && isZTier(player)
        && isBannedWeapon(player.m_21205_())) {
      event.setCanceled(true);
      showMessage(player);
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void blockLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
    if (event.getEntity() instanceof ServerPlayer player && isZTier(player)
        && isBannedWeapon(player.m_21205_())) {
      event.setCanceled(true);
      // Also denies item use, so the held item's own left-click behaviour does not run.
      event.setUseItem(Event.Result.DENY);
      showMessage(player);
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void ejectBypassedWeapons(TickEvent.PlayerTickEvent event) {
    if (event.phase != TickEvent.Phase.END
        || !(event.player instanceof ServerPlayer player)
        || !isZTier(player)) {
      return;
    }

    // Tracks whether any slot was emptied, so that the inventory is marked changed and the warning
    // shown only once per sweep.
    boolean removedAnything = false;
    for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
      ItemStack stack = player.m_150109_().m_8020_(slot);
      if (isBannedWeapon(stack)) {
        // Copies the stack and empties the slot in place before dropping the copy, so the item
        // leaves the inventory before any entity exists.
        ItemStack droppedStack = stack.m_41777_();
        stack.m_41764_(0);
        ItemEntity dropped = player.m_7197_(droppedStack, false, true);
        if (dropped != null) {
          // A 40-tick pickup delay and a small upward push move the item away. Ground pickup is
          // also blocked for restricted players.
          dropped.m_32010_(40);
          dropped.m_20256_(dropped.m_20184_().m_82520_(0.0D, 0.15D, 0.0D));
        }
        removedAnything = true;
      }
    }

    if (removedAnything) {
      player.m_150109_().m_6596_();
      showMessage(player);
    }
  }

  /**
   * Reads the technique through BindingVowContext and tests it against five fixed technique
   * numbers.
   */
  private static boolean isZTier(Entity entity) {
    int technique = BindingVowContext.getTechnique(entity);
    return technique == MAKI_TECHNIQUE
        || technique == YUTA_TECHNIQUE
        || technique == MAHITO_TECHNIQUE
        || technique == YUJI_TECHNIQUE
        || technique == HAKARI_TECHNIQUE;
  }

  /**
   * A null or empty stack is never banned. Matching on registry ID needs no compile-time reference
   * to the other mod's items.
   */
  private static boolean isBannedWeapon(ItemStack stack) {
    if (stack == null || stack.m_41619_()) {
      return false;
    }
    ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    return itemId != null && BANNED_WEAPONS.contains(itemId);
  }

  /**
   * Skips warnings within 20 ticks of the last one: a warning shown at tick 100 is skipped at 105
   * and 119 and shown again at 120. If the current tick is below the stored one, the warning shows
   * and the entry is reset.
   */
  private static void showMessage(ServerPlayer player) {
    int currentTick = player.f_19797_;
    Integer previousTick = LAST_MESSAGE_TICK.get(player.m_20148_());
    if (previousTick != null && currentTick >= previousTick
        && currentTick - previousTick < MESSAGE_COOLDOWN_TICKS) {
      return;
    }
    LAST_MESSAGE_TICK.put(player.m_20148_(), currentTick);
    player.m_5661_(Component.m_237113_("Z-Tier characters cannot use this weapon.")
        .m_130940_(ChatFormatting.RED), true);
  }

  /**
   * Removes the player's entry on logout, so the map does not keep one per departed player.
   */
  @SubscribeEvent
  public static void clearMessageState(PlayerEvent.PlayerLoggedOutEvent event) {
    LAST_MESSAGE_TICK.remove(event.getEntity().m_20148_());
  }

  private static ResourceLocation id(String namespace, String path) {
    return new ResourceLocation(namespace, path);
  }
}
