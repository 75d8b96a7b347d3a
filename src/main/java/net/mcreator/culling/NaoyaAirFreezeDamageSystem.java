/*
 * Adjusts damage from two jujutsucraft damage types according to which procedure is on the call
 * stack when the damage event fires. A tick handler remembers players who cast the air-freeze
 * skill and keeps them remembered while their skill moves on to the weak attack. Damage dealt from
 * inside the frame tick procedure is raised by 1.6. Damage from a remembered player's weak attack
 * on anything other than a frame entity is cancelled to zero. Stack inspection works only because
 * the damage event fires synchronously inside those procedures.
 */
package net.mcreator.culling;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NaoyaAirFreezeDamageSystem {
   private static final int AIR_FREEZE = 1910;
   private static final int WEAK_ATTACK = 1900;
   private static final double FRAME_MULTIPLIER = 1.6;
   private static final String NATIVE = "net.mcreator.jujutsucraft.procedures.";
   private static final ResourceLocation FRAME = new ResourceLocation("jujutsucraft", "frame");
   private static final ResourceKey<DamageType> CURSE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_curse"));
   private static final ResourceKey<DamageType> COMBAT = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft", "damage_combat"));
   /**
    * Weak keys let entries for players that are no longer referenced be discarded without explicit
    * cleanup.
    */
   private static final Map<ServerPlayer, Boolean> AIR_FREEZE_CASTS = new WeakHashMap<>();
   /**
    * Default options keep only class names, which is all the stack check reads.
    */
   private static final StackWalker CALLS = StackWalker.getInstance();

   private NaoyaAirFreezeDamageSystem() {
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void trackCast(TickEvent.PlayerTickEvent event) {
      if (event.player instanceof ServerPlayer player) {
         double skill = player.getPersistentData().m_128459_("skill");
         // A cast stays tracked while the follow-up weak attack skill is active
         if (player.m_6084_() && skill == AIR_FREEZE) {
            AIR_FREEZE_CASTS.put(player, true);
         } else if (!player.m_6084_() || skill != WEAK_ATTACK) {
            // A weak attack that was not preceded by an air-freeze cast is never added here.
            AIR_FREEZE_CASTS.remove(player);
         }
      }
   }

   /**
    * Lowest priority makes this run after other handlers have settled the amount.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void balanceDamage(LivingDamageEvent event) {
      float damage = event.getAmount();
      // Skips non-finite, zero or negative amounts and all client-side events.
      if (!Float.isFinite(damage) || damage <= 0.0F || event.getEntity().m_9236_().m_5776_()) {
         return;
      }

      if (!event.getSource().m_276093_(CURSE) && !event.getSource().m_276093_(COMBAT)) {
         return;
      }

      Entity actor = event.getSource().m_7639_();
      if (actor == null) {
         return;
      }

      // This test comes before the zeroing, so damage from the frame procedure is scaled and never
      // cancelled. For example, 10 damage becomes 16, capped at the largest float.
      if (calledFrom("FrameOnEntityTickUpdateProcedure")) {
         event.setAmount((float)Math.min(Float.MAX_VALUE, damage * FRAME_MULTIPLIER));
         return;
      }

      // Every condition must hold: a tracked player who is still in the weak-attack skill, a
      // target that is not a frame entity, and the weak-attack procedure on the stack.
      if (actor instanceof ServerPlayer player
         && AIR_FREEZE_CASTS.containsKey(player)
         && player.getPersistentData().m_128459_("skill") == WEAK_ATTACK
         && !FRAME.equals(ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_()))
         && calledFrom("AttackWeakProcedure")) {
         event.setAmount(0.0F);
      }
   }

   private static boolean calledFrom(String procedure) {
      String name = "net.mcreator.jujutsucraft.procedures." + procedure;
      // Matches the exact class name in any frame, however deep the call chain is.
      return CALLS.walk(frames -> frames.anyMatch(frame -> name.equals(frame.getClassName())));
   }
}
