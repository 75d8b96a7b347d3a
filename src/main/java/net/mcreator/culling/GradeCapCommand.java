/*
 * Caps each player's visible fame at the grade one threshold while a server-wide switch is on,
 * holds the excess in a per-player bank, and returns it when the switch goes off. The switch is a
 * scoreboard score, and the bank lives in the player's persistent data. Tick events and the on/off
 * command all feed into reconcile, which reads and writes the other mod's fame field by
 * reflection. Other handlers revoke or block the routes to special grade while the cap holds, and
 * the clone handler carries the bank across respawns.
 */
package net.mcreator.culling;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GradeCapCommand {
    /**
     * Objective and fake score holder that store the switch; a score of 1 means on, and any other
     * value or a missing objective means off.
     */
    private static final String OBJECTIVE = "CCInternal";
    private static final String CAP_SCORE = "#GradeCap";
    /**
     * Key of the per-player compound inside PlayerPersisted that holds Bank, Active and
     * DeferredFameSpecial.
     */
    private static final String ROOT = "CullingGradeOneCap";
    private static final String FAME_SPECIAL = "jujutsucraft:fame_special";
    private static final String GRADE_ONE = "jujutsucraft:sorcerer_grade_1";
    private static final String SPECIAL = "jujutsucraft:sorcerer_grade_special";
    /**
     * UUIDs of players whose reconcile is running; reconcile skips a player already present, so a
     * grant or revoke that leads back into reconcile cannot nest for the same player.
     */
    private static final Set<UUID> PROCESSING = new HashSet<>();
    /**
     * Set after the first reflection failure so the error prints once per server run;
     * onServerStopped clears it.
     */
    private static boolean warned;

    private GradeCapCommand() {}

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        // The on and off branches both reconcile every online player at once, so fame is banked or
        // returned right away instead of on each player's next tick.
        event.getDispatcher().register(Commands.m_82127_("CZGradeCap")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("on").executes(context -> {
                    MinecraftServer server = context.getSource().m_81377_();
                    setGradeCapEnabled(server, true);
                    for (ServerPlayer player : server.m_6846_().m_11314_())
                        reconcile(player);
                    context.getSource().m_288197_(() -> Component
                            .m_237113_("Grade 1 cap enabled. Extra fame is saved for the next round."), true);
                    return 1;
                }))
                .then(Commands.m_82127_("off").executes(context -> {
                    MinecraftServer server = context.getSource().m_81377_();
                    setGradeCapEnabled(server, false);
                    for (ServerPlayer player : server.m_6846_().m_11314_())
                        reconcile(player);
                    context.getSource().m_288197_(() -> Component.m_237113_("Grade cap disabled. Saved fame has been returned."), true);
                    return 1;
                })));
    }

    /**
     * A null server or a missing objective gives false; otherwise only a stored score of exactly 1
     * counts as enabled.
     */
    public static boolean isGradeCapEnabled(MinecraftServer server) {
        if (server == null)
            return false;
        ServerScoreboard board = server.m_129896_();
        Objective objective = board.m_83477_(OBJECTIVE);
        return objective != null && board.m_83471_(CAP_SCORE, objective).m_83400_() == 1;
    }

    /**
     * Creates the objective on first use so the score always has a home; off writes 0 rather than
     * removing the score.
     */
    private static void setGradeCapEnabled(MinecraftServer server, boolean enabled) {
        ServerScoreboard board = server.m_129896_();
        Objective objective = board.m_83477_(OBJECTIVE);
        if (objective == null)
            objective = board.m_83436_(OBJECTIVE, ObjectiveCriteria.f_83588_,
                    Component.m_237113_("CullingZone Internal"), ObjectiveCriteria.RenderType.INTEGER);
        board.m_83471_(CAP_SCORE, objective).m_83402_(enabled ? 1 : 0);
    }

    /**
     * Runs reconcile for each server-side player on every player tick, at highest priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.player instanceof ServerPlayer player)
            reconcile(player);
    }

    /**
     * Second pass at the end of the server tick, at lowest priority, so it catches fame changed by
     * other handlers later in the tick; the END filter keeps it to one pass per tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null)
            for (ServerPlayer player : server.m_6846_().m_11314_())
                reconcile(player);
    }

    // While the cap is on, Fame Special is revoked and remembered, and Special Grade is revoked.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        // Advancements earned by dead or zero-health players, or while the cap is off, stay
        // granted here; with the cap on, reconcile also revokes them on a later living pass.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_6084_() || player.m_21223_() <= 0.0F
                || !isGradeCapEnabled(player.m_20194_()))
            return;
        String id = event.getAdvancement().m_138327_().toString();
        if (id.equals(FAME_SPECIAL)) {
            // The deferred flag is stored before the revoke so that turning the cap off grants
            // Fame Special back in reconcile.
            state(player).m_128379_("DeferredFameSpecial", true);
            revoke(player, FAME_SPECIAL);
        } else if (id.equals(SPECIAL)) {
            revoke(player, SPECIAL);
        }
    }

    /**
     * Cancels right-click use of recommendation_2 with FAIL while the cap is on; the block handler
     * below does the same when the item is used on a block.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void blockRecommendation(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player && blocked(player, event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void blockRecommendationOnBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && blocked(player, event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * True only when the cap is on and the stack's registry key is jujutsucraft:recommendation_2.
     */
    private static boolean blocked(ServerPlayer player, ItemStack stack) {
        return isGradeCapEnabled(player.m_20194_()) && new ResourceLocation("jujutsucraft", "recommendation_2")
                .equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void blockSpecialGradeCommands(CommandEvent event) {
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        // The raw input is trimmed and one leading slash is removed, so "/CZGrade2" and "CZGrade2"
        // match alike.
        String command = event.getParseResults().getReader().getString().trim();
        if (command.startsWith("/"))
            command = command.substring(1);
        // CZGrade2 is matched exactly, for sources passing the same check with 2 that guards
        // CZGradeCap. It resets every online player and is not cancelled, so the command itself
        // still runs. It comes before the cap test, so it works with the cap on or off.
        if (command.equals("CZGrade2") && source.m_6761_(2)) {
            for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_())
                resetStartingProgress(player);
            return;
        }
        if (!isGradeCapEnabled(source.m_81377_()))
            return;

        // While the cap is on, grant commands naming Special Grade, ending in everything, or using
        // from or through on a sorcerer_grade_ id are cancelled; "advancement grant @s through
        // jujutsucraft:sorcerer_grade_1" matches the pattern and is blocked.
        if (command.startsWith("advancement grant ")
                && (command.contains(SPECIAL) || command.endsWith(" everything")
                || command.matches("advancement grant \\S+ (?:from|through) jujutsucraft:sorcerer_grade_\\S+.*")))
            event.setCanceled(true);
    }

    /**
     * Removes the whole ROOT compound, so banked fame and the deferred flag are dropped rather
     * than returned; the grade advancements are revoked only for a living player.
     */
    private static void resetStartingProgress(ServerPlayer player) {
        PotentialManPerkSystem.resetStartingFame(player);
        persisted(player).m_128473_(ROOT);
        CompoundTag old = player.getPersistentData();
        old.m_128473_("cc_earned_special_zone1");
        old.m_128473_("cc_saved_special_fame");
        old.m_128473_("cc_saved_special_curse_power_change");
        if (player.m_6084_() && player.m_21223_() > 0.0F) {
            revoke(player, SPECIAL);
            revoke(player, GRADE_ONE);
            revoke(player, "jujutsucraft:sorcerer_grade_1_semi");
        }
    }

    /**
     * Runs at lowest priority and copies ROOT to the new player only when the original holds it
     * with the expected tag type, along with two of the three legacy keys, which reconcile later
     * reads and deletes.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerClone(PlayerEvent.Clone event) {
        CompoundTag old = persisted(event.getOriginal());
        if (old.m_128425_(ROOT, 10))
            persisted(event.getEntity()).m_128365_(ROOT, old.m_128469_(ROOT).m_6426_());
        for (String key : new String[] {"cc_earned_special_zone1", "cc_saved_special_fame"}) {
            if (event.getOriginal().getPersistentData().m_128441_(key))
                event.getEntity().getPersistentData().m_128365_(key,
                        event.getOriginal().getPersistentData().m_128423_(key).m_6426_());
        }
    }

    /**
     * Public entry point so other classes can force a pass outside the tick events; it shares the
     * PROCESSING guard.
     */
    public static void reconcileNow(ServerPlayer player) {
        reconcile(player);
    }

    /**
     * Skips dead or zero-health players and any player already in PROCESSING; the finally block
     * removes the UUID even on the early returns inside the try.
     */
    private static void reconcile(ServerPlayer player) {
        if (!player.m_6084_() || player.m_21223_() <= 0.0F || !PROCESSING.add(player.m_20148_()))
            return;
        try {
            Object vars = variables(player);
            if (vars == null)
                return;
            // PlayerFame is read and written by reflection on the capability object, so a missing
            // class or field lands in the catch block.
            Field fameField = vars.getClass().getField("PlayerFame");
            double fame = fameField.getDouble(vars);
            // NaN or infinite fame stops the pass before any state changes.
            if (!Double.isFinite(fame))
                return;

            CompoundTag bank = state(player);
            CompoundTag legacy = player.getPersistentData();
            // Legacy data migrates once: saved fame raises current fame if it is larger, and the
            // player is marked deferred and active. The old keys are then removed whether or not
            // the flag was set.
            if (legacy.m_128471_("cc_earned_special_zone1")) {
                fame = Math.max(fame, legacy.m_128459_("cc_saved_special_fame"));
                bank.m_128379_("DeferredFameSpecial", true);
                bank.m_128379_("Active", true);
            }
            legacy.m_128473_("cc_earned_special_zone1");
            legacy.m_128473_("cc_saved_special_fame");
            legacy.m_128473_("cc_saved_special_curse_power_change");

            // The field's value before this pass writes to it; it is compared at the end to decide
            // whether to sync.
            double before = fameField.getDouble(vars);
            double adjustedFame = PotentialManPerkSystem.adjustedFame(player, fame, bank.m_128459_("Bank"));
            // Records whether the adjustment raised fame; if so, promoteAfterBonus runs after the
            // cap logic.
            boolean perkBonus = adjustedFame > fame;
            fame = adjustedFame;
            fameField.setDouble(vars, fame);

            // Cap on: the player is marked active, Fame Special moves into the deferred flag,
            // Special Grade is revoked, and fame is clamped to the grade one threshold with the
            // rest banked.
            if (isGradeCapEnabled(player.m_20194_())) {
                bank.m_128379_("Active", true);
                if (has(player, FAME_SPECIAL)) {
                    bank.m_128379_("DeferredFameSpecial", true);
                    revoke(player, FAME_SPECIAL);
                }
                if (has(player, SPECIAL))
                    revoke(player, SPECIAL);

                // The ceiling is 2750 times the difficulty rule; with difficulty 2 it is 5500, so
                // visible 6000 with bank 0 becomes 5500 shown and 500 banked.
                double[] split = splitFame(fame, bank.m_128459_("Bank"), 2750.0 * difficulty(player));
                fame = split[0];
                bank.m_128347_("Bank", split[1]);
                fameField.setDouble(vars, fame);
                // Grade one is granted when visible fame reaches the ceiling and fame_1 is held;
                // with difficulty 0 the ceiling is 0, so all fame is banked and the fame test
                // always passes.
                if (fame >= 2750.0 * difficulty(player) && has(player, "jujutsucraft:fame_1"))
                    grant(player, GRADE_ONE);
            } else if (bank.m_128471_("Active")) {
                fame = Math.max(0.0, fame + Math.max(0.0, bank.m_128459_("Bank")));
                boolean restoreEligibility = bank.m_128471_("DeferredFameSpecial");
                bank.m_128473_("Bank");
                bank.m_128473_("Active");
                bank.m_128473_("DeferredFameSpecial");
                fameField.setDouble(vars, fame);
                // Fame Special is granted before the special grade check, so a restored player can
                // reach Special Grade in the same pass.
                if (restoreEligibility)
                    grant(player, FAME_SPECIAL);
                if (fame >= 2750.0 * difficulty(player) && has(player, "jujutsucraft:fame_1"))
                    grant(player, GRADE_ONE);
                if (fame >= 4000.0 * difficulty(player) && has(player, FAME_SPECIAL) && has(player, GRADE_ONE))
                    grant(player, SPECIAL);
            }

            if (perkBonus)
                PotentialManPerkSystem.promoteAfterBonus(player, fameField.getDouble(vars),
                        difficulty(player), isGradeCapEnabled(player.m_20194_()));
            // Syncs only when the stored fame ends up different from its value at the start of the
            // pass.
            if (Double.compare(before, fameField.getDouble(vars)) != 0)
                vars.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(vars, player);
        } catch (ReflectiveOperationException exception) {
            // Only the first reflection failure per server run is printed.
            if (!warned) {
                warned = true;
                System.err.println("[Culling Grade Cap] Fame access failed: " + exception);
            }
        } finally {
            PROCESSING.remove(player.m_20148_());
        }
    }

    /**
     * Merges visible fame with a bank clamped at zero, then shows up to the ceiling: visible 3000,
     * bank 500 and ceiling 2750 give total 3500, shown 2750, bank 750. A negative total or ceiling
     * is clamped to 0.
     */
    private static double[] splitFame(double visible, double bank, double ceiling) {
        double total = Math.max(0.0, visible + Math.max(0.0, bank));
        double shown = Math.min(total, Math.max(0.0, ceiling));
        return new double[] {shown, total - shown};
    }

    @SuppressWarnings("unchecked")
    private static int difficulty(ServerPlayer player) throws ReflectiveOperationException {
        Object key = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModGameRules")
                .getField("JUJUTSUUPGRADEDIFFICULTY").get(null);
        return Math.max(0, player.m_284548_().m_46469_().m_46215_((GameRules.Key<GameRules.IntegerValue>) key));
    }

    /**
     * Returns null when the player lacks the capability, which makes reconcile return early.
     */
    private static Object variables(ServerPlayer player) throws ReflectiveOperationException {
        Object cap = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables")
                .getField("PLAYER_VARIABLES_CAPABILITY").get(null);
        return player.getCapability((Capability<?>) cap).resolve().orElse(null);
    }

    /**
     * Unknown advancement ids count as not held.
     */
    private static boolean has(ServerPlayer player, String id) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(new ResourceLocation(id));
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    /**
     * Walks a snapshot list of criterion names taken before the loop, so progress changes made by
     * each call cannot disturb the iteration; an unknown id does nothing.
     */
    private static void grant(ServerPlayer player, String id) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(new ResourceLocation(id));
        if (advancement == null)
            return;
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        for (String criterion : new ArrayList<>(toList(progress.m_8219_())))
            player.m_8960_().m_135988_(advancement, criterion);
    }

    /**
     * Revokes through a snapshot in the same way; an unknown id does nothing.
     */
    private static void revoke(ServerPlayer player, String id) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(new ResourceLocation(id));
        if (advancement == null)
            return;
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        for (String criterion : new ArrayList<>(toList(progress.m_8220_())))
            player.m_8960_().m_135998_(advancement, criterion);
    }

    private static List<String> toList(Iterable<String> values) {
        List<String> result = new ArrayList<>();
        values.forEach(result::add);
        return result;
    }

    /**
     * Gets PlayerPersisted from persistent data and puts a fresh compound in its place when the
     * key is missing or fails the type check.
     */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128425_("PlayerPersisted", 10))
            data.m_128365_("PlayerPersisted", new CompoundTag());
        return data.m_128469_("PlayerPersisted");
    }

    /**
     * The same get-or-create step for ROOT inside PlayerPersisted; all bank state is read and
     * written through this compound.
     */
    private static CompoundTag state(ServerPlayer player) {
        CompoundTag data = persisted(player);
        if (!data.m_128425_(ROOT, 10))
            data.m_128365_(ROOT, new CompoundTag());
        return data.m_128469_(ROOT);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PROCESSING.clear();
        warned = false;
    }
}
