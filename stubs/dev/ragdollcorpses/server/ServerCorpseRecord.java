// Stand-in for the ragdollcorpses mod's ServerCorpseRecord: one corpse (its id, owner, kind, place, creation tick and drops).
package dev.ragdollcorpses.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dev.ragdollcorpses.CorpseKind;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class ServerCorpseRecord {
    public final UUID corpseId;
    public final UUID ownerId;
    public final CorpseKind kind;
    public final String dimension;
    public final Vec3 position;
    public final int createdTick;
    public final List<ItemStack> drops = new ArrayList<>();

    public ServerCorpseRecord(UUID corpseId, UUID ownerId, CorpseKind kind, String dimension, Vec3 position, int createdTick) {
        this.corpseId = corpseId;
        this.ownerId = ownerId;
        this.kind = kind;
        this.dimension = dimension;
        this.position = position;
        this.createdTick = createdTick;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", corpseId);
        tag.m_128362_("Owner", ownerId);
        tag.m_128359_("Kind", kind.name());
        tag.m_128359_("Dimension", dimension);
        tag.m_128347_("X", position.f_82479_);
        tag.m_128347_("Y", position.f_82480_);
        tag.m_128347_("Z", position.f_82481_);
        tag.m_128405_("Tick", createdTick);
        ListTag items = new ListTag();
        for (ItemStack stack : drops)
            items.add(stack.m_41739_(new CompoundTag()));
        tag.m_128365_("Drops", items);
        return tag;
    }

    public static ServerCorpseRecord load(CompoundTag tag) {
        ServerCorpseRecord record = new ServerCorpseRecord(tag.m_128342_("Id"), tag.m_128342_("Owner"), CorpseKind.valueOf(tag.m_128461_("Kind")),
                tag.m_128461_("Dimension"), new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z")), tag.m_128451_("Tick"));
        ListTag items = tag.m_128437_("Drops", 10);
        for (int i = 0; i < items.size(); i++)
            record.drops.add(ItemStack.m_41712_(items.m_128728_(i)));
        return record;
    }
}
