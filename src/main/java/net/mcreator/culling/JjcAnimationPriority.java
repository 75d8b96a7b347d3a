/*
 * On the client, stops the combat library's attack animation whenever the player animation layer
 * with id jujutsucraft:player_animation is active for the same player. It checks this when a
 * player is rendered, before the first-person hand is drawn and at the end of each client tick.
 * The reflective hooks are resolved once, on the first call with a client player, and only when
 * both mod ids are loaded; if resolution fails, access stays null and the feature is off. A
 * failure while invoking also sets access to null, and since checked stays true it is never
 * resolved again.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class JjcAnimationPriority {

    private static final ResourceLocation JJC_LAYER = new ResourceLocation("jujutsucraft", "player_animation");

    private static boolean checked;
    private static Access access;

    private JjcAnimationPriority() {
    }

    /**
     * Highest priority, so the attack animation is stopped before lower-priority render listeners
     * run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforePlayerRender(RenderPlayerEvent.Pre event) {
        prioritize(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeFirstPersonHand(RenderHandEvent event) {
        prioritize(Minecraft.m_91087_().f_91074_);
    }

    /**
     * Lowest priority at tick end, so it runs after other end-of-tick listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterInputTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            prioritize(Minecraft.m_91087_().f_91074_);
        }
    }

    private static void prioritize(Player entity) {
        if (!(entity instanceof AbstractClientPlayer player)) {
            return;
        }
        // checked is set before the mod checks, so missing mods or a failed resolution are checked
        // only once.
        if (!checked) {
            checked = true;
            if (!ModList.get().isLoaded("jujutsucraft") || !ModList.get().isLoaded("bettercombat")) {
                return;
            }
            try {
                access = Access.resolve();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                LogUtils.getLogger().warn("[Culling] Could not connect the JJC/Better Combat animation priority.", failure);
            }
        }

        // The local copy keeps the null check and the calls on the same object, even if the catch
        // below clears the field.
        Access api = access;
        if (api == null || !api.attackAnimatable().isInstance(player)) {
            return;
        }

        try {
            Object data = api.associatedData().invoke(null, player);
            // Missing associated data or no layer under the id means there is nothing to give
            // priority to.
            Object layer = data == null ? null : api.getLayer().invoke(data, JJC_LAYER);
            if (layer != null && Boolean.TRUE.equals(api.isActive().invoke(layer))) {
                // Passes 0.0F as the float argument of the stop method.
                api.stopAttack().invoke(player, 0.0F);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            access = null;
            LogUtils.getLogger().warn("[Culling] JJC/Better Combat animation priority was disabled.", failure);
        }
    }

    private record Access(
            Class<?> attackAnimatable,
            Method associatedData,
            Method getLayer,
            Method isActive,
            Method stopAttack
    ) {

        /**
         * The layer getter is looked up on the return type of getPlayerAssociatedData, not on a
         * named class; any missing class or method throws and leaves access null.
         */
        private static Access resolve() throws ReflectiveOperationException {
            Class<?> animator = Class.forName("dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess");
            Class<?> animation = Class.forName("dev.kosmx.playerAnim.api.layered.IAnimation");
            Class<?> betterCombat = Class.forName("net.bettercombat.client.animation.PlayerAttackAnimatable");
            Method data = animator.getMethod("getPlayerAssociatedData", AbstractClientPlayer.class);
            return new Access(
                    betterCombat,
                    data,
                    data.getReturnType().getMethod("get", ResourceLocation.class),
                    animation.getMethod("isActive"),
                    betterCombat.getMethod("stopAttackAnimation", float.class)
            );
        }
    }
}
