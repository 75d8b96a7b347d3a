/*
 * Runs a 0–100 guard meter on players as a synced attribute. A hit taken while holding the
 * external guard effect drains the meter, and when it runs out guard_broken is applied for 160
 * ticks. The tick handler regenerates the meter while the player is not guarding and strips guard
 * while broken. The Applicable handler stops guard from being re-added during that time. The
 * nested mod-bus class registers the attribute and attaches it to players.
 */
package net.mcreator.culling;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(
   modid = "culling",
   bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class BlockGuardSystem {
   public static final ResourceLocation BLOCK_METER_ID = new ResourceLocation("culling", "block_meter");

   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void onPlayerDamaged(LivingDamageEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         float damageAmount = event.getAmount();
         if (!(damageAmount <= 0.0F)) {
            // Damage that bypasses the guard does not touch the meter.
            if (MaxVolumePerkSystem.bypassesGuard(event.getSource(), player)) {
               return;
            }

            MobEffect guard = getEffect("jujutsucraft", "guard");
            MobEffect guardBroken = getEffect("culling", "guard_broken");
            if (guard == null) {
               return;
            }

            if (guardBroken != null && player.m_21023_(guardBroken)) {
               return;
            }

            MobEffectInstance guardInstance = player.m_21124_(guard);
            if (guardInstance == null) {
               return;
            }

            double currentBlock = getBlockMeter(player);
            double finalDamage = (double)event.getAmount();
            // A higher guard level absorbs light hits and refills the meter instead of draining it.
            if (guardInstance.m_19564_() >= 1 && finalDamage <= 12.0) {
               setBlockMeter(player, currentBlock + 3.0);
               return;
            }

            // Example: 5 damage costs 20, so a full meter drops to 80. 25 damage costs 100, which
            // reaches 0 and breaks the guard.
            double blockLoss = finalDamage * 4.0;
            double remainingBlock = currentBlock - blockLoss;
            if (remainingBlock <= 0.0) {
               breakGuard(player, guard, guardBroken);
            } else {
               setBlockMeter(player, remainingBlock);
            }

            return;
         }
      }

   }

   @SubscribeEvent
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         if (event.player instanceof ServerPlayer player) {
            MobEffect guard = getEffect("jujutsucraft", "guard");
            MobEffect guardBroken = getEffect("culling", "guard_broken");
            boolean isGuardBroken = guardBroken != null && player.m_21023_(guardBroken);
            if (isGuardBroken && guard != null && player.m_21023_(guard)) {
               player.m_21195_(guard);
            }

            // The meter only regenerates while not actively guarding.
            if (isGuardBroken || guard == null || !player.m_21023_(guard)) {
               if (player.f_19797_ % 5 == 0) {
                  double currentBlock = getBlockMeter(player);
                  if (currentBlock < 100.0) {
                     setBlockMeter(player, currentBlock + 1.5);
                  }

               }
            }
         }
      }
   }

   @SubscribeEvent
   public static void preventGuardApplication(MobEffectEvent.Applicable event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         MobEffect guard = getEffect("jujutsucraft", "guard");
         MobEffect guardBroken = getEffect("culling", "guard_broken");
         if (guard == null || guardBroken == null || event.getEffectInstance() == null) {
            return;
         }

         // Denying the effect keeps a broken guard from being raised again until guard_broken
         // ends.
         if (player.m_21023_(guardBroken) && event.getEffectInstance().m_19544_() == guard) {
            event.setResult(Event.Result.DENY);
         }

      }
   }

   private static void breakGuard(ServerPlayer player, MobEffect guard, MobEffect guardBroken) {
      setBlockMeter(player, 0.0);
      player.m_21195_(guard);
      if (guardBroken != null) {
         // guard_broken lasts 160 ticks at amplifier 0, with its icon shown and no particles.
         // Sound, particle and message follow only when the effect actually took.
         boolean effectApplied = player.m_7292_(new MobEffectInstance(guardBroken, 160, 0, false, false, true));
         if (effectApplied) {
            playShieldBreakSound(player);
            spawnGuardBreakParticle(player);
            sendGuardBrokenMessage(player);
         }
      }

   }

   private static void playShieldBreakSound(ServerPlayer player) {
      SoundEvent shieldBreak = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("culling", "shieldbreak"));
      if (shieldBreak != null) {
         player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), shieldBreak, SoundSource.PLAYERS, 1.5F, 0.8F);
      }
   }

   private static void spawnGuardBreakParticle(ServerPlayer player) {
      ParticleType<?> particleType = (ParticleType)ForgeRegistries.PARTICLE_TYPES.getValue(new ResourceLocation("culling", "guardbreak"));
      if (particleType instanceof SimpleParticleType particle) {
         player.m_284548_().m_8767_(particle, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
      }

   }

   private static void sendGuardBrokenMessage(ServerPlayer player) {
      player.m_5661_(Component.m_237113_("GUARD BROKEN").m_130944_(new ChatFormatting[]{ChatFormatting.RED, ChatFormatting.BOLD}), false);
   }

   public static Attribute getBlockMeterAttribute() {
      return ForgeRegistries.ATTRIBUTES.getValue(BLOCK_METER_ID);
   }

   /**
    * A missing attribute or instance reads as a full meter. Reads use the current value; writes go
    * to the base value.
    */
   public static double getBlockMeter(LivingEntity entity) {
      Attribute attribute = getBlockMeterAttribute();
      if (attribute == null) {
         return 100.0;
      } else {
         AttributeInstance instance = entity.m_21051_(attribute);
         return instance == null ? 100.0 : instance.m_22135_();
      }
   }

   public static void setBlockMeter(LivingEntity entity, double amount) {
      Attribute attribute = getBlockMeterAttribute();
      if (attribute != null) {
         AttributeInstance instance = entity.m_21051_(attribute);
         if (instance != null) {
            // Clamped to 0–100. Changes of 0.001 or less are skipped, which saves a needless
            // attribute update.
            double finalAmount = Mth.m_14008_(amount, 0.0, 100.0);
            if (Math.abs(instance.m_22115_() - finalAmount) > 0.001) {
               instance.m_22100_(finalAmount);
            }

         }
      }
   }

   private static MobEffect getEffect(String namespace, String path) {
      return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(namespace, path));
   }

   @Mod.EventBusSubscriber(
      modid = "culling",
      bus = Mod.EventBusSubscriber.Bus.MOD
   )
   public static class ModBusEvents {
      @SubscribeEvent
      public static void registerAttributes(RegisterEvent event) {
         // Default 100, range 0 to 100, marked syncable so the client HUD can read the player's
         // meter.
         event.register(ForgeRegistries.Keys.ATTRIBUTES, (helper) -> helper.register(BlockGuardSystem.BLOCK_METER_ID, (new RangedAttribute("attribute.name.culling.block_meter", 100.0, 0.0, 100.0)).m_22084_(true)));
      }

      @SubscribeEvent
      public static void addPlayerAttribute(EntityAttributeModificationEvent event) {
         // Reads the registered attribute back and adds it to the player entity type only if
         // registration succeeded.
         Attribute blockMeter = BlockGuardSystem.getBlockMeterAttribute();
         if (blockMeter != null) {
            event.add(EntityType.f_20532_, blockMeter);
         }

      }
   }
}
