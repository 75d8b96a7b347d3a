/*
 * Gates eating Sukuna fingers and using the Sukuna transformation for players whose technique id
 * is Yuji's, using Forge event handlers. A world-level saved record holds a game epoch, a started
 * flag and per-team player counts. The start-game command bumps the epoch and recounts the teams.
 * synchronizeGame then copies the epoch into each player's persisted tag, resets the per-game
 * counters and sets the finger limit to the player's team size. The tick, right-click and
 * use-start handlers sync before checking canConsumeFinger; the finish handler counts the finger
 * and leaves an optional party mod through reflection.
 */
package net.mcreator.culling;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Yuji-only finger progression system.
 * Handles the Jujutsu Alm party link, whole-game finger counter,
 * Special Grade gate and Sukuna round limit.
 */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YujiBindingVowSystem {
    /**
     * Technique id compared with BindingVowContext.getTechnique; every finger and Sukuna rule here
     * applies only when it matches.
     */
    private static final int YUJI_TECHNIQUE = 21;
    /**
     * Active-skill id that controlSukunaTransformation watches for and may cancel.
     */
    private static final int TRANSFORM_TO_SUKUNA_SKILL = 2119;
    /**
     * Per-player values live under PlayerPersisted, then CullingYujiBindingVow, inside the
     * player's persistent data (see getYujiData).
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DATA_ROOT = "CullingYujiBindingVow";
    /**
     * Records which game epoch the per-player values belong to; a mismatch with the saved epoch
     * makes synchronizeGame reset them.
     */
    private static final String GAME_EPOCH = "GameEpoch";
    private static final String FINGER_LIMIT = "FingerLimit";
    private static final String FINGERS_CONSUMED = "FingersConsumed";
    private static final String SPECIAL_GRADE_FINGER_GRANTED = "SpecialGradeFingerGranted";
    private static final String LEFT_JJALM_PARTY = "LeftJujutsuAlmParty";
    private static final String SUKUNA_ROUND_USE = "YujiSukunaRoundUse";
    private static final ResourceLocation FINGER_ITEM_ID = new ResourceLocation("jujutsucraft", "sukuna_finger");
    private static final ResourceLocation SPECIAL_GRADE_ADVANCEMENT_ID = new ResourceLocation("jujutsucraft", "sorcerer_grade_special");
    private static final ResourceLocation SUKUNA_EFFECT_ID = new ResourceLocation("jujutsucraft", "sukuna_effect");
    /**
     * Set after the first reflective failure is logged, so later failures print nothing; being
     * static, it lasts for the whole server process.
     */
    private static boolean partyWarningPrinted;

    private YujiBindingVowSystem() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the start phase of server-side players is handled; client copies are skipped.
        if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // Sync first so the limit and counters read below belong to the current game, even on the
        // first tick after a start.
        synchronizeGame(player);
        // For non-Yuji players, any finger use in progress is stopped and the rest of the tick is
        // skipped.
        if (BindingVowContext.getTechnique(player) != YUJI_TECHNIQUE) {
            stopIllegalFingerUse(player);
            return;
        }

        grantSpecialGradeFinger(player);
        controlSukunaTransformation(player);

        CompoundTag data = getYujiData(player);
        // Checks every 20 ticks, once at least one finger has been eaten this game, so a player
        // who rejoins the party is removed again.
        if (data.m_128451_(FINGERS_CONSUMED) > 0 && (player.f_19797_ % 20) == 0) {
            leaveJujutsuAlmParty(player);
        }

        // Stops an eat already in progress once the rules no longer allow it, for example on
        // entering combat; false keeps this per-tick check silent.
        if (player.m_6117_() && isFinger(player.m_21211_()) && !canConsumeFinger(player, false)) {
            player.m_5810_();
        }
    }

    /**
     * Gives one finger per game to a special-grade Yuji after the game has started; the granted
     * flag is cleared by synchronizeGame on each new epoch.
     */
    private static void grantSpecialGradeFinger(ServerPlayer player) {
        YujiGameData gameData = getGameData(player.f_8924_);
        if (!gameData.started || !isSpecialGrade(player)) {
            return;
        }

        CompoundTag data = getYujiData(player);
        if (data.m_128471_(SPECIAL_GRADE_FINGER_GRANTED)) {
            return;
        }

        // If the registry has no finger item, nothing is given and the flag stays false, so the
        // grant is retried on every tick.
        Item finger = ForgeRegistries.ITEMS.getValue(FINGER_ITEM_ID);
        if (finger == null) {
            return;
        }

        data.m_128379_(SPECIAL_GRADE_FINGER_GRANTED, true);
        // The Forge helper drops the stack at the player's feet when the inventory has no room.
        ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(finger, 1));
        player.m_5661_(
                Component.m_237113_("You reached Special Grade and received a Sukuna finger.")
                        .m_130940_(ChatFormatting.GOLD),
                false
        );
        player.m_5661_(
                Component.m_237113_("Eating it is optional, but doing so permanently enables friendly fire for this game.")
                        .m_130940_(ChatFormatting.RED),
                false
        );
    }

    /**
     * Marks the round's Sukuna use on the first tick the effect is seen while BindingVowContext
     * reports active, then cancels the transform skill outside that state or once the use is
     * spent. Example: uses 0, effect present, active, so uses becomes 1 and an action-bar note is
     * shown. After the effect ends, a new transform sees hasSukuna false and uses 1, and is
     * cancelled.
     */
    private static void controlSukunaTransformation(ServerPlayer player) {
        boolean hasSukuna = hasSukunaEffect(player);
        int roundUses = BindingVowState.getRoundInt(player, SUKUNA_ROUND_USE);
        // The isActive requirement means an effect gained outside Danger or Combat is not counted
        // as the round's use.
        if (hasSukuna && roundUses == 0 && BindingVowContext.isActive(player)) {
            BindingVowState.setRoundInt(player, SUKUNA_ROUND_USE, 1);
            roundUses = 1;
            player.m_5661_(
                    Component.m_237113_("Sukuna has been used for this round.")
                            .m_130940_(ChatFormatting.DARK_RED),
                    true
            );
        }

        int activeSkill = BindingVowContext.getActiveSkillId(player);
        if (activeSkill != TRANSFORM_TO_SUKUNA_SKILL) {
            return;
        }

        if (!BindingVowContext.isActive(player)) {
            cancelCurrentSkill(player, "Sukuna can only be activated while in Danger or Combat.");
            return;
        }

        // While the effect is still on, the skill is left alone even though the use is spent.
        if (!hasSukuna && roundUses >= 1) {
            cancelCurrentSkill(player, "Sukuna has already been used this round.");
        }
    }

    /**
     * True only for an entity with Yuji's technique that is living and currently has the Sukuna
     * effect.
     */
    public static boolean isYujiSukuna(Entity entity) {
        return BindingVowContext.getTechnique(entity) == YUJI_TECHNIQUE
                && entity instanceof LivingEntity living
                && hasSukunaEffect(living);
    }

    private static boolean hasSukunaEffect(LivingEntity entity) {
        // Looked up on every call; an unregistered effect makes the check false.
        MobEffect sukuna = ForgeRegistries.MOB_EFFECTS.getValue(SUKUNA_EFFECT_ID);
        return sukuna != null && entity.m_21023_(sukuna);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFingerRightClick(PlayerInteractEvent.RightClickItem event) {
        // Server side only; the client-side copy of the event passes through untouched.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ServerPlayer player) || !isFinger(event.getItemStack())) {
            return;
        }

        synchronizeGame(player);
        // Cancelling with FAIL stops the item use, and canConsumeFinger shows the player the
        // reason.
        if (!canConsumeFinger(player, true)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFingerUseStarted(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isFinger(event.getItem())) {
            return;
        }

        synchronizeGame(player);
        // A second gate at use start covers item uses that did not pass through the right-click
        // check.
        if (!canConsumeFinger(player, true)) {
            event.setCanceled(true);
        }
    }

    /**
     * Lowest priority, so it runs after higher-priority handlers of the finish event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFingerConsumed(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isFinger(event.getItem()) || BindingVowContext.getTechnique(player) != YUJI_TECHNIQUE) {
            return;
        }

        synchronizeGame(player);
        CompoundTag data = getYujiData(player);
        int consumed = data.m_128451_(FINGERS_CONSUMED);
        int limit = data.m_128451_(FINGER_LIMIT);
        // Rules are checked again here; if any fails, the finished use is not counted.
        if (consumed >= limit || !isSpecialGrade(player) || BindingVowContext.isInCombat(player)) {
            return;
        }

        consumed++;
        data.m_128405_(FINGERS_CONSUMED, consumed);
        data.m_128379_(LEFT_JJALM_PARTY, true);
        leaveJujutsuAlmParty(player);
        player.m_5661_(
                Component.m_237113_("Finger consumed: " + consumed + "/" + limit)
                        .m_130940_(ChatFormatting.DARK_RED),
                false
        );
        // Extra warning only for the first finger of a game.
        if (consumed == 1) {
            player.m_5661_(
                    Component.m_237113_("You have left your JJALM party. Friendly fire now works both ways.")
                            .m_130940_(ChatFormatting.RED),
                    false
            );
        }
    }

    /**
     * Checks, in order, technique, game started, Special Grade, not in combat and the limit,
     * returning false at the first failing rule. showMessage puts that rule's reason on the action
     * bar. Example: limit 3 and consumed 3 fails with the "limit of 3" message.
     */
    private static boolean canConsumeFinger(ServerPlayer player, boolean showMessage) {
        if (BindingVowContext.getTechnique(player) != YUJI_TECHNIQUE) {
            if (showMessage) {
                showFailure(player, "Only Yuji can consume Sukuna fingers.");
            }
            return false;
        }

        YujiGameData gameData = getGameData(player.f_8924_);
        if (!gameData.started) {
            if (showMessage) {
                showFailure(player, "Sukuna fingers cannot be consumed before the game starts.");
            }
            return false;
        }
        if (!isSpecialGrade(player)) {
            if (showMessage) {
                showFailure(player, "Yuji must be Special Grade to consume a finger.");
            }
            return false;
        }
        if (BindingVowContext.isInCombat(player)) {
            if (showMessage) {
                showFailure(player, "Yuji cannot consume a finger while in Combat.");
            }
            return false;
        }

        CompoundTag data = getYujiData(player);
        int consumed = data.m_128451_(FINGERS_CONSUMED);
        int limit = data.m_128451_(FINGER_LIMIT);
        // A limit of zero means the player had no team1 to team4 team, or the game had not
        // started, when the epoch was synced.
        if (limit <= 0) {
            if (showMessage) {
                showFailure(player, "Your team did not receive a finger limit when the game started.");
            }
            return false;
        }
        if (consumed >= limit) {
            if (showMessage) {
                showFailure(player, "Yuji has reached the whole-game finger limit of " + limit + ".");
            }
            return false;
        }
        return true;
    }

    private static void stopIllegalFingerUse(ServerPlayer player) {
        if (player.m_6117_() && isFinger(player.m_21211_())) {
            player.m_5810_();
        }
    }

    /**
     * Null and empty stacks are false; otherwise the item's registry key must equal the finger id.
     */
    private static boolean isFinger(ItemStack stack) {
        return stack != null
                && !stack.m_41619_()
                && FINGER_ITEM_ID.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    private static boolean isSpecialGrade(ServerPlayer player) {
        // Special Grade means the named advancement is complete for this player; if the
        // advancement is not loaded, the answer is false.
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(SPECIAL_GRADE_ADVANCEMENT_ID);
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    private static void showFailure(ServerPlayer player, String message) {
        // true shows the text on the action bar rather than in chat.
        player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.RED), true);
    }

    /**
     * Overwrites the skill and counter keys in the player's persistent data with fixed values and
     * clears the attack and key-press flags, then shows the reason.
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
        showFailure(player, message);
    }

    /**
     * Finds the party manager through reflection, so no compile-time link is needed. It leaves the
     * party only when isInParty reports true. A missing class does nothing, and other reflective
     * errors are logged once.
     */
    private static void leaveJujutsuAlmParty(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        try {
            Class<?> managerClass = Class.forName("com.jujutsualm.party.PartyManager");
            // get is static, hence the null receiver.
            Object manager = managerClass.getMethod("get", MinecraftServer.class).invoke(null, server);
            // Boolean.TRUE.equals treats a null or non-Boolean result as not in a party.
            boolean inParty = Boolean.TRUE.equals(managerClass.getMethod("isInParty", UUID.class)
                    .invoke(manager, player.m_20148_()));
            if (!inParty) {
                return;
            }
            managerClass.getMethod("leaveParty", UUID.class, MinecraftServer.class)
                    .invoke(manager, player.m_20148_(), server);
        } catch (ClassNotFoundException ignored) {
            // JJALM is optional at build/runtime.
        } catch (ReflectiveOperationException exception) {
            if (!partyWarningPrinted) {
                partyWarningPrinted = true;
                System.err.println("[CullingZone] Could not remove Yuji from his JJALM party.");
                exception.printStackTrace();
            }
        }
    }

    @SubscribeEvent
    public static void onGameStartCommand(CommandEvent event) {
        // Example: "/CCGameStart x" becomes "ccgamestart x", whose root is "ccgamestart"; any
        // other root returns at once.
        String command = event.getParseResults().getReader().getString().trim().toLowerCase(Locale.ROOT);
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        int firstSpace = command.indexOf(' ');
        String root = firstSpace < 0 ? command : command.substring(0, firstSpace);
        if (!root.equals("ccgamestart") && !root.equals("ccstartgame")) {
            return;
        }
        // A cancelled command, a parse error or no executable command does not start a new game.
        if (event.isCanceled()
                || !event.getParseResults().getExceptions().isEmpty()
                || event.getParseResults().getContext().getCommand() == null) {
            return;
        }

        MinecraftServer server = event.getParseResults().getContext().getSource().m_81377_();
        // Queued on the server thread, so the new game is set up after this handler returns rather
        // than inside it.
        server.execute(() -> startNewGame(server));
    }

    /**
     * Example: two online players on team2 give teamSizes[1] = 2, so a Yuji on team2 gets a limit
     * of 2. Players offline at the start sync on their next handled event.
     */
    private static void startNewGame(MinecraftServer server) {
        YujiGameData gameData = getGameData(server);
        gameData.epoch++;
        gameData.started = true;
        // Counts from the last game are cleared before recounting, so only currently online
        // players count.
        for (int index = 0; index < gameData.teamSizes.length; index++) {
            gameData.teamSizes[index] = 0;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            int team = getCullingTeamNumber(player);
            if (team >= 1 && team <= 4) {
                gameData.teamSizes[team - 1]++;
            }
        }
        // Marks the record dirty so the new epoch and sizes are written when the world saves.
        gameData.m_77762_();

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            synchronizeGame(player);
        }
    }

    private static void synchronizeGame(ServerPlayer player) {
        YujiGameData gameData = getGameData(player.f_8924_);
        CompoundTag data = getYujiData(player);
        // A tag with no stored epoch always resets, even when the world epoch is 0.
        if (data.m_128441_(GAME_EPOCH) && data.m_128451_(GAME_EPOCH) == gameData.epoch) {
            return;
        }

        data.m_128405_(GAME_EPOCH, gameData.epoch);
        data.m_128405_(FINGERS_CONSUMED, 0);
        data.m_128379_(SPECIAL_GRADE_FINGER_GRANTED, false);
        data.m_128379_(LEFT_JJALM_PARTY, false);

        int team = getCullingTeamNumber(player);
        // The limit is fixed at sync time; a team change later in the same epoch does not update
        // it.
        int fingerLimit = gameData.started && team >= 1 && team <= 4 ? gameData.teamSizes[team - 1] : 0;
        data.m_128405_(FINGER_LIMIT, fingerLimit);
    }

    /**
     * Maps scoreboard team names team1 to team4, ignoring case, to 1 to 4; any other team, or
     * none, gives 0.
     */
    private static int getCullingTeamNumber(ServerPlayer player) {
        Team team = player.m_5647_();
        if (team == null) {
            return 0;
        }
        return switch (team.m_5758_().toLowerCase(Locale.ROOT)) {
            case "team1" -> 1;
            case "team2" -> 2;
            case "team3" -> 3;
            case "team4" -> 4;
            default -> 0;
        };
    }

    /**
     * Missing compounds (NBT type 10) are created on demand, so the returned tag is live and
     * writes to it stay on the player.
     */
    private static CompoundTag getYujiData(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_(PLAYER_PERSISTED, 10)) {
            root.m_128365_(PLAYER_PERSISTED, new CompoundTag());
        }
        CompoundTag persisted = root.m_128469_(PLAYER_PERSISTED);
        if (!persisted.m_128425_(DATA_ROOT, 10)) {
            persisted.m_128365_(DATA_ROOT, new CompoundTag());
        }
        return persisted.m_128469_(DATA_ROOT);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer replacement) {
            // The original's tag is copied, then merged into the replacement, so counters and
            // flags survive death and dimension returns.
            CompoundTag oldData = getYujiData(event.getOriginal()).m_6426_();
            getYujiData(replacement).m_128391_(oldData);
        }
    }

    /**
     * Kept in the overworld's data storage under "culling_yuji_game" and created empty on first
     * use.
     */
    private static YujiGameData getGameData(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                YujiGameData::load,
                YujiGameData::new,
                "culling_yuji_game"
        );
    }

    /**
     * epoch rises by one on each start; teamSizes is indexed by team number minus one.
     */
    public static final class YujiGameData extends SavedData {
        private int epoch;
        private boolean started;
        private final int[] teamSizes = new int[4];

        public static YujiGameData load(CompoundTag tag) {
            YujiGameData data = new YujiGameData();
            data.epoch = tag.m_128451_("Epoch");
            data.started = tag.m_128471_("Started");
            int[] savedTeamSizes = tag.m_128465_("TeamSizes");
            // Copies up to four saved entries; missing ones stay zero and extra ones are ignored.
            for (int index = 0; index < data.teamSizes.length && index < savedTeamSizes.length; index++) {
                data.teamSizes[index] = savedTeamSizes[index];
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("Epoch", epoch);
            tag.m_128379_("Started", started);
            tag.m_128385_("TeamSizes", teamSizes);
            return tag;
        }
    }
}
