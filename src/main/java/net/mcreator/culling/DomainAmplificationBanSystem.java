/*
 * Bans the jujutsucraft domain amplification effect from every living entity. Applying it is
 * denied up front, and any instance found during a living tick is removed. Server players get a
 * red action-bar notice, throttled through a game time stored in each player's persistent data.
 */
package net.mcreator.culling;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainAmplificationBanSystem {

    private static final ResourceLocation EFFECT_ID =
            new ResourceLocation("jujutsucraft", "domain_amplification");

    private static final String MESSAGE_TIME = "CullingDomainAmplificationBanMessageTime";

    private DomainAmplificationBanSystem() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventDomainAmplification(MobEffectEvent.Applicable event) {
        // The deny applies to every entity, not just players; only the message is limited to
        // ServerPlayer.
        if (!isDomainAmplification(event.getEffectInstance())) {
            return;
        }

        event.setResult(Event.Result.DENY);

        if (event.getEntity() instanceof ServerPlayer player) {
            showBannedMessage(player);
        }
    }

    @SubscribeEvent
    public static void removeBypassedDomainAmplification(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        MobEffect effect = getEffect();
        // This runs each tick for every living entity. The early return limits the cost to a
        // registry lookup and a has-check when the effect is absent or not registered.
        if (effect == null || !entity.m_21023_(effect)) {
            return;
        }

        entity.m_21195_(effect);
        if (entity instanceof ServerPlayer player) {
            showBannedMessage(player);
        }
    }

    private static boolean isDomainAmplification(MobEffectInstance instance) {
        if (instance == null) {
            return false;
        }

        // Matches by registry key rather than by object identity, and a null instance counts as no
        // match.
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_());
        return EFFECT_ID.equals(id);
    }

    private static MobEffect getEffect() {
        return ForgeRegistries.MOB_EFFECTS.getValue(EFFECT_ID);
    }

    // Shows the action-bar message at most once per second per player
    private static void showBannedMessage(ServerPlayer player) {
        long gameTime = player.m_284548_().m_46467_();
        long previousTime = player.getPersistentData().m_128454_(MESSAGE_TIME);
        // Twenty game ticks make one second. After a message at tick 100, a repeat at tick 115
        // (difference 15) is skipped and one at tick 120 is shown.
        if (gameTime - previousTime < 20L) {
            return;
        }

        // The time is written only when a message is actually sent, so skipped attempts don't push
        // the next allowed message later.
        player.getPersistentData().m_128356_(MESSAGE_TIME, gameTime);
        player.m_5661_(Component.m_237113_("Domain Amplification is banned.")
                .m_130940_(ChatFormatting.RED), true);
    }
}
