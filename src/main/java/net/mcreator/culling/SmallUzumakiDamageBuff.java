/*
 * Doubles LivingHurtEvent damage when the entity from m_7639_ is a server player whose
 * BindingVowContext reports technique 18, an active state and active skill id 1816. It runs at
 * HIGH priority, so handlers at lower priorities see the doubled amount.
 */
package net.mcreator.culling;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SmallUzumakiDamageBuff {
    private static final int GETO_TECHNIQUE = 18;
    private static final int SMALL_UZUMAKI_SKILL = 1816;
    private static final float DAMAGE_MULTIPLIER = 2.0F;

    private SmallUzumakiDamageBuff() {
    }

    /**
     * Each check returns early, so any other source, technique, inactive state or skill leaves the
     * amount unchanged. Example: 6 becomes 12.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void doubleSmallUzumakiDamage(LivingHurtEvent event) {
        Entity source = event.getSource().m_7639_();
        if (!(source instanceof ServerPlayer attacker)) {
            return;
        }
        if (BindingVowContext.getTechnique(attacker) != GETO_TECHNIQUE) {
            return;
        }
        if (!BindingVowContext.isActive(attacker)) {
            return;
        }
        if (BindingVowContext.getActiveSkillId(attacker) != SMALL_UZUMAKI_SKILL) {
            return;
        }
        event.setAmount(event.getAmount() * DAMAGE_MULTIPLIER);
    }
}
