/*
 * For players with the my_dessert perk, blocks the unstable effect when the domain-expiry
 * procedure applies it, and keeps the perk display in step with whether the player is alive,
 * present and not spectating. domainBurnout inspects the call stack to see who applied the effect.
 * publish runs on every player tick and on CullingPerkSystem.Changed. DISPLAYS remembers the last
 * state sent, so updateDisplay is called only on a change, and losing the perk clears the display
 * once.
 */
package net.mcreator.culling;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MyDessertPerkSystem {
	private static final String PERK = "my_dessert";
	private static final ResourceLocation UNSTABLE = new ResourceLocation("jujutsucraft", "unstable");
	private static final String DOMAIN_END = "net.mcreator.jujutsucraft.procedures.DomainExpansionEffectExpiresProcedure";
	private static final StackWalker CALLERS = StackWalker.getInstance();
	/**
	 * Last published state per player UUID; a missing entry forces the next publish to send.
	 */
	private static final Map<UUID, Display> DISPLAYS = new HashMap<>();

	private MyDessertPerkSystem() {
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void domainBurnout(MobEffectEvent.Applicable event) {
		// Runs at lowest priority and leaves alone effects already denied, non-players, players
		// without the perk and every effect other than unstable.
		if (event.getResult() == Event.Result.DENY || !(event.getEntity() instanceof ServerPlayer player) || !CullingPerkSystem.hasPerk(player, PERK)
				|| event.getEffectInstance() == null || !UNSTABLE.equals(ForgeRegistries.MOB_EFFECTS.getKey(event.getEffectInstance().m_19544_()))) {
			return;
		}
		// Walks the stack from the innermost frame and skips this class, its nested classes, and
		// frames whose names contain ASMEventHandler or ".__". It keeps only jujutsucraft
		// procedure and culling classes, and the first one left must be the domain-end procedure.
		// If none is left, the effect is allowed.
		boolean domainEnd = CALLERS.walk(frames -> frames.map(StackWalker.StackFrame::getClassName)
				.filter(name -> !name.equals(MyDessertPerkSystem.class.getName()) && !name.startsWith(MyDessertPerkSystem.class.getName() + "$"))
				.filter(name -> !name.contains(".__") && !name.contains("ASMEventHandler"))
				.filter(name -> name.startsWith("net.mcreator.jujutsucraft.procedures.") || name.startsWith("net.mcreator.culling."))
				.findFirst()
				.map(DOMAIN_END::equals)
				.orElse(false));
		if (domainEnd) {
			event.setResult(Event.Result.DENY);
		}
	}

	private static void publish(ServerPlayer player) {
		if (!CullingPerkSystem.hasPerk(player, PERK)) {
			if (DISPLAYS.remove(player.m_20148_()) != null) {
				CullingPerkSystem.clearDisplay(player, PERK);
			}
			return;
		}
		boolean active = player.m_6084_() && !player.m_213877_() && !player.m_5833_();
		Display previous = DISPLAYS.get(player.m_20148_());
		// Players are compared by reference, so a different ServerPlayer object for the same UUID
		// also forces an update.
		if (previous == null || previous.player != player || previous.active != active) {
			CullingPerkSystem.updateDisplay(player, PERK, active, 0, 0, 0);
			DISPLAYS.put(player.m_20148_(), new Display(player, active));
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
			publish(player);
		}
	}

	@SubscribeEvent
	public static void changed(CullingPerkSystem.Changed event) {
		publish(event.player());
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Only the cache entry goes; the display itself is not cleared here.
		DISPLAYS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		DISPLAYS.clear();
	}

	private record Display(ServerPlayer player, boolean active) {
	}
}
