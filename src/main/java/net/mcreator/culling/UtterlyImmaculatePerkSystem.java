/*
 * For players with the utterly_immaculate perk whose Jujutsucraft variables show PhysicalAttack as
 * false, raises cnt6 in persistent data once per cast. This applies only while the
 * cursed_technique effect is active and PRESS_Z is set. A cast is identified by its skill number:
 * CASTS holds one Cast per player, replaced when the skill changes and removed as soon as any
 * precondition fails, and its seeded flag stops further raises. Jujutsucraft's capability and
 * field are found by reflection once, in the Jjc holder; if that fails, the perk never applies.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Utterly Immaculate perk: raises the charge of a held cursed-technique cast once per cast so it
 * does not start from a low charge.
 */
@Mod.EventBusSubscriber(modid = "culling")
public final class UtterlyImmaculatePerkSystem {
    private static final String PERK = "utterly_immaculate";
    private static final int HOLLOW_PURPLE = 215;
    private static final ResourceLocation DRIVER = new ResourceLocation("jujutsucraft", "cursed_technique");
    /**
     * Weak keys let entries for discarded player entities be collected without explicit cleanup.
     */
    private static final Map<ServerPlayer, Cast> CASTS = new WeakHashMap<>();

    private UtterlyImmaculatePerkSystem() {
    }

    private static final class Cast {
        final int skill;
        /**
         * Set once cnt6 has been raised or found high enough; the cast is then left alone until
         * its skill changes or it ends.
         */
        boolean seeded;

        Cast(int skill) {
            this.skill = skill;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player))
            return;

        CompoundTag data = player.getPersistentData();
        int skill = (int) Math.round(data.m_128459_("skill"));
        // floorMod keeps the move index in 0–99; e.g. skill 215 gives move 15, while moves 20 and
        // 21 of any technique are excluded.
        int move = Math.floorMod(skill, 100);
        MobEffect driver = ForgeRegistries.MOB_EFFECTS.getValue(DRIVER);

        if (!player.m_6084_() || skill <= 0 || move == 20 || move == 21 ||
                driver == null || !player.m_21023_(driver) || !data.m_128471_("PRESS_Z")) {
            CASTS.remove(player);
            return;
        }

        Cast cast = CASTS.get(player);
        if (cast == null || cast.skill != skill) {
            // Perk and technique checks run only when a cast starts; a player lacking them gets no
            // entry and is rechecked every tick.
            if (!CullingPerkSystem.hasPerk(player, PERK) || !isCursedTechnique(player))
                return;
            cast = new Cast(skill);
            CASTS.put(player, cast);
        }
        if (cast.seeded)
            return;

        double charged = data.m_128459_("cnt6");
        // NaN, infinite or negative charges are left untouched, and the cast stays unseeded.
        if (!Double.isFinite(charged) || charged < 0.0)
            return;

        if (skill == HOLLOW_PURPLE) {
            // Hollow Purple is only seeded once cnt1 reaches 19 with cnt2 at 0.
            if (data.m_128459_("cnt1") != 19.0 || data.m_128459_("cnt2") != 0.0)
                return;
            // Never lower a higher charge.
            if (charged < 2.0)
                data.m_128347_("cnt6", 2.0);
        } else if (charged != 0.0) {
            // For other skills a zero charge waits, so seeding starts once charging has begun;
            // e.g. 1.2 becomes 2.5, while 3.0 is kept but still marks the cast seeded.
            if (charged < 2.5)
                data.m_128347_("cnt6", 2.5);
        } else {
            return;
        }
        cast.seeded = true;
    }

    private static boolean isCursedTechnique(ServerPlayer player) {
        Access access = Jjc.ACCESS;
        if (access == null)
            return false;
        // A player without the capability counts as not having a cursed technique.
        Object vars = player.getCapability(access.capability()).resolve().orElse(null);
        if (vars == null)
            return false;
        try {
            return !access.physical().getBoolean(vars);
        } catch (IllegalAccessException | IllegalArgumentException ignored) {
            return false;
        }
    }

    private record Access(Capability<Object> capability, Field physical) {
    }

    private static final class Jjc {
        /**
         * Resolved once, when Jjc is first used; it is null if the Jujutsucraft classes or fields
         * cannot be found.
         */
        private static final Access ACCESS = resolve();

        @SuppressWarnings("unchecked")
        private static Access resolve() {
            try {
                Class<?> owner = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
                Class<?> vars = Class.forName(owner.getName() + "$PlayerVariables");
                return new Access(
                        (Capability<Object>) owner.getField("PLAYER_VARIABLES_CAPABILITY").get(null),
                        vars.getField("PhysicalAttack")
                );
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return null;
            }
        }
    }
}
