/*
 * Holds the trial's fixed numbers and the pure functions that use them: choice ids 0 to 2, verdict
 * ids, phase lengths in ticks, and a script for each pair of answers. Out-of-range input makes
 * name, finalVerdict and dialogue throw IllegalArgumentException rather than return a value.
 */
package net.mcreator.culling;

// Judgment rules for the trial: choice names, verdicts and dialogue.
public final class HigurumaTrialRules {
	/**
	 * Choices are contiguous from 0 to 2, so valid is a range check and dialogue can index a pair
	 * as higuruma * 3 + defendant.
	 */
	public static final int SILENCE = 0;
	public static final int DENIAL = 1;
	public static final int CONFESS = 2;

	/**
	 * Verdict ids that finalVerdict picks from the number of matched rounds.
	 */
	public static final int INNOCENT = 0;
	public static final int CONFISCATION = 1;
	public static final int DEATH_PENALTY = 2;

	// Eight seconds to prepare, then ten seconds to answer.
	public static final int PREPARATION_TICKS = 8 * 20;
	public static final int CHOICE_TICKS = 10 * 20;

	public static boolean valid(int choice) {
		return choice >= SILENCE && choice <= CONFESS;
	}

	public static String name(int choice) {
		return switch (choice) {
			case SILENCE -> "Silence";
			case DENIAL -> "Denial";
			case CONFESS -> "Confess";
			default -> throw new IllegalArgumentException("Invalid trial choice");
		};
	}

	// Silence against Confess is an immediate death penalty.
	public static boolean immediateDeathPenalty(int higuruma, int defendant) {
		return higuruma == SILENCE && defendant == CONFESS;
	}

	/**
	 * Example: 1 match gives CONFISCATION and 0 gives DEATH_PENALTY.
	 */
	public static int finalVerdict(int matches) {
		if (matches < 0 || matches > 2)
			throw new IllegalArgumentException("Invalid match count");
		return matches == 2 ? INNOCENT : matches == 1 ? CONFISCATION : DEATH_PENALTY;
	}

	// Speaker codes: H = Higuruma, D = defendant, J = Judgeman.
	public static String[][] dialogue(int higuruma, int defendant) {
		if (!valid(higuruma) || !valid(defendant))
			throw new IllegalArgumentException("Invalid choices");
		// Silence against Confess, the immediateDeathPenalty pair, gets its own three-line script.
		// Index 2 is therefore absent from the switch, and default is unreachable once valid has
		// passed.
		if (higuruma == SILENCE && defendant == CONFESS)
			return new String[][] {{"D", "Let's get this over with."}, {"H", "...?!"},
					{"J", "GUILTY. CONFISCATION! DEATH PENALTY."}};
		// Example: Denial against Confess gives 1 * 3 + 2 = 5.
		String[] lines = switch (higuruma * 3 + defendant) {
			case 0 -> new String[] {"...", "...", "Very well."};
			case 1 -> new String[] {"...", "I had nothing to do with this!", "Do you have evidence to support that?"};
			case 3 -> new String[] {"The evidence doesn't support that version of events.", "...", "Nothing to say in your defense?"};
			case 4 -> new String[] {"There are serious inconsistencies in this case.", "Because the accusations are false!", "Then perhaps there's more to this than the court was led to believe."};
			case 5 -> new String[] {"Your story doesn't add up.", "Because I haven't told you everything.", "Then you should have been honest from the beginning."};
			case 6 -> new String[] {"This is your opportunity to tell the court what really happened.", "...", "I see. You'd rather keep it to yourself."};
			case 7 -> new String[] {"It's not too late to come clean.", "I have nothing to confess!", "I wouldn't be so certain of that."};
			case 8 -> new String[] {"Everything points to you being guilty.", "That's because I haven't shown you this evidence.", "What?! You've been hiding that all along!"};
			default -> throw new IllegalArgumentException();
		};
		// Each regular script runs H, D, H, then the Judgeman, who says INNOCENT only when the
		// answers match.
		return new String[][] {{"H", lines[0]}, {"D", lines[1]}, {"H", lines[2]},
				{"J", higuruma == defendant ? "INNOCENT." : "GUILTY."}};
	}

	private HigurumaTrialRules() {
	}
}
