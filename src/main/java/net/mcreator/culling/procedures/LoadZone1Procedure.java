/*
 * Prepares the first zone on the server: it centres the world border at 0 0, sizes it, hands that
 * area to the chunky commands for chunk pre-generation, and then turns off mob spawning. Each
 * command gets its own permission-4 source built from the entity and its own side check, so a
 * client-side call runs none of them. The commands execute in source order because the later ones
 * depend on the border settings made first.
 */
package net.mcreator.culling.procedures;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class LoadZone1Procedure {

    public static void execute(Entity entity) {
        if (entity == null) {
            return;
        }
        // _ent is the same entity; every block repeats the server-side check, so each command is
        // skipped on its own when no server is reachable.
        Entity _ent = entity;
        if (!_ent.m_9236_().m_5776_() && _ent.m_20194_() != null) {
            MinecraftServer _mcserv = _ent.m_20194_();
            CommandSourceStack _scsi = new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(),
                    _ent.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent.m_9236_() : null, 4,
                    _ent.m_7755_().getString(), _ent.m_5446_(), _ent.m_9236_().m_7654_(), _ent);
            _mcserv.m_129892_().m_230957_(_scsi, "worldborder center 0 0");
        }
        Entity _ent1 = entity;
        if (!_ent1.m_9236_().m_5776_() && _ent1.m_20194_() != null) {
            MinecraftServer _mcserv1 = _ent1.m_20194_();
            CommandSourceStack _scsi1 = new CommandSourceStack(CommandSource.f_80164_, _ent1.m_20182_(), _ent1.m_20155_(),
                    _ent1.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent1.m_9236_() : null, 4,
                    _ent1.m_7755_().getString(), _ent1.m_5446_(), _ent1.m_9236_().m_7654_(), _ent1);
            // 2000 is the border's width, so with the centre at 0 0 the playable area spans from
            // -1000 to 1000 on both x and z.
            _mcserv1.m_129892_().m_230957_(_scsi1, "worldborder set 2000");
        }
        Entity _ent2 = entity;
        if (!_ent2.m_9236_().m_5776_() && _ent2.m_20194_() != null) {
            MinecraftServer _mcserv2 = _ent2.m_20194_();
            CommandSourceStack _scsi2 = new CommandSourceStack(CommandSource.f_80164_, _ent2.m_20182_(), _ent2.m_20155_(),
                    _ent2.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent2.m_9236_() : null, 4,
                    _ent2.m_7755_().getString(), _ent2.m_5446_(), _ent2.m_9236_().m_7654_(), _ent2);
            // This must follow the two border commands, because it takes the current border as the
            // generation area; reordering them would pre-generate the wrong region.
            _mcserv2.m_129892_().m_230957_(_scsi2, "chunky worldborder");
        }
        Entity _ent3 = entity;
        if (!_ent3.m_9236_().m_5776_() && _ent3.m_20194_() != null) {
            MinecraftServer _mcserv3 = _ent3.m_20194_();
            CommandSourceStack _scsi3 = new CommandSourceStack(CommandSource.f_80164_, _ent3.m_20182_(), _ent3.m_20155_(),
                    _ent3.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent3.m_9236_() : null, 4,
                    _ent3.m_7755_().getString(), _ent3.m_5446_(), _ent3.m_9236_().m_7654_(), _ent3);
            _mcserv3.m_129892_().m_230957_(_scsi3, "chunky start");
        }
        Entity _ent4 = entity;
        if (!_ent4.m_9236_().m_5776_() && _ent4.m_20194_() != null) {
            MinecraftServer _mcserv4 = _ent4.m_20194_();
            CommandSourceStack _scsi4 = new CommandSourceStack(CommandSource.f_80164_, _ent4.m_20182_(), _ent4.m_20155_(),
                    _ent4.m_9236_() instanceof ServerLevel ? (ServerLevel) _ent4.m_9236_() : null, 4,
                    _ent4.m_7755_().getString(), _ent4.m_5446_(), _ent4.m_9236_().m_7654_(), _ent4);
            // Mob spawning is switched off last, after generation has been started.
            _mcserv4.m_129892_().m_230957_(_scsi4, "gamerule doMobSpawning false");
        }
    }
}
