/*
 * Intercepts effects about to be applied to a server player, at the lowest priority. It acts only
 * on one exact pattern: the MobEffects.f_19597_ type, a value of 3 from m_19564_, a value of 2
 * from m_19557_, and both flags false. For that pattern it walks the call stack, and if the stack
 * shows one specific chain of three procedure classes, it denies the effect and applies a copy
 * with amplifier 2 instead.
 */
package net.mcreator.culling;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AttackChargeSlownessSystem {

   private static final String PROCEDURES = "net.mcreator.jujutsucraft.procedures.";
   private static final StackWalker CALLS =
      StackWalker.getInstance();

   private AttackChargeSlownessSystem() {
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onSlownessApplicable(MobEffectEvent.Applicable event) {
      // Already denied results are left alone, so a denial by an earlier handler stands.
      if (!(event.getEntity() instanceof ServerPlayer player) || event.getResult() == Event.Result.DENY)
         return;
      MobEffectInstance effect = event.getEffectInstance();
      if (effect.m_19544_() == MobEffects.f_19597_ && effect.m_19564_() == 3 && effect.m_19557_() == 2 && !effect.m_19571_() && !effect.m_19572_()) {
         // The stack is only walked after the cheap field checks pass.
         if (isPhysicalAttackCharge()) {
            event.setResult(Event.Result.DENY);
            // Adding the copy raises Applicable again, but amplifier 2 no longer matches the check
            // for 3, so the handler does not recurse.
            player.m_7292_(new MobEffectInstance(effect.m_19544_(), effect.m_19557_(), 2, effect.m_19571_(), effect.m_19572_(), effect.m_19575_()));
         }
      }
   }

   private static boolean isPhysicalAttackCharge() {
      return Boolean.TRUE.equals(CALLS.walk(frames -> {
         // Frames come innermost first, so path.get(0) is the nearest procedure caller; for
         // example Punch, then Weak, then PhysicalGifted matches.
         List<String> path = frames.map(StackWalker.StackFrame::getClassName).filter(name -> name.startsWith(PROCEDURES)).map(name -> name.substring(PROCEDURES.length())).limit(3L).toList();
         return path.size() == 3 &&
            (path.get(0).equals("AttackWeakPunchProcedure") || path.get(0).equals("AttackWeakSwordProcedure"))
            && path.get(1).equals("AttackWeakProcedure")
            && (path.get(2).equals("CursedTechniqueOnPotionActiveTickProcedure") || path.get(2).equals("PhysicalGiftedProcedure"));
      }));
   }
}
