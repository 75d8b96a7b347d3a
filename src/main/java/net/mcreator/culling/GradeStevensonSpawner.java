/*
 * Rewards each player with stored spawn credits for a summonable entity when they earn the grade
 * one and special grade advancements, one credit per grade, granted at most once. The credits live
 * as a clamped integer in a nested persistent-data compound. The /CZpack command spends one credit
 * by spawning the entity near the player. A credit is taken only after the spawn succeeds, so a
 * failed spawn costs nothing.
 */
package net.mcreator.culling;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GradeStevensonSpawner {
   private static final ResourceLocation GRADE_ONE = new ResourceLocation("jujutsucraft", "sorcerer_grade_1");
   private static final ResourceLocation SPECIAL_GRADE = new ResourceLocation("jujutsucraft", "sorcerer_grade_special");
   private static final ResourceLocation STEVENSON_SCREEN = new ResourceLocation("jujutsucraft", "stevenson_screen");
   private static final String GRADE_ONE_SCREEN_AWARDED = "CullingGradeOneStevensonScreenAwarded";
   private static final String SPECIAL_GRADE_SCREEN_AWARDED = "CullingSpecialGradeStevensonScreenAwarded";
   private static final String SCREEN_BALANCE = "CullingStevensonScreenBalance";
   private static final String PLAYER_PERSISTED = "PlayerPersisted";
   private static final String BINDING_VOW_ROOT = "CullingBindingVows";
   /**
    * Horizontal radius in blocks of the spawn ring around the player; the loops below use the
    * literal 4.0 rather than this field.
    */
   private static final double SPAWN_DISTANCE = 4.0;

   private GradeStevensonSpawner() {
      super();
   }

   @SubscribeEvent
   public static void registerCommand(RegisterCommandsEvent event) {
      event.getDispatcher().register(
         (LiteralArgumentBuilder)Commands.m_82127_("CZpack")
            .requires(source -> source.m_81373_() instanceof ServerPlayer)
            .executes(context -> claimStevensonScreen(context.getSource().m_81375_()))
      );
   }

   @SubscribeEvent
   public static void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         ResourceLocation advancementId = event.getAdvancement().m_138327_();
         String awardKey;
         String gradeName;
         if (GRADE_ONE.equals(advancementId)) {
            awardKey = "CullingGradeOneStevensonScreenAwarded";
            gradeName = "Grade One";
         } else {
            if (!SPECIAL_GRADE.equals(advancementId)) {
               return;
            }

            awardKey = "CullingSpecialGradeStevensonScreenAwarded";
            gradeName = "Special Grade";
         }

         // The per-grade flag stops a second award if the advancement is revoked and earned again.
         if (BindingVowState.getGameBoolean(player, awardKey)) {
            return;
         }

         // The flag is set before the credit is added, so any later event for this grade returns
         // at the check above.
         BindingVowState.setGameBoolean(player, awardKey, true);
         // Returns the new balance, used in the message below; a player with 2 credits who earns a
         // grade sees 3.
         int available = addScreens(player, 1);
         player.m_213846_(
            Component.m_237113_(gradeName + " reward: You earned one Stevenson Screen.")
               .m_130944_(new net.minecraft.ChatFormatting[]{ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD})
         );
         player.m_213846_(
            Component.m_237113_("You have " + available + " Stevenson " + screenWord(available) + " available. Use /CZpack to spawn one.")
               .m_130940_(ChatFormatting.AQUA)
         );
      }
   }

   private static int claimStevensonScreen(ServerPlayer player) {
      int available = getAvailableScreens(player);
      // Zero or a missing balance refuses the claim, and 0 tells the command system it did
      // nothing.
      if (available <= 0) {
         player.m_213846_(Component.m_237113_("You do not have any Stevenson Screens available.").m_130940_(ChatFormatting.RED));
         return 0;
      }

      // The spawn comes before the credit is used, so on failure the balance is left as it was.
      if (!spawnStevensonScreen(player)) {
         player.m_213846_(
            Component.m_237113_("The Stevenson Screen could not be spawned. Your stored Screen was not consumed.")
               .m_130940_(ChatFormatting.RED)
         );
         return 0;
      }

      consumeOneScreen(player);
      int remaining = getAvailableScreens(player);
      player.m_213846_(
         Component.m_237113_("Spawned one Stevenson Screen. You have " + remaining + " " + screenWord(remaining) + " remaining.")
            .m_130940_(ChatFormatting.LIGHT_PURPLE)
      );
      // A return of 1 reports one successful command run to the dispatcher.
      return 1;
   }

   private static int getAvailableScreens(ServerPlayer player) {
      // A missing key reads as 0, and a stored negative value also reads as 0.
      return Math.max(0, getPersistentState(player).m_128451_("CullingStevensonScreenBalance"));
   }

   private static void consumeOneScreen(ServerPlayer player) {
      setAvailableScreens(player, Math.max(0, getAvailableScreens(player) - 1));
   }

   private static int addScreens(ServerPlayer player, int amount) {
      // A negative amount is treated as 0, so this can only raise the balance.
      int next = Math.max(0, getAvailableScreens(player) + Math.max(0, amount));
      setAvailableScreens(player, next);
      return next;
   }

   private static void setAvailableScreens(ServerPlayer player, int amount) {
      getPersistentState(player).m_128405_("CullingStevensonScreenBalance", Math.max(0, amount));
   }

   /**
    * Builds the nested compounds on first use, and replaces any value of a non-compound type (10
    * is the compound tag type), so the lookup below always returns a writable compound.
    */
   private static CompoundTag getPersistentState(ServerPlayer player) {
      CompoundTag entityData = player.getPersistentData();
      if (!entityData.m_128425_("PlayerPersisted", 10)) {
         entityData.m_128365_("PlayerPersisted", new CompoundTag());
      }

      CompoundTag persisted = entityData.m_128469_("PlayerPersisted");
      if (!persisted.m_128425_("CullingBindingVows", 10)) {
         persisted.m_128365_("CullingBindingVows", new CompoundTag());
      }

      return persisted.m_128469_("CullingBindingVows");
   }

   private static String screenWord(int amount) {
      return amount == 1 ? "Screen" : "Screens";
   }

   /**
    * Returns false only when the entity type is not registered or cannot be created. Otherwise the
    * result is whatever adding the entity to the level reports.
    */
   public static boolean spawnStevensonScreen(ServerPlayer player) {
      ServerLevel level = player.m_284548_();
      EntityType<?> entityType = (EntityType<?>)ForgeRegistries.ENTITY_TYPES.getValue(STEVENSON_SCREEN);
      if (entityType == null) {
         return false;
      }

      Entity stevenson = entityType.m_20615_(level);
      if (stevenson == null) {
         return false;
      }

      RandomSource random = player.m_217043_();
      double startingAngle = random.m_188500_() * Math.PI * 2.0;

      // Try 16 directions around the player, each at a few heights, for a free spot with solid floor.
      for (int attempt = 0; attempt < 16; attempt++) {
         // Directions are evenly spaced 22.5 degrees apart from a random start, so attempt 4 lies
         // a quarter turn from attempt 0.
         double angle = startingAngle + attempt * (Math.PI * 2) / 16.0;
         double spawnX = player.m_20185_() + Math.cos(angle) * 4.0;
         double spawnZ = player.m_20189_() + Math.sin(angle) * 4.0;

         // Heights closest to the player's feet are tried first, alternating up and down, for at
         // most 80 candidate spots.
         for (int heightOffset : new int[]{0, 1, -1, 2, -2}) {
            double spawnY = player.m_20186_() + heightOffset;
            // The entity is moved before the collision test, so that the test checks its bounding
            // box at this spot.
            stevenson.m_7678_(spawnX, spawnY, spawnZ, random.m_188501_() * 360.0F, 0.0F);
            BlockPos feetPosition = BlockPos.m_274561_(spawnX, spawnY, spawnZ);
            BlockPos floorPosition = feetPosition.m_7495_();
            boolean hasFloor = level.m_8055_(floorPosition).m_60783_(level, floorPosition, Direction.UP);
            // Both the feet block and the block above must hold no fluid.
            boolean noFluid = level.m_6425_(feetPosition).m_76178_() && level.m_6425_(feetPosition.m_7494_()).m_76178_();
            boolean noCollision = level.m_45756_(stevenson, stevenson.m_20191_());
            if (hasFloor && noFluid && noCollision) {
               finalizeStevenson(level, stevenson, feetPosition);
               return level.m_7967_(stevenson);
            }
         }
      }

      // When no spot passes, the entity is placed 4 blocks along +X at the player's height, with
      // no floor, fluid or collision check.
      stevenson.m_7678_(
         player.m_20185_() + 4.0,
         player.m_20186_(),
         player.m_20189_(),
         random.m_188501_() * 360.0F,
         0.0F
      );
      finalizeStevenson(level, stevenson, stevenson.m_20183_());
      return level.m_7967_(stevenson);
   }

   private static void finalizeStevenson(ServerLevel level, Entity stevenson, BlockPos position) {
      if (stevenson instanceof Mob mob) {
         // Only mobs get spawn initialisation, with the local difficulty at the chosen spot; other
         // entity kinds are added as created.
         mob.m_6518_(level, level.m_6436_(position), MobSpawnType.EVENT, null, null);
      }
   }
}
