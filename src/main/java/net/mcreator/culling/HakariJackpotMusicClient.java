/*
 * Plays a jackpot track on the client that follows one player and fades with distance. handle
 * routes server messages to start or stop. start drops the request while awakening music is
 * active. Otherwise it stops every current jackpot sound, begins the music override in
 * CullingMusicClient, and queues a tickable sound keyed by that player's UUID. Sounds stop
 * themselves when their player disappears, and tickPlayback later removes them from ACTIVE_SOUNDS.
 * The override is ended once the map is empty, either by stop or by tickPlayback.
 */
package net.mcreator.culling;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class HakariJackpotMusicClient {
   /**
    * Used both as the sound event's range and as the fade radius passed to worldMusicVolume.
    */
   private static final float HEARING_RADIUS = 60.0F;
   /**
    * start clears this map before adding, so it holds at most one sound at a time.
    */
   private static final Map<UUID, MovingJackpotSound> ACTIVE_SOUNDS = new HashMap<>();

   private HakariJackpotMusicClient() {
   }

   public static void handle(boolean start, UUID hakariId, ResourceLocation track) {
      if (start) {
         start(hakariId, track);
      } else {
         stop(hakariId);
      }
   }

   private static void start(UUID hakariId, ResourceLocation track) {
      Minecraft minecraft = Minecraft.m_91087_();
      // The request is discarded, not deferred, so a later stop for this id finds nothing and does
      // nothing.
      if (CullingMusicClient.isAwakeningMusicActive()) {
         return;
      } else {
         // Clearing first means a new start replaces any older sound, even one for a different
         // player, and the override is begun again without being ended in between.
         stopAllForAwakening();
         CullingMusicClient.beginJackpotOverride();
         MovingJackpotSound sound = new MovingJackpotSound(hakariId, track);
         ACTIVE_SOUNDS.put(hakariId, sound);
         minecraft.m_91106_().m_120367_(sound);
      }
   }

   private static void stop(UUID hakariId) {
      MovingJackpotSound sound = ACTIVE_SOUNDS.remove(hakariId);
      if (sound != null) {
         Minecraft.m_91087_().m_91106_().m_120399_(sound);
         // The override ends only when no sound remains; a stop for an unknown id changes nothing.
         if (!isPlaying()) {
            CullingMusicClient.endJackpotOverride();
         }
      }
   }

   public static boolean isPlaying() {
      return !ACTIVE_SOUNDS.isEmpty();
   }

   /**
    * Stops and forgets every sound but does not call endJackpotOverride, so the override state is
    * left as it was.
    */
   public static void stopAllForAwakening() {
      SoundManager manager = Minecraft.m_91087_().m_91106_();
      ACTIVE_SOUNDS.values().forEach(manager::m_120399_);
      ACTIVE_SOUNDS.clear();
   }

   static void tickPlayback() {
      if (!isPlaying()) {
         return;
      } else {
         SoundManager manager = Minecraft.m_91087_().m_91106_();
         // Give each sound a few checks to start before dropping it once it is no longer playing
         ACTIVE_SOUNDS.values()
            .removeIf(sound -> {
               // A sound is kept for its first five checks whatever its state; from the sixth
               // check on, it is removed as soon as the manager reports it inactive.
               sound.playbackChecks = sound.playbackChecks + 1;
               return sound.playbackChecks > 5 && !manager.m_120403_(sound);
            });
         if (!isPlaying()) {
            CullingMusicClient.endJackpotOverride();
         }
      }
   }

   /**
    * Moves with the jackpot player each tick instead of staying where it started.
    */
   private static final class MovingJackpotSound extends AbstractTickableSoundInstance {
      private final UUID hakariId;
      private int playbackChecks;

      private MovingJackpotSound(UUID hakariId, ResourceLocation track) {
         super(SoundEvent.m_262856_(track, HEARING_RADIUS), SoundSource.RECORDS, RandomSource.m_216327_());
         this.hakariId = hakariId;
         this.f_119578_ = false;
         this.f_119579_ = 0;
         // Starts silent; the real level comes from worldMusicVolume once the player is found.
         this.f_119573_ = 0.0F;
         this.f_119574_ = 1.0F;
         // Distance attenuation is off because loudness is computed by worldMusicVolume from the
         // listener's distance to the player.
         this.f_119580_ = SoundInstance.Attenuation.NONE;
         this.f_119582_ = false;
         Minecraft minecraft = Minecraft.m_91087_();
         // If the world or player is not loaded yet, the first tick stops the sound instead.
         if (minecraft.f_91073_ != null) {
            Player hakari = minecraft.f_91073_.m_46003_(hakariId);
            if (hakari != null) {
               this.updatePositionAndVolume(minecraft, hakari);
            }
         }
      }

      public boolean m_7784_() {
         return true;
      }

      /**
       * Stops the sound when the world is gone, the player is missing, or m_213877_ is true;
       * tickPlayback then prunes it after its check window.
       */
      public void m_7788_() {
         Minecraft minecraft = Minecraft.m_91087_();
         if (minecraft.f_91073_ == null) {
            this.m_119609_();
         } else {
            Player hakari = minecraft.f_91073_.m_46003_(this.hakariId);
            if (hakari != null && !hakari.m_213877_()) {
               this.updatePositionAndVolume(minecraft, hakari);
            } else {
               this.m_119609_();
            }
         }
      }

      private void updatePositionAndVolume(Minecraft minecraft, Player hakari) {
         this.f_119573_ = CullingMusicClient.worldMusicVolume(minecraft, hakari, HEARING_RADIUS, 1.0F);
         this.f_119575_ = hakari.m_20185_();
         this.f_119576_ = hakari.m_20186_();
         this.f_119577_ = hakari.m_20189_();
      }
   }
}
