/*
 * Watches executed commands for /ccgamestart or /ccstartgame and, when one parses cleanly, queues
 * a timed series of 23 purple chat lines, each with a button click sound for all players. A
 * grace-period announcement with a level-up sound follows at the end. The two death-rule lines
 * change with the best-of-three setting, which is read once when the sequence is scheduled.
 */
package net.mcreator.culling;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Plays the timed intro chat sequence after `/ccgamestart` or `/ccstartgame`. */
@Mod.EventBusSubscriber(modid = "culling", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GameStartIntroSystem {
	/**
	 * Delays passed to CullingMod.queueServerWork, one per message by index. MESSAGE_TICKS,
	 * CLICK_ON and the array from createMessages must all keep the same length, 23. Adding a
	 * message means adding an entry to each array, or the loop goes out of bounds.
	 */
	private static final int[] MESSAGE_TICKS = {
			80, 122, 174, 241, 316, 356, 409, 481, 521, 609, 704, 779,
			821, 928, 984, 1037, 1077, 1123, 1199, 1265, 1334, 1390, 1430
	};
	/**
	 * Chooses the click_on (true) or click_off (false) button sound played with the message at the
	 * same index.
	 */
	private static final boolean[] CLICK_ON = {
			false, false, true, true, false, true, false, true, true, false, true, false,
			false, true, true, false, false, true, false, true, true, true, false
	};
	/**
	 * Queued after the last message delay of 1430, so the grace notice comes 80 ticks after the
	 * final line.
	 */
	private static final int GRACE_MESSAGE_TICKS = 1510;

	private GameStartIntroSystem() {
	}

	/**
	 * With receiveCanceled false, a command canceled by an earlier listener never starts the
	 * intro.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
	public static void onCommand(CommandEvent event) {
		String command = event.getParseResults().getReader().getString().trim();
		if (command.startsWith("/"))
			command = command.substring(1);
		// The root is the first whitespace-separated token, lowercased. For example, "/CCStartGame
		// extra" gives "ccstartgame", which matches.
		String root = command.isEmpty() ? "" : command.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
		if (!root.equals("ccgamestart") && !root.equals("ccstartgame"))
			return;
		// Input with parse errors, or input that resolved to no executable command, does not
		// schedule the intro.
		if (!event.getParseResults().getExceptions().isEmpty() || event.getParseResults().getContext().getCommand() == null)
			return;
		MinecraftServer server = event.getParseResults().getContext()
				.getSource().m_81377_();
		scheduleIntro(server);
	}

	private static void scheduleIntro(MinecraftServer server) {
		// The mode is read once here, so changing best-of-three mid-sequence does not change lines
		// already built.
		boolean bestOfThree = BestOfThreeSystem.isBestOfThreeEnabled(server);
		Component[] messages = createMessages(bestOfThree);
		for (int i = 0; i < messages.length; i++) {
			// A separate effectively-final copy of i is needed for the lambda to capture.
			int messageIndex = i;
			CullingMod.queueServerWork(MESSAGE_TICKS[messageIndex], () -> {
				broadcast(server, messages[messageIndex]);
				playButtonClick(server, CLICK_ON[messageIndex]);
			});
		}
		CullingMod.queueServerWork(GRACE_MESSAGE_TICKS, () -> {
			broadcast(server, Component.m_237113_(
							"Grace period active! Players will be unable to hit each other until the border starts closing.")
					.m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD));
			// The level-up sound is played at each player's own position through an execute-as-all
			// command.
			runSilentCommand(server,
					"execute as @a at @s run playsound minecraft:entity.player.levelup master @s ~ ~ ~ 1 1");
		});
	}

	private static Component[] createMessages(boolean bestOfThree) {
		ChatFormatting p = ChatFormatting.DARK_PURPLE;
		Component deathRule = purple(bestOfThree
				? "If you die while fighting another player, you\u2019re out for the round."
				: "If an enemy player kills you, your team loses one life.");
		Component otherDeathRule = purple(bestOfThree
				? "If something else kills you, youll have another chance at life."
				: "If something else kills you\u2026 well, at least you didn't cost your team anything.");
		// Built from three parts so that only "three lives" is bold inside an otherwise plain
		// purple line.
		MutableComponent livesMessage = Component.m_237113_("Each of you is worth ")
				.m_130940_(p);
		livesMessage.m_7220_(Component.m_237113_("three lives")
				.m_130944_(p, ChatFormatting.BOLD));
		livesMessage.m_7220_(Component.m_237113_(" to your team.").m_130940_(p));
		return new Component[]{
				purple("Hey there, little sorcerers."),
				purple("I\u2019m sure you\u2019re all eager to get started."),
				purple("I've just got a few things to say first."),
				livesMessage,
				purple("Lets try to make them count."),
				purple("I\u2019ve made your worlds fairly large."),
				purple("Plenty of room to explore, get stronger\u2026 maybe find something useful?"),
				purple("Who knows."),
				deathRule,
				otherDeathRule,
				purple("You\u2019ll also have a little tool to find your teammates."),
				purple("Very convenient. Don\u2019t lose it."),
				purple("Just don\u2019t expect it to work while you\u2019re fighting a player\u2026 or if they\u2019re already dead."),
				purple("Eventually, the map will start closing in."),
				purple("I\u2019ll let you know when it happens."),
				purple("The speed is unpredictable, though."),
				purple("Wouldn\u2019t want things getting too comfortable."),
				purple("Once the last team is standing, the next stage will begin."),
				purple("Smaller map... Less time... you know how it is."),
				purple("And if you die while the map is closing in\u2026"),
				purple("Don\u2019t expect me to bring you back."),
				purpleBold("Let\u2019s have some fun."),
				purpleBold("Try to not disappoint me.")
		};
	}

	private static MutableComponent purple(String text) {
		return Component.m_237113_(text).m_130940_(ChatFormatting.DARK_PURPLE);
	}

	private static MutableComponent purpleBold(String text) {
		return Component.m_237113_(text)
				.m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
	}

	private static void broadcast(MinecraftServer server, Component message) {
		server.m_6846_().m_240416_(message, false);
	}

	private static void playButtonClick(MinecraftServer server, boolean clickOn) {
		String sound = clickOn
				? "minecraft:block.bamboo_wood_button.click_on"
				: "minecraft:block.bamboo_wood_button.click_off";
		runSilentCommand(server,
				"execute as @a at @s run playsound " + sound + " master @s ~ ~ ~ 1 1");
	}

	/**
	 * Commands run with the server's m_129893_ source raised to permission level 4 through
	 * m_81325_(4).
	 */
	private static void runSilentCommand(MinecraftServer server, String command) {
		server.m_129892_().m_230957_(server.m_129893_()
				.m_81325_(4).m_81324_(), command);
	}
}
