/*
 * While a server player has the jujutsucraft jackpot effect, this caps their
 * reverse_cursed_technique amplifier at 2 by writing the private amplifier field through
 * reflection. The cap is applied when the effect is added and again on every player tick. Both
 * handlers run at the lowest priority, after other subscribers. If the field cannot be found,
 * capping does nothing.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(
   modid = "culling",
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class HakariJackpotRctBalance {
   /**
    * Amplifiers above this value are lowered to it; lower values are left alone.
    */
   private static final int JACKPOT_RCT_AMPLIFIER = 2;
   private static final ResourceLocation JACKPOT_ID = new ResourceLocation("jujutsucraft", "jackpot");
   private static final ResourceLocation RCT_ID = new ResourceLocation("jujutsucraft", "reverse_cursed_technique");
   /**
    * Resolved once when the class loads; if it is null, capping is disabled.
    */
   private static final Field AMPLIFIER_FIELD = findAmplifierField();

   private HakariJackpotRctBalance() {
   }

   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onEffectAdded(MobEffectEvent.Added event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         MobEffect rct = getEffect(RCT_ID);
         // Only applies when the added effect is RCT and the player currently has jackpot.
         if (rct != null && event.getEffectInstance().m_19544_() == rct && hasEffect(player, JACKPOT_ID)) {
            capAmplifier(event.getEffectInstance());
            // The old instance and the one the player currently holds are capped as well;
            // capAmplifier skips null ones.
            capAmplifier(event.getOldEffectInstance());
            capAmplifier(player.m_21124_(rct));
         }
      }
   }

   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      if (event.player instanceof ServerPlayer player) {
         if (hasEffect(player, JACKPOT_ID)) {
            MobEffect rct = getEffect(RCT_ID);
            if (rct != null) {
               // Re-applying the cap each tick also lowers an amplifier raised later by any path
               // while jackpot lasts.
               capAmplifier(player.m_21124_(rct));
            }
         }
      }
   }

   private static void capAmplifier(MobEffectInstance instance) {
      // Only lowers the amplifier: 4 becomes 2, while 1 stays 1; the duration is never touched.
      if (instance != null && instance.m_19564_() > JACKPOT_RCT_AMPLIFIER && AMPLIFIER_FIELD != null) {
         try {
            AMPLIFIER_FIELD.setInt(instance, JACKPOT_RCT_AMPLIFIER);
         } catch (IllegalAccessException e) {
         }
      }
   }

   // Tries the obfuscated field name first, then the mapped one
   private static Field findAmplifierField() {
      for (String fieldName : new String[]{"f_19504_", "amplifier"}) {
         try {
            Field field = MobEffectInstance.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
         } catch (ReflectiveOperationException e) {
         }
      }

      return null;
   }

   private static boolean hasEffect(LivingEntity entity, ResourceLocation effectId) {
      MobEffect effect = getEffect(effectId);
      return effect != null && entity.m_21023_(effect);
   }

   private static MobEffect getEffect(ResourceLocation effectId) {
      // Looked up on every call rather than cached.
      return ForgeRegistries.MOB_EFFECTS.getValue(effectId);
   }
}
