// Stand-in for the game/Forge class net.minecraft.world.item.ItemCooldowns: only the members this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** A player's item cooldowns, counted in that player's ticks. */
public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>(); // item -> {start tick, end tick}
    private int tickCount;

    public boolean m_41519_(Item item) { return m_41521_(item, 0.0F) > 0.0F; } // isOnCooldown

    public float m_41521_(Item item, float partialTick) { // getCooldownPercent
        int[] cooldown = cooldowns.get(item);
        if (cooldown == null) return 0.0F;
        float total = cooldown[1] - cooldown[0];
        float left = cooldown[1] - (tickCount + partialTick);
        return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void m_41524_(Item item, int ticks) { cooldowns.put(item, new int[] {tickCount, tickCount + ticks}); } // addCooldown

    public void m_41527_(Item item) { cooldowns.remove(item); } // removeCooldown

    public void tick() { // host: once per player tick
        tickCount++;
        cooldowns.values().removeIf(cooldown -> cooldown[1] <= tickCount);
    }

    public int remainingTicks(Item item) { // host
        int[] cooldown = cooldowns.get(item);
        return cooldown == null ? 0 : Math.max(0, cooldown[1] - tickCount);
    }
}
