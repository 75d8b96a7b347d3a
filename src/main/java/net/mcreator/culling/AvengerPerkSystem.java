/*
 * Runs the server side of the "avenger" perk. A player becomes active when they hold the perk, are
 * alive and in survival during an elimination round, are the only member of their team still in
 * it, and at least two players on other valid teams remain. The first activation in each perk roll
 * and round restores health, raises RCT output to at least 1, grants 1500 bonus cursed energy and
 * starts the client animation. While the perk is active, outgoing damage is scaled to add 0.2 to
 * the attacker's attack multiplier and incoming damage is scaled to add 0.1 to defense.
 * displayedAttack and displayedDefense show the same offsets. Per-player state is kept under
 * PlayerPersisted/CullingAvenger and is copied on clone.
 */
package net.mcreator.culling;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AvengerPerkSystem {
	private static final String PERK = "avenger";
	private static final String PERSISTED = "PlayerPersisted";
	private static final String ROOT = "CullingAvenger";
	/**
	 * Ids of attack-attribute modifiers. attackMultiplier reads one of them, chosen by the
	 * player's technique.
	 */
	private static final UUID JJRB_ATTACK = UUID.fromString("d6f83b05-7c40-5e3f-b8c2-4a9f0e3d2b16");

	private static final UUID GETO_ATTACK = UUID.fromString("b39a1de8-35e7-4097-ae02-3594fbdf302a");

	/**
	 * Keyed by player UUID. The entity object is stored too, so a new player entity with the same
	 * UUID forces the display to be sent again.
	 */
	private static final Map<UUID, Display> DISPLAYS = new HashMap<>();

	/**
	 * Limits the defense-lookup error to one log entry per server run; stopped() resets it.
	 */
	private static boolean warned;

	private AvengerPerkSystem() {
	}

	private static String roundTeam(ServerPlayer player) {
		// A missing team tag gives a value outside team1 to team4, so isActive rejects it.
		return player.getPersistentData().m_128469_(PERSISTED).m_128461_("CullingBo3Team");
	}

	// Active when the player is the last one left on their team and at least two enemies remain.
	public static boolean isActive(ServerPlayer player) {
		if (!player.m_6084_() || player.m_213877_() || player.m_5833_() || player.f_8941_.m_9290_() != GameType.SURVIVAL
				|| !CullingPerkSystem.hasPerk(player, PERK) || !BestOfThreeSystem.isEliminationRoundActive(player))
			return false;
		String team = roundTeam(player);
		if (!Set.of("team1", "team2", "team3", "team4").contains(team))
			return false;
		// The loop also counts the player, who passed the round check above, as an ally. So allies
		// == 1 means they are alone. Example: team1 = {A}, team2 = {B, C} gives allies 1 and
		// enemies 2, so A is active.
		int allies = 0, enemies = 0;
		for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
			// Players who are not in the elimination round count on neither side.
			if (!BestOfThreeSystem.isEliminationRoundActive(other))
				continue;
			String otherTeam = roundTeam(other);
			if (otherTeam.equals(team))
				++allies;
			else if (Set.of("team1", "team2", "team3", "team4").contains(otherTeam))
				++enemies;
		}
		return allies == 1 && enemies >= 2;
	}

	private static CompoundTag data(ServerPlayer player) {
		CompoundTag persistent = player.getPersistentData();
		// Tag type 10 is a compound and type 3 is an int; both compounds are created when missing.
		if (!persistent.m_128425_(PERSISTED, 10))
			persistent.m_128365_(PERSISTED, new CompoundTag());
		CompoundTag kept = persistent.m_128469_(PERSISTED);
		if (!kept.m_128425_(ROOT, 10))
			kept.m_128365_(ROOT, new CompoundTag());
		CompoundTag data = kept.m_128469_(ROOT);
		CullingPerkRules.State state = CullingPerkSystem.state(player);
		int round = BindingVowState.getRoundSerial(player.f_8924_);
		// Recovered is reset whenever the perk roll or the round serial changes, so the recovery
		// runs once per roll per round. If there is no perk state, the stored values stay as they
		// are.
		if (state != null && (!data.m_128403_("Roll") || !state.roll().equals(data.m_128342_("Roll"))
				|| !data.m_128425_("Round", 3) || round != data.m_128451_("Round"))) {
			data.m_128362_("Roll", state.roll());
			data.m_128405_("Round", round);
			data.m_128379_("Recovered", false);
		}
		return data;
	}

	public static double displayedAttack(ServerPlayer player, double multiplier) {
		// Non-finite multipliers are returned unchanged rather than offset.
		return isActive(player) && Double.isFinite(multiplier) ? multiplier + 0.2 : multiplier;
	}

	public static double displayedDefense(ServerPlayer player, double multiplier) {
		return isActive(player) && Double.isFinite(multiplier) ? multiplier + 0.1 : multiplier;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void tick(TickEvent.PlayerTickEvent event) {
		// Runs at HIGHEST priority in the START phase, and only for server-side players.
		if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player))
			return;
		boolean active = isActive(player);
		if (CullingPerkSystem.hasPerk(player, PERK)) {
			CompoundTag data = data(player);
			// The Recovered flag is set before the effects are applied, so the recovery can't
			// repeat on later ticks of the same roll and round.
			if (active && !data.m_128471_("Recovered")) {
				data.m_128379_("Recovered", true);
				player.m_21153_(player.m_21233_());
				// Raises RCT output to at least 1.0 and never lowers a higher value.
				RctOutputSystem.setOutput(player, Math.max(1.0, RctOutputSystem.getOutput(player)));
				BlackFlashZoneSystem.grantBonusCursedEnergy(player, 1500.0);
				AvengerPerkNetwork.activate(player);
			}
			Display old = DISPLAYS.get(player.m_20148_());
			// The display is sent only when there is no cached state, the player entity changed,
			// or the active flag flipped. This avoids resending it on every tick.
			if (old == null || old.player != player || old.active != active) {
				CullingPerkSystem.updateDisplay(player, PERK, active, 0, 0, 0);
				DISPLAYS.put(player.m_20148_(), new Display(player, active));
			}
		} else if (DISPLAYS.remove(player.m_20148_()) != null)
			CullingPerkSystem.clearDisplay(player, PERK);
	}

	private static double attackMultiplier(ServerPlayer player) {
		AttributeInstance attribute = player.m_21051_(Attributes.f_22281_);
		AttributeModifier modifier = attribute == null ? null
				: attribute.m_22111_(BindingVowContext.getTechnique(player) == 18 ? GETO_ATTACK : JJRB_ATTACK);
		// The multiplier is 1 plus the modifier amount, falling back to 1.0 when the attribute or
		// modifier is missing, or when the result isn't finite or is at or below 0.
		double value = modifier == null ? 1.0 : 1.0 + modifier.m_22218_();
		return Double.isFinite(value) && value > 0.0 ? value : 1.0;
	}

	private static final TagKey<EntityType<?>> PERK_AMMO = TagKey.m_203882_(Registries.f_256939_,
			new ResourceLocation("forge", "ranged_ammo"));
	private static final TagKey<EntityType<?>> PERK_STATIONARY = TagKey.m_203882_(Registries.f_256939_,
			new ResourceLocation("forge", "ranged_ammo_no_move"));

	private static ServerPlayer damageOwner(DamageSource source) {
		// Checks the entity that caused the damage first, then the direct entity.
		ServerPlayer owner = attackOwner(source.m_7639_());
		return owner != null ? owner : attackOwner(source.m_7640_());
	}

	// Follows projectile owners (or a stored OWNER_UUID) up to a few steps to find the player behind an attack.
	private static ServerPlayer attackOwner(Entity entity) {
		Set<UUID> visited = new HashSet<>();
		int depth = 0;
		// Stops after 8 steps or when an entity repeats, so ownership loops end. A removed entity,
		// or one that is neither a projectile nor tagged as ranged ammo, ends the search with
		// null.
		while (entity != null && depth < 8 && visited.add(entity.m_20148_())) {
			if (entity instanceof ServerPlayer player)
				return player;
			if (entity.m_213877_() || (!(entity instanceof Projectile)
					&& !entity.m_6095_().m_204039_(PERK_AMMO)
					&& !entity.m_6095_().m_204039_(PERK_STATIONARY)))
				return null;
			Entity parent = entity instanceof Projectile projectile ? projectile.m_19749_() : null;
			if (parent == null) {
				CompoundTag tag = entity.getPersistentData();
				UUID id;
				try {
					// The OWNER_UUID tag is read either as a stored UUID or as a UUID string. A
					// value that can't be parsed ends the search with null.
					id = tag.m_128403_("OWNER_UUID") ? tag.m_128342_("OWNER_UUID")
							: UUID.fromString(tag.m_128461_("OWNER_UUID"));
				} catch (IllegalArgumentException invalidOwner) {
					return null;
				}
				MinecraftServer server = entity.m_20194_();
				if (server == null)
					return null;
				// Looks for the owner among online players first, then among all entities in the
				// projectile's level.
				parent = server.m_6846_().m_11259_(id);
				if (parent == null && entity.m_9236_() instanceof ServerLevel level)
					parent = level.m_8791_(id);
			}
			entity = parent;
			depth++;
		}
		return null;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void damage(LivingHurtEvent event) {
		// Runs at LOWEST priority, so it scales the amount after other handlers. Canceled events,
		// non-finite or non-positive amounts, and sources in the checked damage-type tag are left
		// alone.
		if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F
				|| event.getSource().m_269533_(DamageTypeTags.f_268738_))
			return;
		double amount = event.getAmount();
		ServerPlayer attacker = damageOwner(event.getSource());
		// Self-damage, damage from another level and the excluded damage type are not boosted.
		if (attacker != null && event.getEntity() != attacker
				&& attacker.m_9236_() == event.getEntity().m_9236_()
				&& !event.getSource().m_276093_(DamageTypes.f_268440_)
				&& isActive(attacker)) {
			double base = attackMultiplier(attacker);
			// Turns an existing attack multiplier into base + 0.2. For example, with base 1.5 the
			// factor is 1.7 / 1.5 ≈ 1.133, so 10 damage becomes about 11.33.
			amount *= (base + 0.2) / base;
		}
		if (event.getEntity() instanceof ServerPlayer victim && isActive(victim))
			try {
				double base = Defense.read(victim);
				if (Double.isFinite(base)) {
					double existing = ToughestSkinPerkSystem.displayedDefense(victim, base);
					// Treats 0.1 as extra defense on top of the displayed value. With existing =
					// 1.0, 10 damage becomes 10 × 1 / 1.1 ≈ 9.09. A non-positive existing value
					// skips the reduction.
					if (existing > 0.0)
						amount *= existing / (existing + 0.1);
				}
			} catch (ReflectiveOperationException | LinkageError failure) {
				if (!warned) {
					warned = true;
					LogUtils.getLogger().error("[Culling] Avenger defense lookup failed.", failure);
				}
			}
		// Clamps the result to [0, Float.MAX_VALUE] before narrowing it to float.
		event.setAmount((float) Math.min(Float.MAX_VALUE, Math.max(0.0, amount)));
	}

	@SubscribeEvent
	public static void clonePlayer(PlayerEvent.Clone event) {
		// The CullingAvenger compound is copied into the new entity's PlayerPersisted tag, so
		// Recovered survives respawn. The cache entry is dropped so the display is sent again.
		CompoundTag original = event.getOriginal().getPersistentData().m_128469_(PERSISTED);
		if (original.m_128425_(ROOT, 10)) {
			CompoundTag replacement = event.getEntity().getPersistentData();
			if (!replacement.m_128425_(PERSISTED, 10))
				replacement.m_128365_(PERSISTED, new CompoundTag());
			replacement.m_128469_(PERSISTED).m_128365_(ROOT, original.m_128469_(ROOT).m_6426_());
		}
		DISPLAYS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		DISPLAYS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		DISPLAYS.clear();
		warned = false;
	}

	private record Display(ServerPlayer player, boolean active) {
	}

	/**
	 * Finds the defense methods of the jujutsurebalanced classes by reflection on first use.
	 * defense is assigned last and marks setup as done; if setup throws partway, it runs again on
	 * the next call.
	 */
	private static final class Defense {
		private static Method visible, alm, ct, enabled, rank, defense, levelingActive, levelingDefense, geto;

		private static void initialize() throws ReflectiveOperationException {
			if (defense != null)
				return;
			Class<?> resolver = Class.forName("com.jujutsurebalanced.data.CTResolver");
			Class<?> ctType = Class.forName("com.jujutsurebalanced.data.CTData");
			Class<?> rankType = Class.forName("com.jujutsurebalanced.data.SorcererRank");
			visible = Class.forName("com.jujutsurebalanced.util.ForeignSwapHelper").getMethod("getVisibleTechnique",
					Entity.class);
			alm = Class.forName("com.jujutsurebalanced.compat.JujutsuAlmCompat").getMethod("isAlmManagedTechnique",
					int.class);
			ct = resolver.getMethod("getCtForPlayer", Entity.class, int.class);
			enabled = ctType.getMethod("isEnabled");
			rank = Class.forName("com.jujutsurebalanced.PlayerStatsHandler").getMethod("getRankFromAdvancements",
					ServerPlayer.class);
			Class<?> leveling = Class.forName("com.jujutsurebalanced.util.LevelingStatResolver");
			levelingActive = leveling.getMethod("isActive");
			levelingDefense = leveling.getMethod("defense", UUID.class);
			defense = resolver.getMethod("resolveDefense", ctType, rankType);
		}

		static double read(ServerPlayer player) throws ReflectiveOperationException {
			initialize();
			int technique = BindingVowContext.getTechnique(player);
			// Technique 18 takes its multiplier from GetoCompatibilitySystem, reached through a
			// private method.
			if (technique == 18) {
				if (geto == null) {
					geto = GetoCompatibilitySystem.class.getDeclaredMethod("getDefenseMultiplier", ServerPlayer.class);
					geto.setAccessible(true);
				}
				return ((Number) geto.invoke(null, player)).doubleValue();
			}
			// While jjr_foreign_swap is set, a positive visible technique replaces the player's
			// own technique.
			if (player.getPersistentData().m_128471_("jjr_foreign_swap")) {
				Object value = visible.invoke(null, player);
				if (value instanceof Number number && number.intValue() > 0)
					technique = number.intValue();
			}
			// Returns the neutral 1.0 for technique 0 or 18, for techniques the compat check
			// claims, and for a missing or disabled technique entry.
			if (technique == 0 || technique == 18 || Boolean.TRUE.equals(alm.invoke(null, technique)))
				return 1.0;
			Object current = ct.invoke(null, player, technique);
			if (current == null || !Boolean.TRUE.equals(enabled.invoke(current)))
				return 1.0;
			// When the leveling resolver is active, it sets the defense by player UUID; otherwise
			// the value comes from the technique entry and the player's rank.
			Object value = Boolean.TRUE.equals(levelingActive.invoke(null))
					? levelingDefense.invoke(null, player.m_20148_())
					: defense.invoke(null, current, rank.invoke(null, player));
			return ((Number) value).doubleValue();
		}
	}
}
