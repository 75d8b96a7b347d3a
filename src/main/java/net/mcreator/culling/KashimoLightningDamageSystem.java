/*
 * Raises a hit's damage by 30% when a server player deals damage of the curse or combat type. The
 * caster's persistent data must show skill 705 with effect 1, and the call stack must pass through
 * the lightning strike procedure. Running at lowest priority, it scales the amount left after
 * earlier handlers have run.
 */
package net.mcreator.culling;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KashimoLightningDamageSystem {
	private static final double MULTIPLIER = 1.3D;
	private static final int LIGHTNING_SKILL = 705;
	private static final String STRIKE =
		"net.mcreator.jujutsucraft.procedures.LightningStrikeProcedure";
	private static final ResourceKey<DamageType> CURSE = ResourceKey.m_135785_(Registries.f_268580_,
		new ResourceLocation("jujutsucraft", "damage_curse"));
	private static final ResourceKey<DamageType> COMBAT = ResourceKey.m_135785_(Registries.f_268580_,
		new ResourceLocation("jujutsucraft", "damage_combat"));
	private static final StackWalker CALLS = StackWalker.getInstance();

	private KashimoLightningDamageSystem() {}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void boostLightning(LivingDamageEvent event) {
		float damage = event.getAmount();
		// Leaves the amount untouched for non-finite or non-positive amounts, non-player sources,
		// self-hits, targets in a different level and any other damage type.
		if (!Float.isFinite(damage) || damage <= 0F ||
			!(event.getSource().m_7639_() instanceof ServerPlayer caster) ||
			event.getEntity() == caster || event.getEntity().m_9236_() != caster.m_9236_() ||
			(!event.getSource().m_276093_(CURSE) && !event.getSource().m_276093_(COMBAT)))
			return;

		// Only damage dealt from inside the lightning strike procedure is boosted.
		CompoundTag cast = caster.getPersistentData();
		// The cheap tag checks short-circuit first, so the stack walk runs only for hits that
		// could qualify.
		if (cast.m_128459_("skill") != LIGHTNING_SKILL || cast.m_128459_("effect") != 1D ||
			!CALLS.walk(frames -> frames.anyMatch(f -> STRIKE.equals(f.getClassName()))))
			return;

		// Clamping keeps a huge amount finite: 3e38 times 1.3 is 3.9e38, above Float.MAX_VALUE, so
		// the result stays at the maximum instead of becoming infinity.
		event.setAmount((float) Math.min((double) Float.MAX_VALUE, (double) damage * MULTIPLIER));
	}
}
