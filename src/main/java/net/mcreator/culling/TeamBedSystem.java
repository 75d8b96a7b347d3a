/*
 * Keeps one respawn bed each for up to four scoreboard teams named team1 to team4, in the server's
 * m_129783_ level. The CZSetupbeds command takes an anchor from the first online player of each
 * team and plans a bed near each anchor. It changes the world only when every planned bed passes
 * the border, height and separation checks. Bed coordinates and an active flag per team are kept
 * as scores under one objective. The tick, block-break and explosion handlers all read those
 * scores: every ten ticks active beds are rebuilt and respawns reassigned, while breaks and
 * explosions are kept off them.
 */
package net.mcreator.culling;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class TeamBedSystem {
   /**
    * Two beds count as separated only when every pair of their halves is at least this far apart
    * horizontally.
    */
   public static final int MINIMUM_BED_SEPARATION = 250;
   /**
    * Name of the scoreboard objective whose scores hold the data; each value is the score of a
    * text key such as T1BedX or T1BedActive.
    */
   private static final String DATA_OBJECTIVE = "CCBedData";
   /**
    * Direction from foot to head for every bed; with EAST the head sits at foot x plus one, which
    * is why the area loops run x from -1 to 2 but z only from -1 to 1.
    */
   private static final Direction BED_FACING = Direction.EAST;

   @SubscribeEvent
   public static void registerCommands(RegisterCommandsEvent event) {
      // Only sources passing m_6761_(2) may run the command; it takes no arguments and uses only
      // the online players' positions.
      event.getDispatcher().register((LiteralArgumentBuilder)((LiteralArgumentBuilder)Commands.m_82127_("CZSetupbeds").requires((source) -> {
         return source.m_6761_(2);
      })).executes((context) -> {
         // Returns 0 when setup is rejected, in which case no block or score was changed, and 1 on
         // success.
         if (!setupTeamBeds(((CommandSourceStack)context.getSource()).m_81377_())) {
            ((CommandSourceStack)context.getSource()).m_81352_(Component.m_237113_("Beds were not changed: spread teams at least 280 blocks apart first."));
            return 0;
         } else {
            ((CommandSourceStack)context.getSource()).m_288197_(() -> {
               return Component.m_237113_("Team beds created.");
            }, true);
            return 1;
         }
      }));
   }

   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      // ServerTickEvent fires in both the START and END phases, so filtering on END runs the check
      // once per tick.
      if (event.phase == TickEvent.Phase.END) {
         MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

         if (server != null) {
            // Runs checkTeamBeds only on ticks whose counter is a multiple of ten.
            if (server.m_129921_() % 10 == 0) {
               checkTeamBeds(server);
            }
         }
      }
   }

   @SubscribeEvent
   public static void onBlockBreak(BlockEvent.BreakEvent event) {
      // Only server-side breaks are considered; cancelling stops the break of any foot, head or
      // platform block of an active bed.
      if (event.getLevel() instanceof ServerLevel level) {
         if (isProtectedPosition(level, event.getPos())) {
            event.setCanceled(true);
         }
      }
   }

   @SubscribeEvent
   public static void onExplosion(ExplosionEvent.Detonate event) {
      if (event.getLevel() instanceof ServerLevel level) {
         // Removing positions from the affected list keeps the explosion but stops it from
         // destroying protected bed and platform blocks.
         event.getAffectedBlocks().removeIf((position) -> {
            return isProtectedPosition(level, position);
         });
      }
   }

   /**
    * Gathers one anchor per team: putIfAbsent keeps the first matching non-fake player in
    * player-list order. If any team member is in a level other than m_129783_, the whole setup
    * returns false before anything is built. Teams with no online member get no anchor and so no
    * new bed.
    */
   private static boolean setupTeamBeds(MinecraftServer server) {
      Map<Integer, BlockPos> anchors = new LinkedHashMap();

      for(ServerPlayer player : server.m_6846_().m_11314_()) {
         if (!(player instanceof FakePlayer) && player.m_5647_() != null) {
            for(int team = 1; team <= 4; ++team) {
               if (("team" + team).equals(player.m_5647_().m_5758_())) {
                  if (player.m_284548_() != server.m_129783_()) return false;

                  anchors.putIfAbsent(team, player.m_20183_());
               }
            }
         }
      }
      return setupTeamBeds(server, anchors);
   }

   /**
    * Works in two passes. The first plans and checks every bed and returns false at the first
    * failure, so a rejected setup leaves blocks and scores untouched. The second tears down old
    * beds and builds the new ones. Teams missing from anchors are skipped in planning but still
    * lose any previous bed in the second pass. Also returns false when no team had an anchor.
    */
   public static boolean setupTeamBeds(MinecraftServer server, Map<Integer, BlockPos> anchors) {
      ServerLevel level = server.m_129783_();

      Map<Integer, BlockPos> planned = new LinkedHashMap();
      for(int team = 1; team <= 4; ++team) {
         BlockPos origin = anchors.get(team);
         if (origin == null) continue;
         BlockPos bed = findSafeBedPosition(level, origin);
         // The footprint must be inside the border, and m_151570_ must be false both for the
         // platform layer one below and for the top of the ten-high cleared column nine above,
         // which spans the range the later build steps touch.
         if (!isBedAreaInsideBorder(level, bed) || level.m_151570_(bed.m_7495_()) || level.m_151570_(bed.m_6630_(9))) {
            return false;
         }
         // Each new bed is compared with every bed already planned, so with four teams all six
         // pairs are checked.
         for(BlockPos other : planned.values()) {
            if (!bedsAreSeparated(bed, other)) return false;
         }
         planned.put(team, bed);
      }
      if (planned.isEmpty()) return false;
      // Makes sure the objective exists before the score reads and writes below.
      getDataObjective(server);

      // Every team's previous bed, if active, is removed and its flag cleared, including teams not
      // rebuilt now, so old beds never stay protected after a new setup.
      for(int team = 1; team <= 4; ++team) {
         if (getData(server, activeKey(team)) == 1) {
            removeTeamSpawn(level, getBedPosition(server, team), team);
         }
         setData(server, activeKey(team), 0);
      }
      // Order matters: the area is cleared and floored before the bed is placed, the position is
      // saved before the flag is set, and the respawn is set last so it points at a bed that
      // already exists.
      for(Map.Entry<Integer, BlockPos> entry : planned.entrySet()) {
         int team = entry.getKey();
         BlockPos bed = entry.getValue();
         prepareTeamBedArea(level, bed, team);
         placeOrRestoreBed(level, bed, team);
         saveBedPosition(server, team, bed);
         setData(server, activeKey(team), 1);
         assignTeamRespawn(server, team, bed);
      }
      return true;
   }

   /**
    * Example: with feet at x 0 and x 250 on the same z, the first bed's head at x 1 against the
    * second foot gives dx -249, and 62001 is below 62500, so the beds are not separated; on one
    * line the feet must be 251 apart. Long arithmetic keeps the squares from overflowing.
    */
   private static boolean bedsAreSeparated(BlockPos first, BlockPos second) {
      // Checks both bed halves along X against the squared minimum separation.
      for(int a = 0; a <= 1; ++a) {
         for(int b = 0; b <= 1; ++b) {
            long dx = (long)first.m_123341_() + (long)a - (long)second.m_123341_() - (long)b;
            long dz = (long)first.m_123343_() - (long)second.m_123343_();
            if (dx * dx + dz * dz < MINIMUM_BED_SEPARATION * MINIMUM_BED_SEPARATION) return false;
         }
      }
      return true;
   }

   /**
    * Tests the whole 4 by 3 footprint, one block west of the foot to one east of the head and one
    * block either side in z, at the foot's height only.
    */
   private static boolean isBedAreaInsideBorder(ServerLevel level, BlockPos foot) {
      for(int x = -1; x <= 2; ++x) {
         for(int z = -1; z <= 1; ++z) {
            if (!level.m_6857_().m_61937_(foot.m_7918_(x, 0, z))) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * For each active team, a bed whose foot or head has left the border is removed and
    * deactivated. Otherwise the bed and platform are repaired and the respawn set again, so
    * players who joined the team after setup get it within ten ticks.
    */
   private static void checkTeamBeds(MinecraftServer server) {
      ServerLevel level = server.m_129783_();

      for(int teamNumber = 1; teamNumber <= 4; ++teamNumber) {
         if (getData(server, activeKey(teamNumber)) == 1) {
            BlockPos foot = getBedPosition(server, teamNumber);
            BlockPos head = foot.m_121945_(BED_FACING);

            boolean insideBorder = level.m_6857_().m_61937_(foot)
               && level.m_6857_().m_61937_(head);

            if (!insideBorder) {
               removeTeamSpawn(level, foot, teamNumber);
               setData(server, activeKey(teamNumber), 0);
            } else {
               placeOrRestoreBed(level, foot, teamNumber);
               assignTeamRespawn(server, teamNumber, foot);
            }
         }
      }
   }

   /**
    * Matches players by team name rather than by anchor and keeps each player's current yaw;
    * because it runs on every check, it replaces any respawn a team member set elsewhere.
    */
   private static void assignTeamRespawn(MinecraftServer server, int teamNumber, BlockPos bedPosition) {
      String teamName = "team" + teamNumber;

      for(ServerPlayer player : server.m_6846_().m_11314_()) {
         if (player.m_5647_() != null && teamName.equals(player.m_5647_().m_5758_())) {
            player.m_9158_(server.m_129783_().m_46472_(), bedPosition, player.m_146908_(), false, false);
         }
      }
   }

   /**
    * Searches square rings of radius 2 to 7 around the anchor and visits only cells on each ring's
    * edge, 216 cells in all, nearest ring first; the first passing cell is returned. Each cell
    * takes its y from the MOTION_BLOCKING_NO_LEAVES heightmap. Example: for an anchor at x 100 z
    * 100, the first cell tried is x 98 z 98.
    */
   private static BlockPos findSafeBedPosition(ServerLevel level, BlockPos origin) {
      for(int radius = 2; radius <= 7; ++radius) {
         for(int xOffset = -radius; xOffset <= radius; ++xOffset) {
            for(int zOffset = -radius; zOffset <= radius; ++zOffset) {
               if (Math.abs(xOffset) == radius || Math.abs(zOffset) == radius) {
                  int x = origin.m_123341_() + xOffset;
                  int z = origin.m_123343_() + zOffset;

                  int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

                  BlockPos foot = new BlockPos(x, y, z);
                  BlockPos head = foot.m_121945_(BED_FACING);

                  if (isBedAreaInsideBorder(level, foot) && canPlaceBedAt(level, foot, head)) {
                     return foot;
                  }
               }
            }
         }
      }

      // Fallback next to the anchor when no suitable spot was found.
      return origin.m_7918_(3, 0, 0);
   }

   /**
    * Tests only the two bed cells and their supports; the rest of the footprint is left untested
    * because prepareTeamBedArea clears it anyway.
    */
   private static boolean canPlaceBedAt(ServerLevel level, BlockPos foot, BlockPos head) {
      boolean emptySpace = level.m_8055_(foot).m_247087_()
         && level.m_8055_(head).m_247087_();

      boolean supported = level.m_8055_(foot.m_7495_()).m_60783_(level, foot.m_7495_(), Direction.UP)
         && level.m_8055_(head.m_7495_()).m_60783_(level, head.m_7495_(), Direction.UP);

      return emptySpace && supported;
   }

   /**
    * Sets the 4 by 3 footprint to air from the bed's own level up ten blocks, skipping cells where
    * m_151570_ is true, then lays the wool floor. Flag 3 sends each change to neighbours and
    * clients.
    */
   private static void prepareTeamBedArea(ServerLevel level, BlockPos bedFoot, int teamNumber) {
      for(int xOffset = -1; xOffset <= 2; ++xOffset) {
         for(int zOffset = -1; zOffset <= 1; ++zOffset) {
            for(int height = 0; height < 10; ++height) {
               BlockPos clearPosition = bedFoot.m_7918_(xOffset, height, zOffset);

               if (!level.m_151570_(clearPosition)) {
                  level.m_7731_(clearPosition, Blocks.f_50016_.m_49966_(), 3);
               }
            }
         }
      }

      restoreWoolPlatform(level, bedFoot, teamNumber);
   }

   /**
    * Writes only cells that are not already the team's wool, so the ten-tick check does not resend
    * unchanged blocks; any other block on that layer, including another team's wool, is replaced.
    */
   private static void restoreWoolPlatform(ServerLevel level, BlockPos bedFoot, int teamNumber) {
      Block wool = getTeamWoolBlock(teamNumber);

      for(int xOffset = -1; xOffset <= 2; ++xOffset) {
         for(int zOffset = -1; zOffset <= 1; ++zOffset) {
            BlockPos woolPosition = bedFoot.m_7918_(xOffset, -1, zOffset);

            if (!level.m_8055_(woolPosition).m_60713_(wool)) {
               level.m_7731_(woolPosition, wool.m_49966_(), 3);
            }
         }
      }
   }

   /**
    * Also runs every ten ticks from checkTeamBeds, so it repairs rather than rebuilds. It restores
    * the platform and puts a support block under either half that still fails m_60783_. It
    * rewrites the bed only when a half is missing, is another block or is the wrong part.
    */
   private static void placeOrRestoreBed(ServerLevel level, BlockPos foot, int teamNumber) {
      restoreWoolPlatform(level, foot, teamNumber);

      BlockPos head = foot.m_121945_(BED_FACING);

      if (!level.m_8055_(foot.m_7495_()).m_60783_(level, foot.m_7495_(), Direction.UP)) {
         level.m_7731_(foot.m_7495_(), Blocks.f_50222_.m_49966_(), 3);
      }

      if (!level.m_8055_(head.m_7495_()).m_60783_(level, head.m_7495_(), Direction.UP)) {
         level.m_7731_(head.m_7495_(), Blocks.f_50222_.m_49966_(), 3);
      }

      Block bedBlock = getTeamBedBlock(teamNumber);

      boolean correctFoot = level.m_8055_(foot).m_60713_(bedBlock)
         && level.m_8055_(foot).m_61143_(BedBlock.f_49440_) == BedPart.FOOT;

      boolean correctHead = level.m_8055_(head).m_60713_(bedBlock)
         && level.m_8055_(head).m_61143_(BedBlock.f_49440_) == BedPart.HEAD;

      // Both halves are written together, foot then head, so a bed with just one correct half is
      // replaced whole with the fixed facing and f_49441_ set to false.
      if (!correctFoot || !correctHead) {
         BlockState footState = bedBlock.m_49966_()
            .m_61124_(BedBlock.f_54117_, BED_FACING)
            .m_61124_(BedBlock.f_49440_, BedPart.FOOT)
            .m_61124_(BedBlock.f_49441_, false);

         BlockState headState = bedBlock.m_49966_()
            .m_61124_(BedBlock.f_54117_, BED_FACING)
            .m_61124_(BedBlock.f_49440_, BedPart.HEAD)
            .m_61124_(BedBlock.f_49441_, false);

         level.m_7731_(foot, footState, 3);
         level.m_7731_(head, headState, 3);
      }
   }

   /**
    * Each of teams 1 to 4 maps to its own bed block; callers here only loop over 1 to 4, so the
    * default branch is not reached from them.
    */
   private static Block getTeamBedBlock(int teamNumber) {
      return switch(teamNumber) {
         case 1 -> Blocks.f_50028_;
         case 2 -> Blocks.f_50025_;
         case 3 -> Blocks.f_50018_;
         case 4 -> Blocks.f_50027_;
         default -> Blocks.f_50066_;
      };
   }

   /**
    * Same team mapping as the beds, used both to lay the platform and, in removeTeamSpawn, to
    * recognise it.
    */
   private static Block getTeamWoolBlock(int teamNumber) {
      return switch(teamNumber) {
         case 1 -> Blocks.f_50108_;
         case 2 -> Blocks.f_50105_;
         case 3 -> Blocks.f_50098_;
         case 4 -> Blocks.f_50107_;
         default -> Blocks.f_50041_;
      };
   }

   /**
    * Applies only in the m_129783_ level; other levels and a missing server give false. Guards
    * each active team's foot, head and platform layer but not the cleared air above, and reads the
    * scoreboard on every call.
    */
   private static boolean isProtectedPosition(ServerLevel level, BlockPos position) {
      MinecraftServer server = level.m_7654_();
      if (server == null || level != server.m_129783_()) return false;

      for(int teamNumber = 1; teamNumber <= 4; ++teamNumber) {
         if (getData(server, activeKey(teamNumber)) == 1) {
            BlockPos foot = getBedPosition(server, teamNumber);
            BlockPos head = foot.m_121945_(BED_FACING);

            if (position.equals(foot)
                  || position.equals(head)
                     || isWoolPlatformPosition(position, foot)) {
                  return true;
            }
         }
      }
      return false;
   }

   /**
    * Example: with the foot at x 10 y 64 z 20, the protected layer is y 63 with x 9 to 12 and z 19
    * to 21, the same 12 cells restoreWoolPlatform fills.
    */
   private static boolean isWoolPlatformPosition(BlockPos position, BlockPos bedFoot) {
      int xDifference = position.m_123341_() - bedFoot.m_123341_();
      int zDifference = position.m_123343_() - bedFoot.m_123343_();

      return position.m_123342_() == bedFoot.m_123342_() - 1
         && xDifference >= -1
         && xDifference <= 2
         && zDifference >= -1
         && zDifference <= 1;
   }

   /**
    * Clears a half only if it still holds a bed block of any team, so blocks placed where a bed
    * used to be are left alone.
    */
   private static void removeBed(ServerLevel level, BlockPos foot) {
      BlockPos head = foot.m_121945_(BED_FACING);

      if (level.m_8055_(foot).m_60734_() instanceof BedBlock) {
         level.m_7731_(foot, Blocks.f_50016_.m_49966_(), 3);
      }

      if (level.m_8055_(head).m_60734_() instanceof BedBlock) {
         level.m_7731_(head, Blocks.f_50016_.m_49966_(), 3);
      }
   }

   /**
    * Removes the bed and only those platform cells still holding this team's wool; other blocks
    * stay as they are.
    */
   private static void removeTeamSpawn(ServerLevel level, BlockPos bedFoot, int teamNumber) {
      removeBed(level, bedFoot);

      Block teamWool = getTeamWoolBlock(teamNumber);

      for(int xOffset = -1; xOffset <= 2; ++xOffset) {
         for(int zOffset = -1; zOffset <= 1; ++zOffset) {
            BlockPos woolPosition = bedFoot.m_7918_(xOffset, -1, zOffset);

            if (level.m_8055_(woolPosition).m_60713_(teamWool)) {
               level.m_7731_(woolPosition, Blocks.f_50016_.m_49966_(), 3);
            }
         }
      }
   }

   /**
    * The three coordinates go into separate scores such as T1BedX, T1BedY and T1BedZ, which
    * getBedPosition reads back from the same keys.
    */
   private static void saveBedPosition(MinecraftServer server, int teamNumber, BlockPos position) {
      setData(server, coordinateKey(teamNumber, "X"), position.m_123341_());
      setData(server, coordinateKey(teamNumber, "Y"), position.m_123342_());
      setData(server, coordinateKey(teamNumber, "Z"), position.m_123343_());
   }

   /**
    * Callers read this only when the team's active flag is 1, which is set after the position is
    * saved.
    */
   private static BlockPos getBedPosition(MinecraftServer server, int teamNumber) {
      return new BlockPos(
         getData(server, coordinateKey(teamNumber, "X")),
         getData(server, coordinateKey(teamNumber, "Y")),
         getData(server, coordinateKey(teamNumber, "Z"))
      );
   }

   /**
    * Example: team 3 with Y gives T3BedY.
    */
   private static String coordinateKey(int teamNumber, String coordinate) {
      return "T" + teamNumber + "Bed" + coordinate;
   }

   private static String activeKey(int teamNumber) {
      return "T" + teamNumber + "BedActive";
   }

   /**
    * Looks the objective up by name and creates it on first use, so any read or write can run even
    * before the first setup.
    */
   private static Objective getDataObjective(MinecraftServer server) {
      Scoreboard scoreboard = server.m_129896_();

      Objective objective = scoreboard.m_83477_(DATA_OBJECTIVE);

      if (objective == null) {
         objective = scoreboard.m_83436_(
            DATA_OBJECTIVE,
            ObjectiveCriteria.f_83588_,
            Component.m_237113_("CC Bed Data"),
            ObjectiveCriteria.RenderType.INTEGER
         );
      }

      return objective;
   }

   /**
    * Every active flag and coordinate in this class is read through here, as the score that key
    * holds under the data objective.
    */
   private static int getData(MinecraftServer server, String key) {
      Objective objective = getDataObjective(server);

      return server.m_129896_()
         .m_83471_(key, objective)
         .m_83400_();
   }

   /**
    * Writes the value into that key's score, replacing any previous value.
    */
   private static void setData(MinecraftServer server, String key, int value) {
      Objective objective = getDataObjective(server);

      server.m_129896_()
         .m_83471_(key, objective)
         .m_83402_(value);
   }
}
