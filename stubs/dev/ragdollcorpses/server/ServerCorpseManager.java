// Stand-in for the ragdollcorpses mod's ServerCorpseManager: the corpses of a server, kept as overworld saved data. A living entity
// whose type is not on the blacklist leaves a corpse when it dies.
package dev.ragdollcorpses.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import dev.ragdollcorpses.CorpseKind;
import dev.ragdollcorpses.config.ServerConfig;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber
public class ServerCorpseManager {
    private static final String DATA_NAME = "corpsebound_corpses";

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (event.isCanceled() || entity.m_9236_().m_5776_() || entity.m_20194_() == null)
            return;
        create(entity, CorpseKind.from(entity), null, false, event.getSource());
    }

    public static UUID create(LivingEntity entity, CorpseKind kind, Vec3 sourcePosition, boolean ragdoll, DamageSource source) {
        MinecraftServer server = entity.m_20194_();
        if (server == null)
            return null;
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (type != null && ServerConfig.ENTITY_BLACKLIST.get().contains(type.toString()))
            return null;
        CorpseState state = state(server);
        ServerCorpseRecord record = new ServerCorpseRecord(UUID.randomUUID(), entity.m_20148_(), kind,
                entity.m_9236_().m_46472_().m_135782_().toString(), entity.m_20182_(), server.m_129921_());
        state.records.put(record.corpseId, record);
        persist(state);
        return record.corpseId;
    }

    // The entity's drops go into its newest corpse.
    public static void captureDrops(LivingEntity entity, Collection<?> drops) {
        MinecraftServer server = entity.m_20194_();
        if (server == null)
            return;
        CorpseState state = state(server);
        ServerCorpseRecord newest = null;
        for (ServerCorpseRecord record : state.records.values())
            if (record.ownerId.equals(entity.m_20148_()) && (newest == null || record.createdTick >= newest.createdTick))
                newest = record;
        if (newest == null)
            return;
        for (Object drop : drops) {
            if (drop instanceof ItemEntity item)
                newest.drops.add(item.m_32055_().m_41777_());
            else if (drop instanceof ItemStack stack)
                newest.drops.add(stack.m_41777_());
        }
        persist(state);
    }

    // The newest corpse of an owner made within the last maxAgeTicks ticks, or null.
    public static UUID findNewCorpseId(MinecraftServer server, UUID owner, int maxAgeTicks) {
        ServerCorpseRecord newest = null;
        for (ServerCorpseRecord record : state(server).records.values())
            if (record.ownerId.equals(owner) && server.m_129921_() - record.createdTick <= maxAgeTicks
                    && (newest == null || record.createdTick >= newest.createdTick))
                newest = record;
        return newest == null ? null : newest.corpseId;
    }

    public static Vec3 findCorpseAnchor(MinecraftServer server, UUID corpseId) {
        ServerCorpseRecord record = state(server).records.get(corpseId);
        return record == null ? null : record.position;
    }

    private static CorpseState state(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(CorpseState::load, CorpseState::new, DATA_NAME);
    }

    private static void removeHarvestedCorpse(MinecraftServer server, CorpseState state, ServerCorpseRecord record) {
        state.records.remove(record.corpseId);
    }

    private static void persist(CorpseState state) {
        state.m_77762_(); // setDirty
    }

    public static class CorpseState extends SavedData {
        private final Map<UUID, ServerCorpseRecord> records = new LinkedHashMap<>();

        public static CorpseState load(CompoundTag tag) {
            CorpseState state = new CorpseState();
            ListTag list = tag.m_128437_("Corpses", 10);
            for (int i = 0; i < list.size(); i++) {
                ServerCorpseRecord record = ServerCorpseRecord.load(list.m_128728_(i));
                state.records.put(record.corpseId, record);
            }
            return state;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) { // save
            ListTag list = new ListTag();
            for (ServerCorpseRecord record : records.values())
                list.add(record.save());
            tag.m_128365_("Corpses", list);
            return tag;
        }
    }
}
