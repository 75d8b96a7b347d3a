// Stand-in for the game/Forge class net.minecraft.world.entity.EntityType: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends net.minecraft.world.entity.Entity> {
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level); // create
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { // of
            return new Builder<>(factory, category);
        }
        public Builder<T> m_20699_(float width, float height) { // sized
            this.width = width;
            this.height = height;
            return this;
        }
        /**
         * The name and stored category are dropped; the game's type keeps its category and the
         * builder's other settings.
         */
        public EntityType<T> m_20712_(String name) { // build
            return new EntityType<>(factory, width, height);
        }
    }

    public static final EntityType<Player> f_20532_ = register("player", new EntityType<>(null, 0.6F, 1.8F)); // PLAYER
    public static final EntityType<ArmorStand> f_20529_ = register("armor_stand", new EntityType<>(ArmorStand::new, 0.5F, 1.975F)); // ARMOR_STAND
    public static final EntityType<ItemEntity> f_20461_ = register("item", new EntityType<>(ItemEntity::new, 0.25F, 0.25F)); // ITEM

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final Set<TagKey<EntityType<?>>> tags = new HashSet<>();

    public EntityType(EntityFactory<T> factory, float width, float height) { // host
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    public T m_20615_(Level level) { return factory == null ? null : factory.m_20721_(this, level); } // create
    public T m_262455_(ServerLevel level, CompoundTag tag, Consumer<T> consumer, BlockPos pos, MobSpawnType spawnType, // spawn
            boolean alignPosition, boolean invertY) {
        T entity = m_20615_(level);
        if (entity == null) return null;
        // alignPosition and invertY are ignored, so the entity always stands at the block's bottom
        // centre, whereas the game can raise it to fit the ground; the yaw comes from Math.random
        // rather than the level's random source.
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, (float) (Math.random() * 360.0), 0.0F);
        if (entity instanceof Mob mob) {
            mob.m_5616_(mob.m_146908_());
            mob.m_5618_(mob.m_146908_());
            mob.m_6518_(level, level.m_6436_(mob.m_20183_()), spawnType, null, tag);
        }
        if (consumer != null) consumer.accept(entity);
        level.m_7967_(entity);
        return entity;
    }
    public float m_20678_() { return width; } // getWidth
    public float m_20679_() { return height; } // getHeight
    public String m_20675_() { // getDescriptionId
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(this);
        return id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_();
    }
    public boolean m_204039_(TagKey<EntityType<?>> tag) { return tags.contains(tag); } // is
    public void addTagHost(TagKey<EntityType<?>> tag) { tags.add(tag); } // host
}
