// Stand-in for the game class net.minecraft.network.syncher.SynchedEntityData: an entity's synced data values, kept in a map.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, AtomicInteger> NEXT_IDS = new HashMap<>();
    private final Entity entity;
    private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) { // defineId
        int base = 0;
        for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
            AtomicInteger n = NEXT_IDS.get(c);
            if (n != null) { base = n.get(); break; }
        }
        AtomicInteger next = NEXT_IDS.computeIfAbsent(owner, c -> new AtomicInteger());
        if (next.get() < base) next.set(base);
        return new EntityDataAccessor<>(next.getAndIncrement(), serializer);
    }
    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) { values.put(accessor, value); } // define
    /**
     * Get gives null for an accessor that was never defined, where the game throws.
     */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> accessor) { return (T) values.get(accessor); } // get
    public <T> T get(EntityDataAccessor<T> accessor) { return m_135370_(accessor); }
    /**
     * Unlike the game, set here only stores the value: it does not tell the entity that its data
     * changed.
     */
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) { values.put(accessor, value); } // set
}
