/*
 * Enforces the rules for the Yuta technique (technique 5): Fully Manifest Rika is charged by
 * holding a skill, lasts a fixed time and then locks every Rika move for the rest of the round,
 * and copied techniques are gated behind that manifestation or Yuta's own domain. onPlayerTick is
 * the hub: each server tick it reads the manifestation expiry from the player's persisted tag,
 * keeps or replaces the owned Rika entity, toggles ability entries in an optional reflected
 * ability config, and then runs the charge and skill-cancel checks. Event handlers adjust Rika
 * beam and Pure Love cannon damage, block or destroy copied-technique items, and reset all state
 * when a round command is dispatched. All state lives in the player's and Rika's persistent NBT,
 * with the round lock kept through BindingVowState.
 */
package net.mcreator.culling;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YutaBindingVowSystem {
	/**
	 * Technique number compared against BindingVowContext.getTechnique; every handler returns
	 * early or strips effects for players whose technique differs.
	 */
	private static final int YUTA_TECHNIQUE = 5;
	private static final int NORMAL_RIKA_SKILL = 510;
	private static final int PURE_LOVE_SKILL = 515;
	private static final String RIKA_BEAM_PROJECTILE = "CullingRikaBeamProjectile";
	private static final int RETURN_RIKA_SKILL = 519;
	private static final int DOMAIN_SKILL = 520;
	private static final int LEGACY_HIDDEN_FULL_MANIFEST_SKILL = 521;
	private static final int FULL_MANIFEST_SKILL = 522;
	/**
	 * Number of consecutive holding ticks needed before activation; releasing the key for one tick
	 * restarts the count from zero.
	 */
	private static final int MANIFEST_HOLD_TICKS = 20;
	/**
	 * Length of a manifestation in game ticks, added to the level's game time to give the stored
	 * expiry.
	 */
	private static final int MANIFEST_DURATION_TICKS = 6000;
	private static final int HOLLOW_PURPLE_SKILL = 215;
	private static final int FURNACE_SKILL = 107;
	private static final int IDLE_TRANSFIGURATION_SKILL = 1505;
	private static final int MAXIMUM_METEOR_SKILL = 415;
	/**
	 * The player's Yuta state is kept in a compound at PlayerPersisted/CullingYutaBindingVow,
	 * created on demand by getYutaData.
	 */
	private static final String DATA_ROOT = "CullingYutaBindingVow";
	private static final String PLAYER_PERSISTED = "PlayerPersisted";
	private static final String MANIFEST_EXPIRES = "ManifestExpires";
	private static final String WAS_MANIFESTED = "WasManifested";
	/**
	 * Consecutive-tick counter for the Fully Manifest hold; cleared whenever holding stops or is
	 * rejected.
	 */
	private static final String CHARGE_TICKS = "ManifestChargeTicks";
	private static final String ROUND_LOCK = "YutaRikaRoundLock";
	private static final String INSTALLED_ABILITY = "InstalledManifestAbility";
	/**
	 * Flag written on the Rika entity to mark it as the manifested form; set by both
	 * activateManifestation and repairFullyManifestedRikaLink.
	 */
	private static final String FULL_RIKA_MARKER = "CullingFullyManifestedRika";
	/**
	 * Set on Rika while its skill value is 12 so recoverRikaAfterPureLove can clean its counters
	 * once it returns to 0.
	 */
	private static final String PURE_LOVE_RECOVERY_PENDING = "CullingYutaPureLoveRecoveryPending";
	private static final ResourceLocation COPIED_TECHNIQUE_ID = new ResourceLocation(
			("jujutsucraft"), ("copied_cursed_technique"));
	private static final ResourceLocation RIKA_ID = new ResourceLocation(
			("jujutsucraft"), ("rika"));
	private static final ResourceLocation RIKA_2_ID = new ResourceLocation(
			("jujutsucraft"), ("rika_2"));
	private static final ResourceLocation PURE_LOVE_CANNON_ID = new ResourceLocation(
			("jujutsucraft"), ("pure_love_cannon"));
	private static final ResourceLocation PURPLE_POWER_PARTICLE = new ResourceLocation(
			("jujutsucraft"), ("particle_curse_power_purple"));
	private static final ResourceLocation PURPLE_FLAME_PARTICLE = new ResourceLocation(
			("jujutsucraft"), ("particle_flame_purple"));
	private static final ResourceLocation RIKA_SUMMON_SOUND_ID = new ResourceLocation(
			("culling"), ("rika_summon"));
	/**
	 * Skills that may not serve as a domain's sure hit; removeBannedDomainSureHit matches them
	 * against the domain technique via integer division by 100.
	 */
	private static final Set<Integer> BANNED_DOMAIN_SURE_HITS = Set.of(HOLLOW_PURPLE_SKILL, FURNACE_SKILL,
			IDLE_TRANSFIGURATION_SKILL);
	/**
	 * Ensures a reflection failure other than a missing class is printed only once for the life of
	 * the loaded class.
	 */
	private static boolean jjrbWarningPrinted;

	private YutaBindingVowSystem() {
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Runs only in the START phase and only for server players, so state changes happen once
		// per tick and never on the client.
		if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) {
			return;
		}
		// A player who switches away from Yuta loses the manifest effect and any half-finished
		// charge on the next tick.
		if (BindingVowContext.getTechnique(player) != YUTA_TECHNIQUE) {
			removeManifestEffect(player);
			getYutaData(player).m_128473_(CHARGE_TICKS);
			return;
		}

		deleteMaximumMeteorCopies(player);
		CompoundTag yutaData = getYutaData(player);
		long gameTime = player.m_284548_().m_46467_();
		long expiresAt = yutaData.m_128454_(MANIFEST_EXPIRES);
		// Manifested while the stored expiry is still ahead of game time; a missing key reads as 0
		// and so counts as not manifested.
		boolean manifested = expiresAt > gameTime;
		boolean locked = BindingVowState.getRoundInt(player, ROUND_LOCK) > 0;

		if (manifested) {
			maintainManifestEffect(player, expiresAt - gameTime);
			yutaData.m_128379_(WAS_MANIFESTED, true);
		} else if (yutaData.m_128471_(WAS_MANIFESTED)) {
			finishManifestation(player);
			locked = true;
			manifested = false;
		} else {
			removeManifestEffect(player);
		}

		LivingEntity rika = findOwnedRika(player);
		// An ordinary Rika found during manifestation is discarded and replaced, so only the
		// rika_2 type serves as the manifested form.
		if (manifested && rika != null && !isFullyManifestedRikaEntity(rika)) {
			rika.m_146870_();
			player.getPersistentData().m_128473_("RIKA_UUID");
			rika = null;
		}
		if (manifested && rika == null) {
			rika = spawnFullyManifestedRika(player);
		}
		// The link is rewritten every manifested tick so the owner fields and despawn counters on
		// Rika cannot drift back.
		if (manifested && rika != null) {
			repairFullyManifestedRikaLink(player, rika);
			triggerPureLoveIfNeeded(player, rika);
			recoverRikaAfterPureLove(rika);
		}
		// Partial aura shows on an ordinary Rika every fourth tick before manifestation, never
		// while locked.
		if (!manifested && !locked && rika != null && player.f_19797_ % 4 == 0) {
			spawnPartialRikaAura(rika);
		}
		// While locked any Rika that reappears is dismissed each tick, and rika is nulled so the
		// charge step cannot activate on it.
		if (locked) {
			dismissOwnedRika(player);
			rika = null;
		}

		// Read after maintainManifestEffect so the ability toggles and skill checks see this
		// tick's effect.
		boolean manifestEffectActive = hasManifestEffect(player);
		// Ability sync is throttled to every fifth tick, except that it retries every tick until
		// an install has succeeded.
		if (player.f_19797_ % 5 == 0 || !yutaData.m_128471_(INSTALLED_ABILITY)) {
			synchronizeJjrbAbilities(player, manifested, manifestEffectActive, locked);
		}
		handleManifestCharge(player, rika, manifested, locked);
		enforceRikaSkills(player, manifestEffectActive, locked);
		enforceCopiedTechniqueGate(player, manifested);
		removeBannedDomainSureHit(player);
	}

	/**
	 * Counts a hold of the Fully Manifest skill and activates on the 20th consecutive tick.
	 * Holding means PRESS_Z is set and skill 522 is either active or selected; every refusal
	 * (locked, already manifested, BindingVowContext reports no combat) cancels the skill and
	 * clears the counter.
	 */
	private static void handleManifestCharge(ServerPlayer player, LivingEntity rika,
			boolean manifested, boolean locked) {
		CompoundTag persistent = player.getPersistentData();
		CompoundTag yutaData = getYutaData(player);
		int activeSkill = BindingVowContext.getActiveSkillId(player);
		int selectedSkill = BindingVowContext.getSelectedSkill(player);
		boolean holding = persistent.m_128471_("PRESS_Z")
				&& (activeSkill == FULL_MANIFEST_SKILL || selectedSkill == FULL_MANIFEST_SKILL);
		if (!holding) {
			yutaData.m_128473_(CHARGE_TICKS);
			return;
		}
		if (locked) {
			cancelCurrentSkill(player, "Rika is locked for the rest of this round.");
			yutaData.m_128473_(CHARGE_TICKS);
			return;
		}
		if (manifested) {
			cancelCurrentSkill(player, "Rika is already fully manifested.");
			yutaData.m_128473_(CHARGE_TICKS);
			return;
		}
		if (!BindingVowContext.isActive(player)) {
			cancelCurrentSkill(player, "Fully Manifest Rika requires combat or danger.");
			yutaData.m_128473_(CHARGE_TICKS);
			return;
		}

		// A missing counter reads 0, so the first holding tick yields 1; the action bar then shows
		// 19, and at charge 20 it shows the final text and activates.
		int charge = yutaData.m_128451_(CHARGE_TICKS) + 1;
		yutaData.m_128405_(CHARGE_TICKS, charge);
		spawnManifestChargeParticles(player);
		int remaining = Math.max(0, MANIFEST_HOLD_TICKS - charge);
		player.m_5661_(
				Component.m_237113_(remaining > 0 ? "Fully Manifest Rika: " + remaining : "Fully Manifest Rika!")
						.m_130940_(ChatFormatting.LIGHT_PURPLE),
				true);
		if (charge >= MANIFEST_HOLD_TICKS) {
			activateManifestation(player, rika);
		}
	}

	/**
	 * Sets expiry to now plus 6000 ticks (game time 1000 gives 7000) and makes sure a rika_2
	 * entity exists. If spawning fails, both expiry and the manifested flag are removed so the
	 * next tick does not treat it as an ended manifestation and lock the round.
	 */
	private static void activateManifestation(ServerPlayer player, LivingEntity rika) {
		CompoundTag yutaData = getYutaData(player);
		long expiresAt = player.m_284548_().m_46467_() + MANIFEST_DURATION_TICKS;
		yutaData.m_128356_(MANIFEST_EXPIRES, expiresAt);
		yutaData.m_128379_(WAS_MANIFESTED, true);
		yutaData.m_128473_(CHARGE_TICKS);
		// A living ordinary Rika is discarded first so that spawnFullyManifestedRika can take over
		// the RIKA_UUID link.
		if (rika != null && rika.m_6084_() && !isFullyManifestedRikaEntity(rika)) {
			rika.m_146870_();
			player.getPersistentData().m_128473_("RIKA_UUID");
			rika = null;
		}
		if (rika == null || !rika.m_6084_()) {
			rika = spawnFullyManifestedRika(player);
		}
		if (rika == null) {
			yutaData.m_128473_(MANIFEST_EXPIRES);
			yutaData.m_128473_(WAS_MANIFESTED);
			return;
		}
		rika.m_21153_(rika.m_21233_());
		rika.getPersistentData().m_128379_(FULL_RIKA_MARKER, true);
		// RctOutputSystem.addOutput is called with 0.5 on each successful activation.
		RctOutputSystem.addOutput(player, 0.5D);
		maintainManifestEffect(player, MANIFEST_DURATION_TICKS);
		// Syncs immediately with manifested and effect both true, so Pure Love is enabled at once
		// instead of waiting for the five-tick throttle.
		synchronizeJjrbAbilities(player, true, true, false);
		spawnManifestBurst(player, rika);
		playRikaSummonSound(player);

		// Clears the player's own skill state with the same values cancelCurrentSkill writes, so
		// the held Fully Manifest skill does not keep running after activation.
		CompoundTag persistent = player.getPersistentData();
		persistent.m_128347_("skill", -49.0D);
		persistent.m_128347_("cnt1", 0.0D);
		persistent.m_128347_("cnt2", 0.0D);
		persistent.m_128347_("cnt6", 0.0D);
		persistent.m_128379_("PRESS_Z", false);
		persistent.m_128379_("attack", false);
		player.m_5661_(Component.m_237113_("Rika is fully manifested.")
				.m_130940_(ChatFormatting.LIGHT_PURPLE), true);
	}

	/**
	 * Ends a manifestation: clears all three manifest keys, removes the effect, dismisses Rika and
	 * sets the round lock to 1, which onPlayerTick reads as locked until resetForNewRound sets it
	 * back to 0.
	 */
	private static void finishManifestation(ServerPlayer player) {
		CompoundTag yutaData = getYutaData(player);
		yutaData.m_128473_(MANIFEST_EXPIRES);
		yutaData.m_128473_(WAS_MANIFESTED);
		yutaData.m_128473_(CHARGE_TICKS);
		removeManifestEffect(player);
		dismissOwnedRika(player);
		BindingVowState.setRoundInt(player, ROUND_LOCK, 1);
		player.m_5661_(Component.m_237113_("All Rika moves are locked until the next round.")
				.m_130940_(ChatFormatting.DARK_PURPLE), true);
	}

	/**
	 * The second parameter receives the manifest effect state from onPlayerTick, so Pure Love is
	 * cancelled whenever the effect is absent, even if the expiry is still ahead.
	 */
	private static void enforceRikaSkills(ServerPlayer player, boolean manifested, boolean locked) {
		int activeSkill = BindingVowContext.getActiveSkillId(player);
		// While locked, any of the four Rika skills is cancelled and Rika is dismissed in the same
		// tick.
		if (locked && (activeSkill == NORMAL_RIKA_SKILL || activeSkill == FULL_MANIFEST_SKILL
				|| activeSkill == PURE_LOVE_SKILL || activeSkill == RETURN_RIKA_SKILL)) {
			cancelCurrentSkill(player, "Rika is locked for the rest of this round.");
			dismissOwnedRika(player);
			return;
		}
		if (activeSkill == PURE_LOVE_SKILL && !manifested) {
			cancelCurrentSkill(player, "Pure Love requires Fully Manifest Rika.");
		}
	}

	/**
	 * Gates only skills backed by a copied-technique item in the inventory; native Yuta skills and
	 * skills with no such item pass untouched.
	 */
	private static void enforceCopiedTechniqueGate(ServerPlayer player, boolean manifested) {
		int activeSkill = BindingVowContext.getActiveSkillId(player);
		if (!isStoredCopiedSkill(player, activeSkill)) {
			return;
		}
		if (!mayUseCopiedTechniques(player, manifested)) {
			cancelCurrentSkill(player,
					"Copied techniques require Fully Manifest Rika or Yuta's active domain.");
		}
	}

	/**
	 * Public form that derives the manifested state from the stored expiry rather than from the
	 * tick's cached value.
	 */
	public static boolean mayUseCopiedTechniques(ServerPlayer player) {
		return mayUseCopiedTechniques(player, isFullyManifested(player));
	}

	private static boolean mayUseCopiedTechniques(ServerPlayer player, boolean manifested) {
		if (manifested) {
			return true;
		}
		// Without manifestation, copied techniques are allowed only while the player is inside
		// their own Yuta domain as reported by BindingVowDomainTracker.
		return BindingVowDomainTracker.isInsideOwnDomainForTechnique(player, YUTA_TECHNIQUE);
	}

	public static boolean isFullyManifested(ServerPlayer player) {
		return getYutaData(player).m_128454_(MANIFEST_EXPIRES) > player.m_284548_().m_46467_();
	}

	/**
	 * Lowest priority so it runs after other listeners have handled the spawn; on the server it
	 * tags bullet_cannon_projectile entities fired by a Rika whose skill rounds to 13.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void markRikaBeamProjectile(EntityJoinLevelEvent event) {
		if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Projectile projectile)) {
			return;
		}
		Entity owner = projectile.m_19749_();
		if (!isActiveRikaBeam(owner)) {
			return;
		}
		ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(projectile.m_6095_());
		if (new ResourceLocation(("jujutsucraft"), ("bullet_cannon_projectile")).equals(id)) {
			projectile.getPersistentData().m_128379_(RIKA_BEAM_PROJECTILE, true);
		}
	}

	private static boolean isActiveRikaBeam(Entity entity) {
		return entity != null && isRika(entity)
				&& Math.round(entity.getPersistentData().m_128459_("skill")) == 13L;
	}

	/**
	 * Cannon hits are excluded first so Pure Love damage is never reduced. A tagged projectile
	 * counts as beam damage; an untagged projectile never does, and otherwise a Rika with skill 13
	 * as direct or causing entity counts.
	 */
	private static boolean isRikaBeamDamage(DamageSource damage) {
		Entity direct = damage.m_7640_();
		Entity causing = damage.m_7639_();
		if (isPureLoveCannon(direct) || isPureLoveCannon(causing)) {
			return false;
		}
		if (direct != null && direct.getPersistentData().m_128471_(RIKA_BEAM_PROJECTILE)
				|| causing != null && causing.getPersistentData().m_128471_(RIKA_BEAM_PROJECTILE)) {
			return true;
		}
		return direct instanceof Projectile ? false : isActiveRikaBeam(direct) || isActiveRikaBeam(causing);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void amplifyPureLoveDamage(LivingHurtEvent event) {
		if (isRikaBeamDamage(event.getSource())) {
			// Beam damage is scaled to 60 percent, so a 10-point hit becomes 6 and skips the Pure
			// Love check.
			event.setAmount(event.getAmount() * 0.6F);
			return;
		}

		Entity source = event.getSource().m_7640_();
		if (!isPureLoveCannon(source)) {
			source = event.getSource().m_7639_();
		}
		if (!isPureLoveCannon(source)) {
			return;
		}

		// Pure Love cannon damage is doubled only when the resolved owner is a Yuta player still
		// inside the manifestation window.
		ServerPlayer owner = findPureLoveOwner(source);
		if (owner != null && BindingVowContext.getTechnique(owner) == YUTA_TECHNIQUE
				&& isFullyManifested(owner)) {
			event.setAmount(event.getAmount() * 2.0F);
		}
	}

	private static boolean isPureLoveCannon(Entity entity) {
		return entity != null && PURE_LOVE_CANNON_ID.equals(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()));
	}

	/**
	 * Resolves the player behind a cannon in up to two hops: the cannon's OWNER_UUID may name the
	 * player directly, or name Rika, whose own OWNER_UUID then names the player. Any other result
	 * gives null.
	 */
	private static ServerPlayer findPureLoveOwner(Entity cannon) {
		if (!(cannon.m_9236_() instanceof ServerLevel level)) {
			return null;
		}
		UUID ownerId = readOwnerUuid(cannon);
		if (ownerId == null) {
			return null;
		}
		Entity owner = level.m_8791_(ownerId);
		if (owner instanceof ServerPlayer player) {
			return player;
		}
		UUID playerId = readOwnerUuid(owner);
		if (playerId == null) {
			return null;
		}
		Entity player = level.m_8791_(playerId);
		return player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onCopiedTechniqueUsed(PlayerInteractEvent.RightClickItem event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| BindingVowContext.getTechnique(player) != YUTA_TECHNIQUE
				|| !isCopiedTechnique(event.getItemStack())) {
			return;
		}
		int copiedSkill = getCopiedSkill(event.getItemStack());
		// A copied Maximum: Meteor is destroyed by shrinking the stack by its own count, and the
		// use is refused whether or not copied techniques are currently allowed.
		if (copiedSkill == MAXIMUM_METEOR_SKILL) {
			event.getItemStack().m_41774_(event.getItemStack().m_41613_());
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.FAIL);
			player.m_5661_(Component.m_237113_("Yuta cannot copy Maximum: Meteor.")
					.m_130940_(ChatFormatting.RED), true);
			return;
		}
		if (mayUseCopiedTechniques(player)) {
			return;
		}
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.FAIL);
		player.m_5661_(Component.m_237113_(
				"Copied techniques require Fully Manifest Rika or Yuta's active domain.")
				.m_130940_(ChatFormatting.RED), true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void deleteDroppedCopiedTechnique(ItemTossEvent event) {
		Player player = event.getPlayer();
		if (BindingVowContext.getTechnique(player) != YUTA_TECHNIQUE) {
			return;
		}
		if (isCopiedTechnique(event.getEntity().m_32055_())) {
			event.getEntity().m_146870_();
		}
	}

	/**
	 * Runs every Yuta tick and empties each copied Meteor stack in the inventory, sending the
	 * message once per stack found.
	 */
	private static void deleteMaximumMeteorCopies(ServerPlayer player) {
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			ItemStack stack = player.m_150109_().m_8020_(slot);
			if (!isCopiedTechnique(stack) || getCopiedSkill(stack) != MAXIMUM_METEOR_SKILL) {
				continue;
			}
			stack.m_41774_(stack.m_41613_());
			player.m_5661_(Component.m_237113_("Yuta cannot copy Maximum: Meteor.")
					.m_130940_(ChatFormatting.RED), true);
		}
	}

	/**
	 * Inside Yuta's own domain, a banned copied skill whose hundreds part equals the domain
	 * technique (skill 215 gives 2, 1505 gives 15) has its sure hit cleared by setting
	 * skill_domain to -1 and both attack flags to false.
	 */
	private static void removeBannedDomainSureHit(ServerPlayer player) {
		if (!BindingVowDomainTracker.isInsideOwnDomainForTechnique(player, YUTA_TECHNIQUE)) {
			return;
		}
		CompoundTag data = player.getPersistentData();
		int activeSkill = BindingVowContext.getActiveSkillId(player);
		int domainTechnique = (int) Math.round(data.m_128459_("skill_domain"));
		if (!BANNED_DOMAIN_SURE_HITS.contains(activeSkill)) {
			return;
		}
		int copiedTechnique = Math.floorDiv(activeSkill, 100);
		if (domainTechnique != copiedTechnique) {
			return;
		}
		data.m_128347_("skill_domain", -1.0D);
		data.m_128379_("domain_attack", false);
		data.m_128379_("DomainAttack", false);
		player.m_5661_(Component.m_237113_("That copied move cannot be used as a sure hit.")
				.m_130940_(ChatFormatting.RED), true);
	}

	/**
	 * True only for a positive, non-native skill id that matches the skill stored on some
	 * copied-technique item in the inventory.
	 */
	private static boolean isStoredCopiedSkill(ServerPlayer player, int skill) {
		if (skill <= 0 || isNativeYutaSkill(skill)) {
			return false;
		}
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			ItemStack stack = player.m_150109_().m_8020_(slot);
			if (isCopiedTechnique(stack) && getCopiedSkill(stack) == skill) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Yuta's own skill ids, which are never treated as copied: 503 to 507 plus the Rika, Pure
	 * Love, return, domain and Fully Manifest skills.
	 */
	private static boolean isNativeYutaSkill(int skill) {
		return skill == 503 || skill == 504 || skill == 505 || skill == 506 || skill == 507
				|| skill == NORMAL_RIKA_SKILL || skill == PURE_LOVE_SKILL
				|| skill == RETURN_RIKA_SKILL || skill == DOMAIN_SKILL
				|| skill == FULL_MANIFEST_SKILL;
	}

	private static boolean isCopiedTechnique(ItemStack stack) {
		if (stack == null || stack.m_41619_()) {
			return false;
		}
		return COPIED_TECHNIQUE_ID.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
	}

	/**
	 * Reads the skill stored on a copied item, rounding the stored double, so 215.0 gives 215; a
	 * stack with no tag gives 0, which matches no skill.
	 */
	private static int getCopiedSkill(ItemStack stack) {
		if (!stack.m_41782_()) {
			return 0;
		}
		return (int) Math.round(stack.m_41783_().m_128459_("skill"));
	}

	/**
	 * Looks up the entity named by the player's RIKA_UUID string in every server level; an empty
	 * or malformed string, or an entity that is not rika or rika_2 or not owned by this player,
	 * gives null.
	 */
	private static LivingEntity findOwnedRika(ServerPlayer player) {
		String rikaUuid = player.getPersistentData().m_128461_("RIKA_UUID");
		if (rikaUuid.isEmpty()) {
			return null;
		}
		UUID uuid;
		try {
			uuid = UUID.fromString(rikaUuid);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
		MinecraftServer server = player.m_20194_();
		if (server == null) {
			return null;
		}
		for (ServerLevel level : server.m_129785_()) {
			Entity entity = level.m_8791_(uuid);
			if (entity instanceof LivingEntity living && isRika(entity) && isOwnedBy(player, entity)) {
				return living;
			}
		}
		return null;
	}

	/**
	 * Spawns rika_2 two blocks behind the player along the horizontal part of the look vector at
	 * the player's own height: standing at (0, 64, 0) facing +Z gives (0, 64, -2). Returns null if
	 * the type is not registered or the created entity is not living.
	 */
	private static LivingEntity spawnFullyManifestedRika(ServerPlayer player) {
		EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(RIKA_2_ID);
		if (type == null) {
			return null;
		}
		Vec3 behind = player.m_20182_().m_82546_(player.m_20154_().m_82490_(2.0D));
		Entity created = type.m_262455_(player.m_284548_(), (CompoundTag) null, null,
				BlockPos.m_274561_(behind.f_82479_, player.m_20186_(), behind.f_82481_),
				MobSpawnType.MOB_SUMMONED, false, false);
		if (!(created instanceof LivingEntity rika)) {
			return null;
		}
		rika.m_7678_(behind.f_82479_, player.m_20186_(), behind.f_82481_, player.m_146908_(), 0.0F);
		// A friend_num of 0 is treated as unset and replaced with a random value before linking.
		double friendNumber = player.getPersistentData().m_128459_("friend_num");
		if (friendNumber == 0.0D) {
			friendNumber = Math.random();
			player.getPersistentData().m_128347_("friend_num", friendNumber);
		}
		repairFullyManifestedRikaLink(player, rika);
		rika.m_21153_(rika.m_21233_());
		return rika;
	}

	/**
	 * Writes the link both ways: the player's RIKA_UUID names Rika, Rika's OWNER_UUID names the
	 * player, and both share one friend_num. Rika also copies the player's JujutsuSorcerer and
	 * CurseUser flags and has its cnt_connect, despawn_flag and cnt_die counters zeroed.
	 */
	private static void repairFullyManifestedRikaLink(ServerPlayer player, LivingEntity rika) {
		double friendNumber = player.getPersistentData().m_128459_("friend_num");
		if (friendNumber == 0.0D) {
			friendNumber = Math.random();
			// Math.random can return exactly 0, which would read as unset, so the smallest
			// positive double is used instead.
			if (friendNumber == 0.0D) {
				friendNumber = Double.MIN_VALUE;
			}
			player.getPersistentData().m_128347_("friend_num", friendNumber);
		}
		player.getPersistentData().m_128359_("RIKA_UUID", rika.m_20149_());
		CompoundTag data = rika.getPersistentData();
		data.m_128359_("OWNER_UUID", player.m_20149_());
		data.m_128347_("friend_num", friendNumber);
		data.m_128347_("friend_num_worker", friendNumber);
		data.m_128379_("Player", true);
		data.m_128379_("JujutsuSorcerer", player.getPersistentData().m_128471_("JujutsuSorcerer"));
		data.m_128379_("CurseUser", player.getPersistentData().m_128471_("CurseUser"));
		data.m_128379_(FULL_RIKA_MARKER, true);
		data.m_128347_("cnt_connect", 0.0D);
		data.m_128347_("despawn_flag", 0.0D);
		data.m_128347_("cnt_die", 0.0D);
	}

	/**
	 * Starts Pure Love on Rika only while the player's Pure Love skill is active with cnt1 at most
	 * 2 and Rika's skill is 0. It sets Rika's skill to 12 and zeroes its counters and attack flag,
	 * so a busy Rika is never interrupted.
	 */
	private static void triggerPureLoveIfNeeded(ServerPlayer player, LivingEntity rika) {
		if (BindingVowContext.getActiveSkillId(player) != PURE_LOVE_SKILL
				|| player.getPersistentData().m_128459_("cnt1") > 2.0D) {
			return;
		}
		CompoundTag rikaData = rika.getPersistentData();
		if (rikaData.m_128459_("skill") != 0.0D) {
			return;
		}
		rikaData.m_128347_("skill", 12.0D);
		rikaData.m_128347_("skill_num", 0.0D);
		rikaData.m_128347_("cnt1", 0.0D);
		rikaData.m_128347_("cnt2", 0.0D);
		rikaData.m_128347_("cnt3", 0.0D);
		rikaData.m_128347_("cnt6", 0.0D);
		rikaData.m_128379_("flag_attack", false);
	}

	/**
	 * Two-step cleanup: any tick that sees skill 12 marks recovery pending, and the first later
	 * tick that sees skill 0 with the mark set clears the mark, Damage, skill_num, cnt1 to cnt10
	 * and the control flags. Other skill values leave the mark waiting.
	 */
	private static void recoverRikaAfterPureLove(LivingEntity rika) {
		CompoundTag data = rika.getPersistentData();
		int skill = (int) Math.round(data.m_128459_("skill"));
		if (skill == 12) {
			data.m_128379_(PURE_LOVE_RECOVERY_PENDING, true);
			return;
		}
		if (!data.m_128471_(PURE_LOVE_RECOVERY_PENDING) || skill != 0) {
			return;
		}
		data.m_128473_(PURE_LOVE_RECOVERY_PENDING);
		data.m_128347_("Damage", 0.0D);
		data.m_128347_("skill_num", 0.0D);
		for (int counter = 1; counter <= 10; counter++) {
			data.m_128347_("cnt" + counter, 0.0D);
		}
		data.m_128379_("attack", false);
		data.m_128379_("flag_attack", false);
		data.m_128379_("PRESS_Z", false);
		data.m_128379_("Stop", false);
		data.m_128347_("despawn_flag", 0.0D);
		data.m_128347_("cnt_die", 0.0D);
	}

	private static boolean isRika(Entity entity) {
		ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		return RIKA_ID.equals(id) || RIKA_2_ID.equals(id);
	}

	/**
	 * Only the rika_2 type counts as manifested; the ordinary rika type and null both give false.
	 */
	private static boolean isFullyManifestedRikaEntity(Entity entity) {
		if (entity == null) {
			return false;
		}
		return RIKA_2_ID.equals(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()));
	}

	/**
	 * Compares the string OWNER_UUID first; only when that is empty does it fall back to a
	 * UUID-typed entry under the same key. Neither present means not owned.
	 */
	private static boolean isOwnedBy(ServerPlayer player, Entity entity) {
		CompoundTag data = entity.getPersistentData();
		String owner = data.m_128461_("OWNER_UUID");
		if (!owner.isEmpty()) {
			return player.m_20149_().equals(owner);
		}
		if (data.m_128403_("OWNER_UUID")) {
			return player.m_20148_().equals(data.m_128342_("OWNER_UUID"));
		}
		return false;
	}

	/**
	 * Checks the UUID-typed entry first and falls back to the string form, the reverse of
	 * isOwnedBy; an empty or unparsable string gives null.
	 */
	private static UUID readOwnerUuid(Entity entity) {
		if (entity == null) {
			return null;
		}
		CompoundTag data = entity.getPersistentData();
		try {
			if (data.m_128403_("OWNER_UUID")) {
				return data.m_128342_("OWNER_UUID");
			}
		} catch (Throwable ignored) {
			// Fall back to the string form below.
		}
		String owner = data.m_128461_("OWNER_UUID");
		if (owner.isEmpty()) {
			return null;
		}
		try {
			return UUID.fromString(owner);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * RIKA_UUID is removed even when no Rika was found, so a stale link cannot match a later
	 * entity.
	 */
	private static void dismissOwnedRika(ServerPlayer player) {
		LivingEntity rika = findOwnedRika(player);
		if (rika != null) {
			rika.m_146870_();
		}
		player.getPersistentData().m_128473_("RIKA_UUID");
	}

	/**
	 * Reapplies the effect only when it is missing or has fewer than 10 ticks left, with duration
	 * set to the remaining manifestation time capped at Integer.MAX_VALUE. It has amplifier 0, is
	 * not ambient, shows no particles and shows its icon.
	 */
	private static void maintainManifestEffect(ServerPlayer player, long remaining) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(YutaBindingVowEffect.EFFECT_ID);
		if (effect == null) {
			return;
		}
		MobEffectInstance current = player.m_21124_(effect);
		// Refreshing near expiry instead of every tick avoids resending the effect each tick while
		// keeping it present for the whole window.
		if (current == null || current.m_19557_() < 10) {
			player.m_7292_(new MobEffectInstance(effect, (int) Math.min(Integer.MAX_VALUE, remaining),
					0, false, false, true));
		}
	}

	private static boolean hasManifestEffect(ServerPlayer player) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(YutaBindingVowEffect.EFFECT_ID);
		return effect != null && player.m_21023_(effect);
	}

	private static void removeManifestEffect(ServerPlayer player) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(YutaBindingVowEffect.EFFECT_ID);
		if (effect != null && player.m_21023_(effect)) {
			player.m_21195_(effect);
		}
	}

	/**
	 * Emits 60 particles at Rika's mid-height, spread by 20 percent of its size with floors of
	 * 0.15 and 0.2: a 0.6-wide entity gives 0.12, so 0.15 is used.
	 */
	private static void spawnPartialRikaAura(LivingEntity rika) {
		if (!(rika.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		double tightSpreadXZ = Math.max(0.15D, rika.m_20205_() * 0.2D);
		double tightSpreadY = Math.max(0.2D, rika.m_20206_() * 0.2D);
		level.m_8767_(ParticleTypes.f_123765_, rika.m_20185_(), rika.m_20186_() + (rika.m_20206_() * 0.5D),
				rika.m_20189_(), 60, tightSpreadXZ, tightSpreadY, tightSpreadXZ, 0.002D);
	}

	private static void spawnManifestChargeParticles(ServerPlayer player) {
		// Emits on even player ticks only, halving the particle traffic during the 20-tick hold.
		if (player.f_19797_ % 2 != 0) {
			return;
		}
		sendParticle(player.m_284548_(), player, PURPLE_POWER_PARTICLE, 7);
		sendParticle(player.m_284548_(), player, PURPLE_FLAME_PARTICLE, 5);
	}

	private static void spawnManifestBurst(ServerPlayer player, LivingEntity rika) {
		sendParticle(player.m_284548_(), player, PURPLE_POWER_PARTICLE, 70);
		sendParticle(player.m_284548_(), player, PURPLE_FLAME_PARTICLE, 50);
		if (rika.m_9236_() instanceof ServerLevel level) {
			sendParticle(level, rika, PURPLE_POWER_PARTICLE, 70);
			sendParticle(level, rika, PURPLE_FLAME_PARTICLE, 45);
		}
	}

	private static void playRikaSummonSound(ServerPlayer player) {
		SoundEvent rikaSummonSound = ForgeRegistries.SOUND_EVENTS.getValue(RIKA_SUMMON_SOUND_ID);
		if (rikaSummonSound == null) {
			return;
		}
		player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
				rikaSummonSound, SoundSource.PLAYERS, 1.0F, 1.0F);
	}

	/**
	 * Sends particles only when the registered type is itself usable as ParticleOptions; an
	 * unregistered id or a type that needs extra parameters is skipped.
	 */
	private static void sendParticle(ServerLevel level, Entity entity, ResourceLocation particleId, int count) {
		ParticleType<?> particleType = ForgeRegistries.PARTICLE_TYPES.getValue(particleId);
		if ((Object) particleType instanceof ParticleOptions options) {
			level.m_8767_(options, entity.m_20185_(), entity.m_20186_() + (entity.m_20206_() * 0.55D),
					entity.m_20189_(), count, 0.8D, 1.1D, 0.8D, 0.08D);
		}
	}

	/**
	 * Stops the player's current skill by writing skill -49, zeroing cnt1, cnt2 and cnt6 and
	 * clearing the press and attack flags, then shows the reason in red on the action bar.
	 */
	private static void cancelCurrentSkill(ServerPlayer player, String message) {
		CompoundTag data = player.getPersistentData();
		data.m_128347_("skill", -49.0D);
		data.m_128347_("cnt1", 0.0D);
		data.m_128347_("cnt2", 0.0D);
		data.m_128347_("cnt6", 0.0D);
		data.m_128379_("PRESS_Z", false);
		data.m_128379_("attack", false);
		data.m_128379_("flag_attack", false);
		player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.RED), true);
	}

	/**
	 * Edits the player's ability override through reflection. It starts from the player's override
	 * or the default technique config, deep-copies it as JSON, cleans duplicate entries, adds a
	 * Fully Manifest entry if needed and sets each Rika move's enabled flag for the current state.
	 * It writes back, saves and pushes a sync packet only if something changed or no install has
	 * succeeded yet.
	 */
	private static void synchronizeJjrbAbilities(ServerPlayer player, boolean manifested,
			boolean manifestEffectActive, boolean locked) {
		try {
			Class<?> managerClass = Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager");
			Class<?> configClass = Class.forName("com.jujutsurebalanced.data.CTConfigManager");
			Class<?> ctDataClass = Class.forName("com.jujutsurebalanced.data.CTData");
			UUID playerId = player.m_20148_();
			Object current = managerClass.getMethod("getOverrideForTechnique", UUID.class, int.class)
					.invoke(null, playerId, YUTA_TECHNIQUE);
			if (current == null) {
				current = configClass.getMethod("getCtByTechniqueNumber", int.class).invoke(null, YUTA_TECHNIQUE);
			}
			if (current == null) {
				return;
			}

			JsonObject json = ((JsonObject) ctDataClass.getMethod("toJson").invoke(current)).deepCopy();
			if (!json.has("abilities") || !json.get("abilities").isJsonArray()) {
				return;
			}
			JsonArray abilities = json.getAsJsonArray("abilities");
			boolean changed = false;
			boolean keptFullManifest = false;
			// Walks backwards so removals do not shift entries still to be visited; the legacy 521
			// entry is always removed and, of several 522 entries, only the one with the highest
			// index is kept.
			for (int index = abilities.size() - 1; index >= 0; index--) {
				JsonElement element = abilities.get(index);
				if (!element.isJsonObject()) {
					continue;
				}
				int abilityId = getSkillId(element.getAsJsonObject());
				if (abilityId == LEGACY_HIDDEN_FULL_MANIFEST_SKILL) {
					abilities.remove(index);
					changed = true;
				} else if (abilityId == FULL_MANIFEST_SKILL) {
					if (keptFullManifest) {
						abilities.remove(index);
						changed = true;
					} else {
						keptFullManifest = true;
					}
				}
			}

			JsonObject normalRika = null;
			JsonObject pureLove = null;
			JsonObject returnRika = null;
			JsonObject fullManifest = null;
			for (JsonElement element : abilities) {
				if (!element.isJsonObject()) {
					continue;
				}
				JsonObject ability = element.getAsJsonObject();
				int abilityId = getSkillId(ability);
				if (abilityId == NORMAL_RIKA_SKILL) {
					normalRika = ability;
				} else if (abilityId == PURE_LOVE_SKILL) {
					pureLove = ability;
				} else if (abilityId == RETURN_RIKA_SKILL) {
					returnRika = ability;
				} else if (abilityId == FULL_MANIFEST_SKILL) {
					fullManifest = ability;
				}
			}

			// Without the normal Rika, Pure Love and return entries nothing is installed and the
			// installed flag stays false, so onPlayerTick retries every tick.
			if (normalRika == null || pureLove == null || returnRika == null) {
				getYutaData(player).m_128379_(INSTALLED_ABILITY, false);
				return;
			}
			// The new Fully Manifest entry is a deep copy of the normal Rika entry with its id set
			// to 522 and its names rewritten.
			if (fullManifest == null) {
				fullManifest = normalRika.deepCopy();
				setAbilityId(fullManifest, FULL_MANIFEST_SKILL);
				setAbilityName(fullManifest);
				abilities.add(fullManifest);
				changed = true;
			}

			// Enable rules: before manifestation all moves except Pure Love are on; while
			// manifested only normal Rika and, with the effect active, Pure Love are on; while
			// locked all four are off.
			boolean preManifest = !manifested && !locked;
			changed |= setEnabled(normalRika, !locked);
			changed |= setEnabled(fullManifest, preManifest);
			changed |= setEnabled(returnRika, preManifest);
			changed |= setEnabled(pureLove, manifestEffectActive && manifested && !locked);

			boolean requiresInitialSave = !getYutaData(player).m_128471_(INSTALLED_ABILITY);
			// With no change and an earlier successful install, nothing is written, so the
			// five-tick sync normally costs only the reads.
			if (!changed && !requiresInitialSave) {
				return;
			}

			Object changedData = ctDataClass.getMethod("fromJson", JsonObject.class).invoke(null, json);
			configClass.getMethod("normalizeOverrideAbilityIds", ctDataClass).invoke(null, changedData);
			managerClass.getMethod("setOverride", UUID.class, ctDataClass).invoke(null, playerId, changedData);
			managerClass.getMethod("save").invoke(null);
			synchronizeJjrbOverride(playerId);
			getYutaData(player).m_128379_(INSTALLED_ABILITY, true);
		} catch (ClassNotFoundException ignored) {
			// JJRB is optional.
		} catch (Throwable exception) {
			if (!jjrbWarningPrinted) {
				jjrbWarningPrinted = true;
				System.err.println("[Culling] Could not synchronize Yuta's Rika moves.");
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Returns whether the flag was changed; a missing or JSON-null enabled field counts as
	 * different and is written.
	 */
	private static boolean setEnabled(JsonObject ability, boolean enabled) {
		if (ability.has("enabled") && !ability.get("enabled").isJsonNull()
				&& ability.get("enabled").getAsBoolean() == enabled) {
			return false;
		}
		ability.addProperty("enabled", enabled);
		return true;
	}

	private static void synchronizeJjrbOverride(UUID playerId) throws Exception {
		Class<?> packetClass = Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket");
		packetClass.getMethod("pushToUuidIfOnline", UUID.class).invoke(null, playerId);
	}

	/**
	 * Prefers skillId over abilityId; an entry with neither gives Integer.MIN_VALUE, which matches
	 * no skill constant.
	 */
	private static int getSkillId(JsonObject ability) {
		if (ability.has("skillId")) {
			return ability.get("skillId").getAsInt();
		}
		if (ability.has("abilityId")) {
			return ability.get("abilityId").getAsInt();
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Rewrites whichever id keys the copied entry already has; only an entry with neither key gets
	 * a new abilityId.
	 */
	private static void setAbilityId(JsonObject ability, int skillId) {
		if (ability.has("abilityId")) {
			ability.addProperty("abilityId", skillId);
		}
		if (ability.has("skillId")) {
			ability.addProperty("skillId", skillId);
		}
		if (!ability.has("abilityId") && !ability.has("skillId")) {
			ability.addProperty("abilityId", skillId);
		}
	}

	private static void setAbilityName(JsonObject ability) {
		ability.addProperty("name", "Fully Manifest Rika");
		String[] possibleNameFields = { "displayName", "display_name", "title", "translationKey",
				"translation_key" };
		for (String field : possibleNameFields) {
			if (ability.has(field)) {
				ability.addProperty(field, "Fully Manifest Rika");
			}
		}
	}

	/**
	 * Creates PlayerPersisted and then CullingYutaBindingVow as compounds whenever they are
	 * missing or hold another tag type, so callers always get a writable compound.
	 */
	private static CompoundTag getYutaData(Player player) {
		CompoundTag root = player.getPersistentData();
		// 10 is the compound tag type id
		if (!root.m_128425_(PLAYER_PERSISTED, 10)) {
			root.m_128365_(PLAYER_PERSISTED, new CompoundTag());
		}
		CompoundTag persisted = root.m_128469_(PLAYER_PERSISTED);
		if (!persisted.m_128425_(DATA_ROOT, 10)) {
			persisted.m_128365_(DATA_ROOT, new CompoundTag());
		}
		return persisted.m_128469_(DATA_ROOT);
	}

	/**
	 * Clears the manifestation keys and the round lock, removes the effect and Rika, then forces
	 * an ability sync. Setting the installed flag false first makes that sync write even when no
	 * enabled flag changes.
	 */
	public static void resetForNewRound(ServerPlayer player) {
		CompoundTag data = getYutaData(player);
		data.m_128473_(MANIFEST_EXPIRES);
		data.m_128473_(WAS_MANIFESTED);
		data.m_128473_(CHARGE_TICKS);
		BindingVowState.setRoundInt(player, ROUND_LOCK, 0);
		removeManifestEffect(player);
		dismissOwnedRika(player);
		data.m_128379_(INSTALLED_ABILITY, false);
		synchronizeJjrbAbilities(player, false, false, false);
	}

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (!(event.getOriginal() instanceof ServerPlayer original)
				|| !(event.getEntity() instanceof ServerPlayer replacement)) {
			return;
		}
		CompoundTag oldData = getYutaData(original).m_6426_();
		CompoundTag newData = getYutaData(replacement);
		newData.m_128391_(oldData);
	}

	@SubscribeEvent
	public static void onRoundCommand(CommandEvent event) {
		// Reduces the typed command to its first word, lowercased and without a leading slash, so
		// "/ccEndGame now" gives "ccendgame".
		String input = event.getParseResults().getReader().getString().trim().toLowerCase(Locale.ROOT);
		if (input.startsWith("/")) {
			input = input.substring(1);
		}
		int space = input.indexOf(' ');
		String root = space < 0 ? input : input.substring(0, space);
		if (!root.equals("cccontinuegame") && !root.equals("ccgamecontinue")
				&& !root.equals("ccendgame") && !root.equals("ccgameend")) {
			return;
		}

		// Commands whose requirements the sender does not meet fail to parse and are skipped.
		if (!event.getParseResults().getExceptions().isEmpty()
				|| event.getParseResults().getContext().getCommand() == null) {
			return;
		}
		// The reset runs when the command event fires, before the command itself executes, and
		// covers every player on the server's player list.
		MinecraftServer server = event.getParseResults().getContext().getSource().m_81377_();
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			resetForNewRound(player);
		}
	}
}
