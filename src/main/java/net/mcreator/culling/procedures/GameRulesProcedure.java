/*
 * Sets up a match on the server by dispatching a fixed sequence of commands, each through a fresh
 * command source built from one entity. The commands change several game rules, play a gong, run a
 * custom config command, create four coloured teams and finally announce that the rules are
 * applied. Every command block checks again that the entity's level is server-side and has a
 * server, so a client-side call skips all of them. One rule, GameRules.f_46156_, is set directly
 * on the world's GameRules object instead. Commands run in source order, and their return values
 * are discarded.
 */
package net.mcreator.culling.procedures;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;

public class GameRulesProcedure {

    /**
     * Returns at once for a null entity, because every later block reads the entity's level,
     * position and server.
     */
    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null) {
            return;
        }

        // A client-side level, or an entity with no server, skips only this command; the method
        // then moves to the next block, which repeats the same test.
        if (!entity.m_9236_().m_5776_() && entity.m_20194_() != null) {
            MinecraftServer server = entity.m_20194_();
            // The source takes the entity's position, rotation, level (null when it is not a
            // ServerLevel), name, display name and server, with permission level 4 so that
            // operator-only commands such as gamerule and team are allowed.
            CommandSourceStack context = new CommandSourceStack(CommandSource.f_80164_,
                    entity.m_20182_(), entity.m_20155_(),
                    entity.m_9236_() instanceof ServerLevel ? (ServerLevel) entity.m_9236_() : null, 4,
                    entity.m_7755_().getString(), entity.m_5446_(), entity.m_9236_().m_7654_(), entity);
            server.m_129892_().m_230957_(context, "gamerule announceAdvancements false");
        }
        // _ent and the numbered aliases after it all refer to the same entity; each block builds
        // its own source instead of reusing the first one.
        Entity _ent = entity;
        if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
            MinecraftServer _mcserv = _ent.m_20194_();
            CommandSourceStack _scsi = new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(),
                    _ent.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent.m_9236_() : null, 4,
                    _ent.m_7755_().getString(), _ent.m_5446_(), _ent.m_9236_().m_7654_(), _ent);
            // With @p, the gong plays only for the player nearest the source position, which is
            // the entity's own position.
            _mcserv.m_129892_().m_230957_(_scsi, "playsound culling:gong master @p");
        }
        Entity _ent2 = entity;
        if (!_ent2.m_9236_().m_5776_() && _ent2.m_20194_() != null) {
            MinecraftServer _mcserv2 = _ent2.m_20194_();
            CommandSourceStack _scsi2 = new CommandSourceStack(CommandSource.f_80164_, _ent2.m_20182_(), _ent2.m_20155_(),
                    _ent2.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent2.m_9236_() : null, 4,
                    _ent2.m_7755_().getString(), _ent2.m_5446_(), _ent2.m_9236_().m_7654_(), _ent2);
            // Turns off natural mob spawning for the match.
            _mcserv2.m_129892_().m_230957_(_scsi2, "gamerule doMobSpawning false");
        }
        Entity _ent3 = entity;
        if (!_ent3.m_9236_().m_5776_() && _ent3.m_20194_() != null) {
            MinecraftServer _mcserv3 = _ent3.m_20194_();
            CommandSourceStack _scsi3 = new CommandSourceStack(CommandSource.f_80164_, _ent3.m_20182_(), _ent3.m_20155_(),
                    _ent3.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent3.m_9236_() : null, 4,
                    _ent3.m_7755_().getString(), _ent3.m_5446_(), _ent3.m_9236_().m_7654_(), _ent3);
            // Players keep their items when they die.
            _mcserv3.m_129892_().m_230957_(_scsi3, "gamerule keepInventory true");
        }
        Entity _ent4 = entity;
        if (!_ent4.m_9236_().m_5776_() && _ent4.m_20194_() != null) {
            MinecraftServer _mcserv4 = _ent4.m_20194_();
            CommandSourceStack _scsi4 = new CommandSourceStack(CommandSource.f_80164_, _ent4.m_20182_(), _ent4.m_20155_(),
                    _ent4.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent4.m_9236_() : null, 4,
                    _ent4.m_7755_().getString(), _ent4.m_5446_(), _ent4.m_9236_().m_7654_(), _ent4);
            // Deaths are no longer announced in chat.
            _mcserv4.m_129892_().m_230957_(_scsi4, "gamerule showDeathMessages false");
        }
        // Sets the boolean rule held in GameRules.f_46156_ to true directly on the world's rule
        // set, passing the world's server; unlike the blocks around it, this line has no side
        // check.
        world.m_6106_().m_5470_().m_46170_(GameRules.f_46156_).m_46246_(true, world.m_7654_());
        Entity _ent5 = entity;
        if (!_ent5.m_9236_().m_5776_() && _ent5.m_20194_() != null) {
            MinecraftServer _mcserv5 = _ent5.m_20194_();
            CommandSourceStack _scsi5 = new CommandSourceStack(CommandSource.f_80164_, _ent5.m_20182_(), _ent5.m_20155_(),
                    _ent5.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent5.m_9236_() : null, 4,
                    _ent5.m_7755_().getString(), _ent5.m_5446_(), _ent5.m_9236_().m_7654_(), _ent5);
            // Broken blocks stop dropping items.
            _mcserv5.m_129892_().m_230957_(_scsi5, "gamerule doTileDrops false");
        }
        Entity _ent6 = entity;
        if (!_ent6.m_9236_().m_5776_() && _ent6.m_20194_() != null) {
            MinecraftServer _mcserv6 = _ent6.m_20194_();
            CommandSourceStack _scsi6 = new CommandSourceStack(CommandSource.f_80164_, _ent6.m_20182_(), _ent6.m_20155_(),
                    _ent6.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent6.m_9236_() : null, 4,
                    _ent6.m_7755_().getString(), _ent6.m_5446_(), _ent6.m_9236_().m_7654_(), _ent6);
            // CZApplyJJRBConfig is not a vanilla command; it is dispatched the same way, after the
            // vanilla rules and before the jujutsu difficulty rule.
            _mcserv6.m_129892_().m_230957_(_scsi6, "CZApplyJJRBConfig");
        }
        Entity _ent7 = entity;
        if (!_ent7.m_9236_().m_5776_() && _ent7.m_20194_() != null) {
            MinecraftServer _mcserv7 = _ent7.m_20194_();
            CommandSourceStack _scsi7 = new CommandSourceStack(CommandSource.f_80164_, _ent7.m_20182_(), _ent7.m_20155_(),
                    _ent7.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent7.m_9236_() : null, 4,
                    _ent7.m_7755_().getString(), _ent7.m_5446_(), _ent7.m_9236_().m_7654_(), _ent7);
            // Sets the non-vanilla jujutsuUpgradeDifficulty rule to 1, after the config command
            // above has run.
            _mcserv7.m_129892_().m_230957_(_scsi7, "gamerule jujutsuUpgradeDifficulty 1");
        }
        Entity _ent8 = entity;
        if (!_ent8.m_9236_().m_5776_() && _ent8.m_20194_() != null) {
            MinecraftServer _mcserv8 = _ent8.m_20194_();
            CommandSourceStack _scsi8 = new CommandSourceStack(CommandSource.f_80164_, _ent8.m_20182_(), _ent8.m_20155_(),
                    _ent8.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent8.m_9236_() : null, 4,
                    _ent8.m_7755_().getString(), _ent8.m_5446_(), _ent8.m_9236_().m_7654_(), _ent8);
            // Each team is created and then coloured; if team1 already exists the add fails, but
            // the modify that follows still recolours the existing team.
            _mcserv8.m_129892_().m_230957_(_scsi8, "team add team1");
        }
        Entity _ent9 = entity;
        if (!_ent9.m_9236_().m_5776_() && _ent9.m_20194_() != null) {
            MinecraftServer _mcserv9 = _ent9.m_20194_();
            CommandSourceStack _scsi9 = new CommandSourceStack(CommandSource.f_80164_, _ent9.m_20182_(), _ent9.m_20155_(),
                    _ent9.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent9.m_9236_() : null, 4,
                    _ent9.m_7755_().getString(), _ent9.m_5446_(), _ent9.m_9236_().m_7654_(), _ent9);
            // team1 shows as red, so its members' names take that colour.
            _mcserv9.m_129892_().m_230957_(_scsi9, "team modify team1 color red");
        }
        Entity _ent10 = entity;
        if (!_ent10.m_9236_().m_5776_() && _ent10.m_20194_() != null) {
            MinecraftServer _mcserv10 = _ent10.m_20194_();
            CommandSourceStack _scsi10 = new CommandSourceStack(CommandSource.f_80164_, _ent10.m_20182_(), _ent10.m_20155_(),
                    _ent10.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent10.m_9236_() : null, 4,
                    _ent10.m_7755_().getString(), _ent10.m_5446_(), _ent10.m_9236_().m_7654_(), _ent10);
            // Second team, created just before its colour is set.
            _mcserv10.m_129892_().m_230957_(_scsi10, "team add team2");
        }
        Entity _ent11 = entity;
        if (!_ent11.m_9236_().m_5776_() && _ent11.m_20194_() != null) {
            MinecraftServer _mcserv11 = _ent11.m_20194_();
            CommandSourceStack _scsi11 = new CommandSourceStack(CommandSource.f_80164_, _ent11.m_20182_(), _ent11.m_20155_(),
                    _ent11.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent11.m_9236_() : null, 4,
                    _ent11.m_7755_().getString(), _ent11.m_5446_(), _ent11.m_9236_().m_7654_(), _ent11);
            // team2 is coloured blue, distinct from the other three teams.
            _mcserv11.m_129892_().m_230957_(_scsi11, "team modify team2 color blue");
        }
        Entity _ent12 = entity;
        if (!_ent12.m_9236_().m_5776_() && _ent12.m_20194_() != null) {
            MinecraftServer _mcserv12 = _ent12.m_20194_();
            CommandSourceStack _scsi12 = new CommandSourceStack(CommandSource.f_80164_, _ent12.m_20182_(), _ent12.m_20155_(),
                    _ent12.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent12.m_9236_() : null, 4,
                    _ent12.m_7755_().getString(), _ent12.m_5446_(), _ent12.m_9236_().m_7654_(), _ent12);
            // Third team, with the same add-then-modify pair.
            _mcserv12.m_129892_().m_230957_(_scsi12, "team add team3");
        }
        Entity _ent13 = entity;
        if (!_ent13.m_9236_().m_5776_() && _ent13.m_20194_() != null) {
            MinecraftServer _mcserv13 = _ent13.m_20194_();
            CommandSourceStack _scsi13 = new CommandSourceStack(CommandSource.f_80164_, _ent13.m_20182_(), _ent13.m_20155_(),
                    _ent13.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent13.m_9236_() : null, 4,
                    _ent13.m_7755_().getString(), _ent13.m_5446_(), _ent13.m_9236_().m_7654_(), _ent13);
            // team3 is coloured yellow.
            _mcserv13.m_129892_().m_230957_(_scsi13, "team modify team3 color yellow");
        }
        Entity _ent14 = entity;
        if (!_ent14.m_9236_().m_5776_() && _ent14.m_20194_() != null) {
            MinecraftServer _mcserv14 = _ent14.m_20194_();
            CommandSourceStack _scsi14 = new CommandSourceStack(CommandSource.f_80164_, _ent14.m_20182_(), _ent14.m_20155_(),
                    _ent14.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent14.m_9236_() : null, 4,
                    _ent14.m_7755_().getString(), _ent14.m_5446_(), _ent14.m_9236_().m_7654_(), _ent14);
            // Fourth and last team created here.
            _mcserv14.m_129892_().m_230957_(_scsi14, "team add team4");
        }
        Entity _ent15 = entity;
        if (!_ent15.m_9236_().m_5776_() && _ent15.m_20194_() != null) {
            MinecraftServer _mcserv15 = _ent15.m_20194_();
            CommandSourceStack _scsi15 = new CommandSourceStack(CommandSource.f_80164_, _ent15.m_20182_(), _ent15.m_20155_(),
                    _ent15.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent15.m_9236_() : null, 4,
                    _ent15.m_7755_().getString(), _ent15.m_5446_(), _ent15.m_9236_().m_7654_(), _ent15);
            // team4 is coloured green, which completes the set of red, blue, yellow and green.
            _mcserv15.m_129892_().m_230957_(_scsi15, "team modify team4 color green");
        }
        Entity _ent16 = entity;
        if (!_ent16.m_9236_().m_5776_() && _ent16.m_20194_() != null) {
            MinecraftServer _mcserv16 = _ent16.m_20194_();
            CommandSourceStack _scsi16 = new CommandSourceStack(CommandSource.f_80164_, _ent16.m_20182_(), _ent16.m_20155_(),
                    _ent16.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent16.m_9236_() : null, 4,
                    _ent16.m_7755_().getString(), _ent16.m_5446_(), _ent16.m_9236_().m_7654_(), _ent16);
            // The confirmation goes to every player and comes last, so it is printed only after
            // all earlier commands have been dispatched.
            _mcserv16.m_129892_().m_230957_(_scsi16, "tellraw @a {\"text\":\"Rules Applied!\",\"color\":\"yellow\"}");
        }
    }
}
