/*
 * Guards the combat cooldown effect of basic attacks against longer durations written by refresh
 * procedures. When the DRIVER effect is added from the start procedure, the player's skill and
 * pending tick count are recorded per UUID, along with a Granite snapshot when the skill is 1205
 * or 1206. When a COMBAT effect at amplifier 1 arrives later, the stack decides its source. An
 * over-long duration is denied, the ATTACK_END end tick is repaired, and the recorded duration is
 * re-added. A tick handler expires stale records, and logout, clone and server stop clear them.
 */
package net.mcreator.culling;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AttackCooldownIsolationSystem {

   private static final ResourceLocation DRIVER = new ResourceLocation("jujutsucraft", "cursed_technique");
   private static final ResourceLocation COMBAT = new ResourceLocation("jujutsucraft", "cooldown_time_combat");
   private static final String PENDING = "jjr_pending_cooldown_ticks";
   /**
    * ATTACK_END holds an absolute game tick, compared below against now plus an incoming duration.
    */
   private static final String ATTACK_END = "jjr_cooldown_combat_end_tick_amp1";
   private static final String PROCEDURES = "net.mcreator.jujutsucraft.procedures.";
   private static final Map<UUID, AttackExecution> EXECUTIONS = new HashMap<>();
   private static final Map<UUID, GraniteExecution> GRANITE_EXECUTIONS = new HashMap<>();
   /**
    * Holds a player's UUID only while this class adds its own replacement effect, so the
    * re-entrant Applicable event is ignored.
    */
   private static final Set<UUID> REPLACING = new HashSet<>();
   private static final StackWalker CALLERS = StackWalker.getInstance();

   private AttackCooldownIsolationSystem() {
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void captureActualAttack(MobEffectEvent.Added event) {
      if (!(event.getEntity() instanceof ServerPlayer player))
         return;
      if (!DRIVER.equals(ForgeRegistries.MOB_EFFECTS.getKey(event.getEffectInstance().m_19544_())) || nativeSource() != NativeSource.START)
         return;
      int skill = actualSkill(player);
      // Captures ATTACK_END as it was before Granite starts, so a leaked refresh can later be
      // rolled back to it.
      if (isGraniteBlast(skill))
         GRANITE_EXECUTIONS.put(player.m_20148_(),
               new GraniteExecution(player, player.getPersistentData().m_128454_(ATTACK_END)));
      else
         GRANITE_EXECUTIONS.remove(player.m_20148_());
      if (!isBasicAttack(skill)) {
         EXECUTIONS.remove(player.m_20148_());
         return;
      }

      CompoundTag data = player.getPersistentData();
      // PENDING is read only when stored with tag type 3; -1 marks the duration as not yet known.
      int ticks = data.m_128425_(PENDING, 3) ? data.m_128451_(PENDING) : -1;
      EXECUTIONS.put(player.m_20148_(), new AttackExecution(player, skill, ticks));
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void isolateNativeAttackCooldown(MobEffectEvent.Applicable event) {
      if (event.getResult() == Event.Result.DENY || !(event.getEntity() instanceof ServerPlayer player) || REPLACING.contains(player.m_20148_()))
         return;
      MobEffectInstance incoming = event.getEffectInstance();
      // Only amplifier 1 of COMBAT is handled, and nothing is done while the jjr_ctool_firing flag
      // is set.
      if (incoming == null
            || !COMBAT.equals(ForgeRegistries.MOB_EFFECTS.getKey(incoming.m_19544_()))
            || incoming.m_19564_() != 1
            || player.getPersistentData().m_128471_("jjr_ctool_firing"))
         return;
      NativeSource source = nativeSource();
      // Runs before the basic-attack test, so the leak check also covers skill 0 and the Granite
      // skills themselves.
      if (rejectGraniteAttackLeak(player, source, incoming.m_19557_())) {
         event.setResult(Event.Result.DENY);
         return;
      }
      if (!isBasicAttack(actualSkill(player)))
         return;
      if (source == NativeSource.NONE)
         return;

      int skill = actualSkill(player);
      AttackExecution execution = EXECUTIONS.get(player.m_20148_());
      if (execution == null || execution.player != player || execution.skill != skill)
         return;
      // If the duration is unknown, the first START application supplies it; REFRESH applications
      // before that pass through untouched.
      if (execution.ticks < 0) {
         if (source == NativeSource.START) {
            execution.ticks = incoming.m_19557_();
         }
         return;
      }
      // With own ticks 10, an incoming 40 is denied and replaced by 10, while an incoming 8
      // passes.
      if (!isPollutedRefresh(incoming.m_19557_(), execution.ticks))
         return;

      int duration = execution.ticks;
      event.setResult(Event.Result.DENY);
      // The end tick is fixed before re-adding, so ATTACK_END reflects the owner's duration and
      // not the polluted one.
      repairOwnedManagedSlot(player, incoming.m_19557_(), duration);
      // With own ticks 0, the incoming effect is only denied and ATTACK_END is removed.
      if (duration <= 0)
         return;

      REPLACING.add(player.m_20148_());
      // The finally block clears the guard even if adding the effect throws, so later events are
      // not skipped forever.
      try {
         player.m_7292_(new MobEffectInstance(
               incoming.m_19544_(),
               duration,
               1,
               incoming.m_19571_(),
               incoming.m_19572_(),
               incoming.m_19575_()));
      } finally {
         REPLACING.remove(player.m_20148_());
      }
   }

   private static boolean isPollutedRefresh(int incoming, int ownDuration) {
      // An incoming cooldown longer than the attack's own duration is treated as polluted.
      return ownDuration >= 0 && incoming > ownDuration;
   }

   private static boolean rejectGraniteAttackLeak(ServerPlayer player, NativeSource source, int incomingTicks) {
      GraniteExecution granite = GRANITE_EXECUTIONS.get(player.m_20148_());
      // Since && binds tighter than ||, the last condition reads "source is neither START nor
      // REFRESH".
      if (granite == null || granite.player != player || !player.m_6084_()
            || source != NativeSource.START && source != NativeSource.REFRESH)
         return false;
      long now = player.m_9236_().m_46467_();
      int skill = actualSkill(player);
      if (!isGraniteBlast(skill) && skill != 0 && !isBasicAttack(skill))
         return false;
      // Reject while the Granite execution runs and for two ticks after it ended.
      if (granite.endedAt >= 0L && now > granite.endedAt + 2L)
         return false;
      CompoundTag data = player.getPersistentData();
      // ATTACK_END is touched only when it equals exactly now plus the incoming duration, that is,
      // when this incoming refresh just wrote it. It is then restored to the earlier end tick if
      // that is still ahead, or removed.
      if (data.m_128454_(ATTACK_END) == now + incomingTicks) {
         if (granite.attackEndBefore > now)
            data.m_128356_(ATTACK_END, granite.attackEndBefore);
         else
            data.m_128473_(ATTACK_END);
      }
      // Returns true and denies even when ATTACK_END did not match.
      return true;
   }

   private static boolean isGraniteBlast(int skill) {
      return skill == 1205 || skill == 1206;
   }

   private static void repairOwnedManagedSlot(ServerPlayer player, int incomingTicks, int ownTicks) {
      CompoundTag data = player.getPersistentData();
      long now = player.m_9236_().m_46467_();
      if (data.m_128454_(ATTACK_END) == now + incomingTicks) {
         // Keep only the owner timer in this managed slot.
         if (ownTicks > 0)
            data.m_128356_(ATTACK_END, now + ownTicks);
         else
            data.m_128473_(ATTACK_END);
      }
   }

   private static int actualSkill(ServerPlayer player) {
      // The skill is stored as a double and rounded to the nearest int.
      return (int) Math.round(player.getPersistentData().m_128459_("skill"));
   }

   private static boolean isBasicAttack(int skill) {
      // Basic attacks are indices 0..2 of a technique's skill block, or the -100..-98 ids.
      int index = Math.floorMod(skill, 100);
      // For example, 1502 gives index 2 and counts as basic, 1503 does not, -99 gives floorMod 1
      // and counts, and 50 fails the range test.
      return (skill >= 100 || skill >= -100 && skill <= -98) && index <= 2;
   }

   private static NativeSource nativeSource() {
      // The first frame outside this class from either package decides the source. A frame from
      // net.mcreator.culling maps to NONE, so mod code sitting between here and a procedure hides
      // that procedure.
      return CALLERS.walk(frames -> frames.map(StackWalker.StackFrame::getClassName)
            .filter(name -> !name.equals(AttackCooldownIsolationSystem.class.getName()))
            .filter(name -> name.startsWith(PROCEDURES) || name.startsWith("net.mcreator.culling."))
            .map(name -> {
               return switch (name) {
                  case PROCEDURES + "AttackWeakProcedure", PROCEDURES + "AttackStrongProcedure",
                        PROCEDURES + "AttackContinueProcedure" ->
                        NativeSource.REFRESH;
                  case PROCEDURES + "StartCursedTechniqueProcedure" -> NativeSource.START;
                  default -> NativeSource.NONE;
               };
            })
            .findFirst()
            .orElse(NativeSource.NONE));
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void cleanFinishedExecutions(TickEvent.PlayerTickEvent event) {
      // Runs once per tick, in the END phase.
      if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
         return;
      AttackExecution execution = EXECUTIONS.get(player.m_20148_());
      GraniteExecution granite = GRANITE_EXECUTIONS.get(player.m_20148_());
      if (granite != null) {
         long now = player.m_9236_().m_46467_();
         // The record is dropped when the stored player is a different object or when the m_6084_
         // or m_213877_ checks fail.
         if (granite.player != player || !player.m_6084_() || player.m_213877_())
            GRANITE_EXECUTIONS.remove(player.m_20148_());
         else if (!isGraniteBlast(actualSkill(player))) {
            // The first tick after the skill leaves Granite stamps endedAt. The record is removed
            // once now exceeds it by more than two, matching the window in
            // rejectGraniteAttackLeak.
            if (granite.endedAt < 0L)
               granite.endedAt = now;
            if (now > granite.endedAt + 2L)
               GRANITE_EXECUTIONS.remove(player.m_20148_());
         }
      }
      // An attack record lives only while the skill it captured stays selected.
      if (execution != null
            && (execution.player != player || !player.m_6084_() || player.m_213877_()
            || actualSkill(player) != execution.skill))
         EXECUTIONS.remove(player.m_20148_());
   }

   @SubscribeEvent
   public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      clear(event.getEntity().m_20148_());
   }

   @SubscribeEvent
   public static void onClone(PlayerEvent.Clone event) {
      // Both UUIDs are cleared, since the original and the new player may carry state under
      // either.
      clear(event.getOriginal().m_20148_());
      clear(event.getEntity().m_20148_());
   }

   @SubscribeEvent
   public static void onServerStopped(ServerStoppedEvent event) {
      // The static maps outlive a single server run, so they are emptied on stop.
      EXECUTIONS.clear();
      GRANITE_EXECUTIONS.clear();
      REPLACING.clear();
   }

   private static void clear(UUID id) {
      EXECUTIONS.remove(id);
      GRANITE_EXECUTIONS.remove(id);
      REPLACING.remove(id);
   }

   private enum NativeSource {
      NONE,
      START,
      REFRESH
   }

   private static final class AttackExecution {
      private final ServerPlayer player;
      private final int skill;
      /**
       * This field is not final because a -1 value is filled in by the first START application.
       */
      private int ticks;

      private AttackExecution(ServerPlayer player, int skill, int ticks) {
         this.player = player;
         this.skill = skill;
         this.ticks = ticks;
      }
   }

   private static final class GraniteExecution {
      private final ServerPlayer player;
      private final long attackEndBefore;
      /**
       * A value of -1 means the Granite skill is still selected.
       */
      private long endedAt = -1L;

      private GraniteExecution(ServerPlayer player, long attackEndBefore) {
         this.player = player;
         this.attackEndBefore = attackEndBefore;
      }
   }
}
