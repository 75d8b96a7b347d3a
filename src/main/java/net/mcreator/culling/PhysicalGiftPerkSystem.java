/*
 * Applies the "physical_gift" perk to server players: a 10% movement-speed modifier, one curse
 * item per game, an extra air jump and dash charge reported to other systems, and an added Strong
 * Overhead Attack move written into another mod's per-player technique override through
 * reflection. Player ticks, perk-change events and respawns all call refresh, which applies or
 * removes each effect according to active. Each move patch is recorded in persisted NBT under its
 * technique number, so restore can later strip only the added ability. Logout and server stop undo
 * the speed and the moves, and a per-player Display cache keeps display and capacity updates to
 * actual changes.
 */
package net.mcreator.culling;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PhysicalGiftPerkSystem {
	/**
	 * Last state pushed to the perk display; refresh compares against it and only re-sends when
	 * the player object, the enabled flag or the roll differs.
	 */
	private record Display(ServerPlayer player, UUID roll, boolean enabled) {
	}

	private static final String PERK="physical_gift", PERSISTED="PlayerPersisted", ROOT="CullingPhysicalGift";
	/**
	 * Fixed id lets speed find, keep or replace its own modifier instead of stacking a new one
	 * each tick.
	 */
	private static final UUID SPEED_ID=UUID.fromString("be78d4f6-aed9-46dd-9067-04a776e9533b");
	private static final ResourceLocation CURSE=new ResourceLocation("jujutsucraft","cursed_spirit_armoury_chestplate");
	/**
	 * Technique 16, selection 15 locate the native Strong Overhead Attack in the other mod's
	 * registry; ABILITY_ID is stamped on the added copy.
	 */
	private static final int SOURCE_TECHNIQUE=16, SOURCE_SELECTION=15, ABILITY_ID=9900715;
	/**
	 * Keyed by player UUID; emptied per player on clone and logout, and entirely when the server
	 * stops.
	 */
	private static final Map<UUID,Display> DISPLAYS=new HashMap<>();
	private static Access access;
	/**
	 * Makes warn log only the first failure until the server stops, since refresh may fail again
	 * on every tick.
	 */
	private static boolean warned;

	private PhysicalGiftPerkSystem() {
	}

	/**
	 * Requires three player-state checks to pass and the perk to be held; every effect getter
	 * below depends on this.
	 */
	public static boolean active(ServerPlayer player) {
		return player.m_6084_() && !player.m_213877_() && !player.m_5833_() && CullingPerkSystem.hasPerk(player,PERK);
	}

	public static int extraAirJumps(ServerPlayer player) {
		return active(player) ? 1 : 0;
	}

	public static int extraDashCharges(ServerPlayer player) {
		return active(player) ? 1 : 0;
	}

	public static boolean hasFlashstep(ServerPlayer player) {
		return active(player);
	}

	/**
	 * Uses hasPerk alone rather than active, so the shown value includes the bonus whenever the
	 * perk is held; e.g. 1.0 becomes 1.1, while NaN or infinite values pass through unchanged.
	 */
	public static double displayedSpeed(ServerPlayer player, double multiplier) {
		return CullingPerkSystem.hasPerk(player,PERK) && Double.isFinite(multiplier) ? multiplier + 0.1 : multiplier;
	}

	/**
	 * Creates the PlayerPersisted and CullingPhysicalGift compounds when absent, so callers always
	 * get a compound stored inside the player's persistent data and their writes are kept.
	 */
	private static CompoundTag data(ServerPlayer player) {
		CompoundTag root=player.getPersistentData();
		if(!root.m_128425_(PERSISTED,10)) root.m_128365_(PERSISTED,new CompoundTag());
		CompoundTag kept=root.m_128469_(PERSISTED);
		if(!kept.m_128425_(ROOT,10)) kept.m_128365_(ROOT,new CompoundTag());
		return kept.m_128469_(ROOT);
	}

	/**
	 * Disabling removes the modifier only if present; enabling keeps an existing 0.1 MULTIPLY_BASE
	 * modifier as is and otherwise swaps in a fresh one.
	 */
	private static void speed(ServerPlayer player,boolean enabled) {
		AttributeInstance attribute=player.m_21051_(Attributes.f_22279_);
		if(attribute==null) return;
		AttributeModifier modifier=attribute.m_22111_(SPEED_ID);
		if(!enabled) {
			if(modifier!=null) attribute.m_22120_(SPEED_ID);
			return;
		}
		if(modifier!=null && modifier.m_22218_()==0.1 && modifier.m_22217_()==AttributeModifier.Operation.MULTIPLY_BASE) return;
			// Clears any modifier under the same id whose amount or operation differs, before the
			// correct one is added.
			attribute.m_22120_(SPEED_ID);
		attribute.m_22118_(new AttributeModifier(SPEED_ID,"culling.perk.physical_gift",0.1,AttributeModifier.Operation.MULTIPLY_BASE));
	}

	/**
	 * Grants the curse once per game: CurseGiven plus CurseGame must match the current game number
	 * to skip, so a new game grants it again. The flags are written only after the item lookup
	 * succeeds, so a missing item is retried on later refreshes.
	 */
	private static void grantCurse(ServerPlayer player) {
		CullingPerkRules.State state=CullingPerkSystem.state(player);
		if(state==null) return;
		CompoundTag root=data(player);
		if(root.m_128471_("CurseGiven") && root.m_128451_("CurseGame")==state.game()) return;
		Item item=ForgeRegistries.ITEMS.getValue(CURSE);
		if(item==null) {warn(new IllegalStateException("Missing native Inventory Curse item"));return;}
		root.m_128379_("CurseGiven",true);root.m_128405_("CurseGame",state.game());
		ItemStack stack=new ItemStack(item);
		if(!player.m_150109_().m_36054_(stack) && !stack.m_41619_()) player.m_36176_(stack,false);
		player.m_150109_().m_6596_();player.f_36096_.m_38946_();
	}

	/**
	 * Missing keys and JSON nulls yield the fallback; a non-numeric value throws from getAsInt,
	 * which the callers' RuntimeException handlers catch and log.
	 */
	private static int number(JsonObject json,String key,int fallback) {
		return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : fallback;
	}

	/**
	 * Recognises the native ability copied in from another technique by its source technique and
	 * selection fields.
	 */
	private static boolean foreignStrong(JsonObject ability) {
		return number(ability,"sourceTechniqueNumber",-1)==SOURCE_TECHNIQUE && number(ability,"sourceSelectIndex",-1)==SOURCE_SELECTION;
	}

	/**
	 * skillId is technique*100+slot; e.g. technique 7 with skillId 793 gives slot 93, and a
	 * missing skillId gives -700.
	 */
	private static int selection(JsonObject ability,int technique) {
		return number(ability,"skillId",0)-technique*100;
	}

	/**
	 * Identifies the ability this class added: the patch must be marked Added, the slot must match
	 * the recorded Slot, and both legacySkillId 1615 and the exact name must be present.
	 */
	private static boolean owned(JsonObject ability,int technique,CompoundTag patch) {
		return patch.m_128471_("Added") && selection(ability,technique)==patch.m_128451_("Slot")
			&& number(ability,"legacySkillId",0)==1615 && ability.has("name") && ability.get("name").getAsString().equals("Strong Overhead Attack");
	}

	/**
	 * Works on a deep copy so restore can compare before and after; walking the array backwards
	 * keeps removals from shifting entries not yet checked.
	 */
	private static JsonObject withoutOurs(JsonObject json,int technique,CompoundTag patch) {
		JsonObject result=json.deepCopy();
		if(!result.has("abilities")) return result;
		JsonArray abilities=result.getAsJsonArray("abilities");
		for(int i=abilities.size()-1;i>=0;--i) if(owned(abilities.get(i).getAsJsonObject(),technique,patch)) abilities.remove(i);
		return result;
	}

	/**
	 * Skipped entirely while a trial ability backup exists, and enabling is skipped during a
	 * foreign swap. Any stale patch is restored first, then a new move is added only if no usable
	 * Strong Overhead Attack exists.
	 */
	private static void overhead(ServerPlayer player,boolean enabled) throws ReflectiveOperationException {
		if(player.getPersistentData().m_128425_("CullingHigurumaTrialAbilityBackup",10)) return;
		if(enabled && player.getPersistentData().m_128471_("jjr_foreign_swap")) return;
		Access api=api();CompoundTag root=data(player);CompoundTag patches=root.m_128469_("Moves");
		// Writes the Moves compound back so a newly created empty one becomes part of the saved
		// data and later patches persist.
		root.m_128365_("Moves",patches);
		Object raw=api.get.invoke(null,player.m_20148_());
		int technique=((Number)api.currentTechnique.invoke(null,player)).intValue();
		// Restores when disabling, or when the stored override belongs to another technique; e.g.
		// a patch made under technique 5 is stripped after the player switches to 7.
		if(raw!=null && (!enabled || ((Number)api.technique.invoke(raw)).intValue()!=technique)) restore(player,api,raw,patches);
		if(!enabled) return;
		Object current=api.currentCt.invoke(null,player);
		if(current==null) return;
		// Technique 18 does not get a patched move; its players start the attack through the
		// CZStrongOverhead command instead.
		if(technique==18) return;
		JsonObject json=api.json(current);
		if(!json.has("abilities")) return;
		JsonArray abilities=json.getAsJsonArray("abilities");
		// Nothing to add when a usable Strong Overhead Attack is already available
		for(JsonElement element:abilities) {
			JsonObject ability=element.getAsJsonObject();
			// Counts the move as present if it is our own addition, a copied native one, or the
			// native slot itself when the player's technique is 16.
			boolean strong=owned(ability,technique,patches.m_128469_(Integer.toString(technique))) || foreignStrong(ability) || technique==SOURCE_TECHNIQUE && selection(ability,technique)==SOURCE_SELECTION;
			boolean enabledMove=!ability.has("enabled") || ability.get("enabled").getAsBoolean();
			// Rank- or advancement-locked entries do not count as usable, so the move is still
			// added alongside them.
			boolean rankLocked=ability.has("requiredRank") && !ability.get("requiredRank").isJsonNull();
			boolean advancementLocked=ability.has("requiredAdvancement") && !ability.get("requiredAdvancement").getAsString().isEmpty();
			if(strong && enabledMove && !rankLocked && !advancementLocked) return;
		}
		// Marks slots 0 to 99 already used by this technique's abilities; selections outside that
		// range are ignored.
		boolean[] occupied=new boolean[100];
		for(JsonElement element:abilities) {
			int slot=selection(element.getAsJsonObject(),technique);
			if(slot>=0 && slot<occupied.length) occupied[slot]=true;
		}
		// The added move goes into the first free slot between 90 and 99
		int slot=-1;
		for(int i=90;i<100;++i) if(!occupied[i]) {slot=i;break;}
		// With all ten slots taken, nothing is added; refresh tries again each tick but warn logs
		// only once.
		if(slot<0) {warn(new IllegalStateException("No free move slot for Physical Gift"));return;}
		Object nativeAbility=api.nativeAbility.invoke(null,SOURCE_TECHNIQUE,SOURCE_SELECTION);
		if(nativeAbility==null) throw new IllegalStateException("Missing native Strong Overhead Attack");
		// The native ability's JSON is copied and rewritten so owned can recognise it later; e.g.
		// technique 7 in slot 90 gets skillId 790, legacySkillId 1615 and the fixed name.
		JsonObject addition=((JsonObject)api.abilityJson.invoke(nativeAbility)).deepCopy();
		addition.addProperty("abilityId",ABILITY_ID);addition.addProperty("skillId",technique*100+slot);addition.addProperty("name","Strong Overhead Attack");
		addition.remove("sourceTechniqueNumber");addition.remove("sourceSelectIndex");addition.addProperty("legacySkillId",1615);
		addition.addProperty("enabled",true);addition.addProperty("physical",true);addition.addProperty("passive",false);
		addition.remove("requiredRank");addition.remove("requiredAdvancement");addition.remove("shiftVariant");
		// Cost is zeroed only when BindingVowContext reports technique -1 for the player.
		if(BindingVowContext.getTechnique(player)==-1) addition.addProperty("cost",0.0);
		String scope=Integer.toString(technique);CompoundTag patch=new CompoundTag();
		patch.m_128379_("Added",true);patch.m_128405_("Slot",slot);
		// MadeOverride records that no override existed for this technique beforehand, and Base
		// keeps the unpatched JSON; restore uses both to decide between deleting the override and
		// rewriting it.
		patch.m_128379_("MadeOverride",api.getForTechnique.invoke(null,player.m_20148_(),technique)==null);
		patch.m_128359_("Base",json.toString());patches.m_128365_(scope,patch);
		JsonObject desired=json.deepCopy();desired.getAsJsonArray("abilities").add(addition);api.write(player,desired);
	}

	/**
	 * Only acts when the patch is marked Added. If this class created the override and stripping
	 * our ability leaves exactly Base, the override is removed and synced; otherwise the stripped
	 * JSON is written only if it changed. The patch record is dropped either way.
	 */
	private static void restore(ServerPlayer player,Access api,Object raw,CompoundTag patches) throws ReflectiveOperationException {
		int technique=((Number)api.technique.invoke(raw)).intValue();String scope=Integer.toString(technique);
		CompoundTag patch=patches.m_128469_(scope);if(!patch.m_128471_("Added")) return;
		JsonObject before=api.json(raw),after=withoutOurs(before,technique,patch);
		if(patch.m_128471_("MadeOverride") && after.toString().equals(patch.m_128461_("Base"))) {api.remove.invoke(null,player.m_20148_());api.sync.invoke(null,player.m_20148_());}
		else if(!before.equals(after)) api.write(player,after);
		patches.m_128473_(scope);
	}

	/**
	 * Runs speed, curse, moves and display in that order. The move step also runs when disabled
	 * but patches remain, so losing the perk cleans them up; reflection failures are logged rather
	 * than thrown.
	 */
	private static void refresh(ServerPlayer player) {
		boolean enabled=active(player);
		speed(player,enabled);
		if(enabled) grantCurse(player);
		try {
			if(enabled || !data(player).m_128469_("Moves").m_128456_()) overhead(player,enabled);
		} catch(ReflectiveOperationException | RuntimeException | LinkageError failure) {
			warn(failure);
		}
		Display old=DISPLAYS.get(player.m_20148_());
		CullingPerkRules.State state=CullingPerkSystem.state(player);
		// A zero UUID stands for no state, so a state appearing or disappearing counts as a roll
		// change.
		UUID roll=state==null ? new UUID(0,0) : state.roll();
		// A different player object, as after respawn, also forces an update because the cached
		// entry refers to the old entity.
		if(old==null || old.player()!=player || old.enabled()!=enabled || !old.roll().equals(roll)) {
			DashSystem.refreshPerkCapacity(player);
			DoubleJump.removeSpaceBenderJumpBonus(player);
			// Shows the perk when the current state lists it; otherwise clears the display only if
			// a cached entry exists, i.e. something may have been shown before.
			if(state!=null && state.has(PERK)) CullingPerkSystem.updateDisplay(player,PERK,enabled,0,0,0);
			else if(old!=null) CullingPerkSystem.clearDisplay(player,PERK);
			DISPLAYS.put(player.m_20148_(),new Display(player,roll,enabled));
		}
	}

	/**
	 * Runs at highest priority on a freshly added cursed_technique effect. When the player's skill
	 * value equals the added move's skillId and that ability is still present, skill is replaced
	 * with 1615; e.g. technique 7 slot 90 turns 790 into 1615.
	 */
	@SubscribeEvent(priority=EventPriority.HIGHEST)
	public static void overheadStarted(MobEffectEvent.Added event) {
		if(!(event.getEntity() instanceof ServerPlayer player) || event.getOldEffectInstance()!=null || !active(player)
				|| event.getEffectInstance().m_19544_()!=ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft","cursed_technique"))) return;
		try {
			int technique=((Number)api().currentTechnique.invoke(null,player)).intValue();
			CompoundTag patch=data(player).m_128469_("Moves").m_128469_(Integer.toString(technique));
			if(!patch.m_128471_("Added") || player.getPersistentData().m_128459_("skill")!=technique*100D+patch.m_128451_("Slot")) return;
			Object current=api().currentCt.invoke(null,player);
			if(current==null) return;
			// Run the added slot as the native Strong Overhead Attack skill
			for(JsonElement element:api().json(current).getAsJsonArray("abilities")) if(owned(element.getAsJsonObject(),technique,patch)) {
				player.getPersistentData().m_128347_("skill",1615D);
				return;
			}
		} catch(ReflectiveOperationException | RuntimeException | LinkageError failure) {
			warn(failure);
		}
	}

	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
		// Available only to player sources; it refuses unless the perk is active, the technique is
		// 18 and no trial backup exists, and returns 0 while a skill value is already set.
		event.getDispatcher().register(Commands.m_82127_("CZStrongOverhead").requires(source->source.m_81373_() instanceof ServerPlayer)
			.executes(context->{
				ServerPlayer player=context.getSource().m_81375_();
				if(!active(player) || BindingVowContext.getTechnique(player)!=18 || player.getPersistentData().m_128425_("CullingHigurumaTrialAbilityBackup",10)) {
					context.getSource().m_81352_(Component.m_237113_("Physical Gift: Geto/Kenjaku use this command. Other characters select Strong Overhead Attack normally."));
					return 0;
				}
				if(player.getPersistentData().m_128459_("skill")!=0) return 0;
				return startGetoOverhead(player) ? 1 : 0;
			}));
	}

	/**
	 * Temporarily points the other mod's player variables at technique 16 selection 15, invokes
	 * its start procedure, and reports success when skill became 1615. Every field is saved before
	 * any change, and the finally block writes all saved values back and syncs even when the
	 * attempt fails.
	 */
	private static boolean startGetoOverhead(ServerPlayer player) {
		Object vars=null;Map<Field,Object> saved=new LinkedHashMap<>();
		try {
			Class<?> type=Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
			Capability cap=(Capability)type.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
			vars=player.getCapability(cap).resolve().orElse(null);if(vars==null) return false;
			Class<?> fields=vars.getClass();
			for(String name:new String[]{"PlayerCurseTechnique","PlayerCurseTechnique2","SecondTechnique","PlayerSelectCurseTechnique",
				"PlayerSelectCurseTechniqueName","PlayerSelectCurseTechniqueCost","PlayerSelectCurseTechniqueCostOrgin",
				"PhysicalAttack","PassiveTechnique","flag_shift"}) {Field field=fields.getField(name);saved.put(field,field.get(vars));}
			boolean second=fields.getField("SecondTechnique").getBoolean(vars);
			// Which technique field is overwritten depends on whether the second technique slot is
			// in use.
			fields.getField(second?"PlayerCurseTechnique2":"PlayerCurseTechnique").setDouble(vars,16);
			fields.getField("PlayerSelectCurseTechnique").setDouble(vars,15);
			fields.getField("flag_shift").setBoolean(vars,false);
			player.getPersistentData().m_128379_("PRESS_Z",false);
			Class.forName("net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure").getMethod("execute",
				LevelAccessor.class,double.class,double.class,double.class,Entity.class)
				.invoke(null,player.m_9236_(),player.m_20185_(),player.m_20186_(),player.m_20189_(),player);
			return player.getPersistentData().m_128459_("skill")==1615D;
		} catch(ReflectiveOperationException | RuntimeException | LinkageError failure) {
			warn(failure);return false;
		} finally {
			if(vars!=null) {
				for(Map.Entry<Field,Object> entry:saved.entrySet()) try {entry.getKey().set(vars,entry.getValue());}catch(ReflectiveOperationException failure){warn(failure);}
				try{vars.getClass().getMethod("syncPlayerVariables",Entity.class).invoke(vars,player);}catch(ReflectiveOperationException failure){warn(failure);}
			}
		}
	}

	/**
	 * Refreshes once per server player tick, in the END phase.
	 */
	@SubscribeEvent(priority=EventPriority.LOW)
	public static void tick(TickEvent.PlayerTickEvent event) {
		if(event.phase==TickEvent.Phase.END && event.player instanceof ServerPlayer player) refresh(player);
	}

	@SubscribeEvent
	public static void changed(CullingPerkSystem.Changed event) {refresh(event.player());}

	@SubscribeEvent
	public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
		if(event.getEntity() instanceof ServerPlayer player) refresh(player);
	}

	/**
	 * Copies the perk compound from the original player to the new one so the curse record and
	 * move patches follow a respawn. The cache entry is dropped so the next refresh re-sends the
	 * display.
	 */
	@SubscribeEvent
	public static void clonePlayer(PlayerEvent.Clone event) {
		CompoundTag old=event.getOriginal().getPersistentData().m_128469_(PERSISTED),root=event.getEntity().getPersistentData();
		if(!root.m_128425_(PERSISTED,10)) root.m_128365_(PERSISTED,new CompoundTag());
		if(old.m_128425_(ROOT,10)) root.m_128469_(PERSISTED).m_128365_(ROOT,old.m_128469_(ROOT).m_6426_());
		DISPLAYS.remove(event.getEntity().m_20148_());
	}

	/**
	 * Undoes speed and moves regardless of active, so a player leaving keeps no modifier or
	 * patched override.
	 */
	private static void cleanup(ServerPlayer player) {
		speed(player,false);
		try {overhead(player,false);} catch(ReflectiveOperationException | RuntimeException | LinkageError failure) {warn(failure);}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if(event.getEntity() instanceof ServerPlayer player) cleanup(player);
		// Drops the cache entry even for players that are not server players.
		DISPLAYS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void stopping(ServerStoppingEvent event) {
		// Every online player is cleaned up before the server shuts down.
		for(ServerPlayer player:event.getServer().m_6846_().m_11314_()) cleanup(player);
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {DISPLAYS.clear();access=null;warned=false;}

	private static void warn(Throwable failure) {
		if(!warned) {warned=true;LogUtils.getLogger().error("[Culling] Physical Gift update failed.",failure);}
	}

	/**
	 * If the constructor throws, access stays null and the lookup is retried on the next call.
	 */
	private static Access api() throws ReflectiveOperationException {
		if(access==null) access=new Access();
		return access;
	}

	/**
	 * Holds reflected handles into the other mod's override manager, resolver, technique data,
	 * registry and sync packet. All are looked up in the constructor, so one missing class or
	 * method fails the whole lookup at once.
	 */
	private static final class Access {
		final Method get,getForTechnique,set,remove,currentTechnique,currentCt,technique,toJson,fromJson,sync,nativeAbility,abilityJson;
		Access() throws ReflectiveOperationException {
			Class<?> manager=Class.forName("com.jujutsurebalanced.data.PlayerCTOverrideManager"),resolver=Class.forName("com.jujutsurebalanced.data.CTResolver"),ct=Class.forName("com.jujutsurebalanced.data.CTData");
			get=manager.getMethod("getOverride",UUID.class);getForTechnique=manager.getMethod("getOverrideForTechnique",UUID.class,int.class);
			set=manager.getMethod("setOverride",UUID.class,ct);remove=manager.getMethod("removeOverride",UUID.class);
			currentTechnique=resolver.getMethod("getCurrentTechniqueNumber",Entity.class);currentCt=resolver.getMethod("getCurrentCtForPlayer",Entity.class);
			technique=ct.getMethod("getTechniqueNumber");toJson=ct.getMethod("toJson");fromJson=ct.getMethod("fromJson",JsonObject.class);
			nativeAbility=Class.forName("com.jujutsurebalanced.data.CTRegistry").getMethod("getNativeAbilityByTechnique",int.class,int.class);
			abilityJson=Class.forName("com.jujutsurebalanced.data.AbilityData").getMethod("toJson");
			sync=Class.forName("com.jujutsurebalanced.network.SyncSelfCTOverridePacket").getMethod("pushToUuidIfOnline",UUID.class);
		}
		/**
		 * Returns a deep copy so edits never touch the JSON produced by the source object.
		 */
		JsonObject json(Object ct) throws ReflectiveOperationException {return ((JsonObject)toJson.invoke(ct)).deepCopy();}
		/**
		 * Converts the JSON back into technique data, stores it as the player's override, and then
		 * pushes the sync for that UUID.
		 */
		void write(ServerPlayer player,JsonObject json) throws ReflectiveOperationException {set.invoke(null,player.m_20148_(),fromJson.invoke(null,json));sync.invoke(null,player.m_20148_());}
	}
}
