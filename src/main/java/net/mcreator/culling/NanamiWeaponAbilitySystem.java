/*
 * Runs a right-click ability for one held weapon item: the handler cancels the normal item use,
 * then on the server checks tier, cooldown, a passive gate and cursed energy, and only after all
 * pass does it mark nearby attackable entities and start the cooldown. The gate checks, the attack
 * check and the energy variables are reached by reflection into jujutsucraft classes. Any
 * reflective failure counts as "not allowed", so the ability does nothing when those classes or
 * members are absent. A found target also gives the user a stronger copy of the same status
 * effect.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NanamiWeaponAbilitySystem {
   /**
    * 240 ticks is 12 seconds at the standard 20 ticks per second.
    */
   private static final int COOLDOWN_TICKS = 240;
   private static final double CURSED_ENERGY_COST = 25.0;
   private static final double TARGET_DISTANCE = 6.0;
   private static final double SEARCH_RADIUS = 6.0;
   private static final int SPECIAL_DURATION = 60;
   private static final ResourceLocation WEAPON_ID = new ResourceLocation("jujutsucraft", "weapon_nanami");
   private static final ResourceLocation SPECIAL_EFFECT_ID = new ResourceLocation("jujutsucraft", "special");
   private static final ResourceLocation NANAMI_PARTICLE_ID = new ResourceLocation("jujutsucraft", "particle_nanami_1");

   private NanamiWeaponAbilitySystem() {
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void useNanamiWeapon(PlayerInteractEvent.RightClickItem event) {
      if (isNanamiWeapon(event.getItemStack())) {
         // Cancelled at highest priority on both sides so the item's own use never runs; the
         // client stops at the next check after cancelling.
         event.setCanceled(true);
         event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().m_5776_()));
         if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
         }

         if (isZTier(player)) {
            player.m_5661_(Component.m_237113_("Z-Tier characters cannot use this weapon.").m_130940_(ChatFormatting.RED), true
            );
            return;
         }

         ItemStack weapon = event.getItemStack();
         if (player.m_36335_().m_41519_(weapon.m_41720_())) {
            return;
         }

         // Checks run before energy is taken, so a refused use costs no energy and sets no
         // cooldown.
         if (!canStartPassive(player)) {
            player.m_5661_(Component.m_237113_("You cannot use that ability right now.").m_130940_(ChatFormatting.RED), true
            );
            return;
         }

         if (!consumeCursedEnergy(player, CURSED_ENERGY_COST)) {
            player.m_5661_(Component.m_237113_("Nanami's Weapon requires 25 cursed energy.").m_130940_(ChatFormatting.RED), true
            );
            return;
         }

         activateRatioMark(player.m_284548_(), player);
         // The cooldown is set only after energy was spent, so failed attempts can be retried at
         // once.
         player.m_36335_().m_41524_(weapon.m_41720_(), COOLDOWN_TICKS);
         player.m_21011_(event.getHand(), true);
      }
   }

   /**
    * Ray-traces 6 blocks along the look direction and searches a box around the block it hits. On
    * a miss the trace still yields a block position near the ray's end, so the search happens
    * either way.
    */
   private static void activateRatioMark(ServerLevel level, ServerPlayer player) {
      Vec3 start = player.m_20299_(1.0F);
      Vec3 end = start.m_82549_(player.m_20252_(1.0F).m_82490_(TARGET_DISTANCE));
      BlockHitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
      BlockPos targetBlock = hit.m_82425_();
      // Uses the block's integer corner, not its centre; inflating by 6 gives a 12-block cube
      // around that corner.
      Vec3 searchCenter = new Vec3(targetBlock.m_123341_(), targetBlock.m_123342_(), targetBlock.m_123343_());
      AABB searchArea = new AABB(searchCenter, searchCenter).m_82400_(SEARCH_RADIUS);
      boolean foundTarget = false;

      for (Entity target : level.m_6249_(player, searchArea, entity -> entity != player && entity.m_6084_())) {
         if (!canAttack(level, player, target)) {
            continue;
         }

         foundTarget = true;
         // Non-living attackable entities still count as targets and get particles, but no effect.
         if (target instanceof LivingEntity living) {
            applySpecialEffect(living, 0);
         }

         spawnNanamiParticle(level, target);
      }

      if (foundTarget) {
         // The user's amplifier 1 is one level above the targets' amplifier 0.
         applySpecialEffect(player, 1);
      }
   }

   private static void applySpecialEffect(LivingEntity entity, int amplifier) {
      // If the effect is not registered, the call is silently skipped.
      MobEffect special = ForgeRegistries.MOB_EFFECTS.getValue(SPECIAL_EFFECT_ID);
      if (special != null) {
         // Lasts 60 ticks; the two false flags mean not ambient and no particles.
         entity.m_7292_(new MobEffectInstance(special, SPECIAL_DURATION, amplifier, false, false));
      }
   }

   private static void spawnNanamiParticle(ServerLevel level, Entity target) {
      ParticleType<?> particleType = ForgeRegistries.PARTICLE_TYPES.getValue(NANAMI_PARTICLE_ID);
      if (particleType instanceof ParticleOptions particle) {
         // Particle count grows with size: a 0.6 by 1.8 entity gives sqrt(2.4) ≈ 1.55, rounded to
         // 2; at least one particle is always sent.
         int count = Math.max(1, (int)Math.round(Math.sqrt(target.m_20205_() + target.m_20206_())));
         level.m_8767_(
            particle,
            target.m_20185_(),
            target.m_20186_() + target.m_20206_() * 0.5,
            target.m_20189_(),
            count,
            target.m_20205_() * 0.5,
            target.m_20206_() * 0.5,
            target.m_20205_() * 0.5,
            0.0
         );
      }
   }

   private static boolean canStartPassive(Entity entity) {
      try {
         Class<?> procedure = Class.forName("net.mcreator.jujutsucraft.procedures.LogicStartPassiveProcedure");
         Object result = procedure.getMethod("execute", Entity.class).invoke(null, entity);
         // A non-Boolean or null result is treated as false, as is any exception the procedure
         // throws, since it arrives wrapped in a reflective exception.
         return result instanceof Boolean && (Boolean)result;
      } catch (ReflectiveOperationException exception) {
         return false;
      }
   }

   private static boolean canAttack(LevelAccessor level, Entity attacker, Entity target) {
      try {
         Class<?> procedure = Class.forName("net.mcreator.jujutsucraft.procedures.LogicAttackProcedure");
         Object result = procedure.getMethod("execute", LevelAccessor.class, Entity.class, Entity.class).invoke(null, level, attacker, target);
         return result instanceof Boolean && (Boolean)result;
      } catch (ReflectiveOperationException exception) {
         return false;
      }
   }

   /**
    * Spends from the sum of the base and change fields but writes only the change field. With base
    * 20 and change 10, the total of 30 covers 25, so change becomes -15 and base stays 20.
    */
   private static boolean consumeCursedEnergy(ServerPlayer player, double amount) {
      Object variables = getJjcVariables(player);
      if (variables == null) {
         return false;
      } else {
         try {
            Field baseField = variables.getClass().getField("PlayerCursePower");
            Field changeField = variables.getClass().getField("PlayerCursePowerChange");
            double base = baseField.getDouble(variables);
            double change = changeField.getDouble(variables);
            if (base + change < amount) {
               return false;
            } else {
               changeField.setDouble(variables, change - amount);
               // Syncs right after the write so the lowered value reaches the client.
               variables.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(variables, player);
               return true;
            }
         } catch (ReflectiveOperationException exception) {
            return false;
         }
      }
   }

   private static Object getJjcVariables(Entity entity) {
      try {
         Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
         Object capabilityObject = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
         Capability<?> capability = (Capability<?>)capabilityObject;
         // Returns null when the entity lacks the capability, which makes energy use fail.
         return entity.getCapability(capability).resolve().orElse(null);
      } catch (ReflectiveOperationException exception) {
         return null;
      }
   }

   private static boolean isNanamiWeapon(ItemStack stack) {
      return stack != null && !stack.m_41619_() ? WEAPON_ID.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_())) : false;
   }

   private static boolean isZTier(Entity entity) {
      int technique = BindingVowContext.getTechnique(entity);
      // A technique of -1 or any of the four listed numbers counts as Z-tier.
      return technique == -1 || technique == 5 || technique == 15 || technique == 21 || technique == 29;
   }
}
