// Stand-in for the bettercombat mod's client attack handling: an attack click while holding an item with weapon attributes
// (WeaponRegistry) plays the attack animation on the local player for the swing's length.
package net.bettercombat.client;

import net.bettercombat.client.animation.PlayerAttackAnimatable;
import net.bettercombat.logic.WeaponRegistry;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT)
public class BetterCombatClient {
    public static final int SWING_TICKS = 10;

    @SubscribeEvent
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!event.isAttack() || minecraft.f_91074_ == null || WeaponRegistry.getAttributes(minecraft.f_91074_.m_21205_()) == null)
            return;
        ((PlayerAttackAnimatable) minecraft.f_91074_).playAttackAnimation(SWING_TICKS);
    }
}
