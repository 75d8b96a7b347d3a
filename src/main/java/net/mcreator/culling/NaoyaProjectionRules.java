/*
 * Keeps projection bookkeeping by UUID and game tick: per-owner stacks on each target, freezes,
 * immunity after a freeze, and challenge cooldowns. Reaching STACK_LIMIT freezes the target, and
 * release or expire turns that freeze into immunity, during which no stacks or challenges can
 * start. All timing uses the tick values callers pass, and freezes end only through expire or
 * release, so callers must run expire regularly.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class NaoyaProjectionRules {
	public static final int STACK_LIMIT = 6;
	public static final int FREEZE_TICKS = 80;
	public static final int IMMUNITY_TICKS = 200;
	public static final int CHALLENGE_TICKS = 60;
	public static final int CHALLENGE_COOLDOWN_TICKS = 140;

	public record Pair(UUID owner, UUID target) {}

	public record Freeze(UUID owner, long endsAt) {}

	/**
	 * Counts are kept per owner and target pair, so two owners build stacks on one target
	 * separately.
	 */
	private final Map<Pair, Integer> stacks = new HashMap<>();
	/**
	 * One freeze per target, recording the owner who caused it; its presence alone makes
	 * protectedNow true, even past endsAt until expire runs.
	 */
	private final Map<UUID, Freeze> frozen = new HashMap<>();
	private final Map<UUID, Long> immuneUntil = new HashMap<>();
	private final Map<UUID, Long> challengeUntil = new HashMap<>();

	public boolean canChallenge(UUID target, long tick) {
		return !protectedNow(target, tick) && challengeUntil.getOrDefault(target, 0L) <= tick;
	}

	/**
	 * Only a successful call starts the 140-tick cooldown; a challenge begun at tick 500 allows
	 * the next one from tick 640.
	 */
	public boolean beginChallenge(UUID target, long tick) {
		if (!canChallenge(target, tick))
			return false;
		challengeUntil.put(target, tick + CHALLENGE_COOLDOWN_TICKS);
		return true;
	}

	public int challengeCooldownTicks(UUID target, long tick) {
		return (int) Math.max(0L, challengeUntil.getOrDefault(target, 0L) - tick);
	}

	public int stacks(UUID owner, UUID target) {
		return stacks.getOrDefault(new Pair(owner, target), 0);
	}

	public Freeze freeze(UUID target) {
		return frozen.get(target);
	}

	public boolean protectedNow(UUID target, long tick) {
		return frozen.containsKey(target) || immuneUntil.getOrDefault(target, 0L) > tick;
	}

	/**
	 * Returns true only on the call that reaches STACK_LIMIT; 5 stacks plus 3 are capped at 6,
	 * which freezes the target until tick + 80 and wipes every owner's stacks on it.
	 */
	public boolean add(UUID owner, UUID target, int amount, long tick) {
		if (amount <= 0 || protectedNow(target, tick))
			return false;
		Pair pair = new Pair(owner, target);
		int count = Math.min(STACK_LIMIT, stacks(owner, target) + amount);
		stacks.put(pair, count);
		if (count == STACK_LIMIT) {
			frozen.put(target, new Freeze(owner, tick + FREEZE_TICKS));
			stacks.keySet().removeIf(p -> p.target().equals(target));
			return true;
		}
		return false;
	}

	public int immuneTicks(UUID target, long tick) {
		return (int) Math.max(0L, immuneUntil.getOrDefault(target, 0L) - tick);
	}

	/**
	 * Grants immunity only if a freeze was actually removed, counted from the given tick.
	 */
	public void release(UUID target, long tick) {
		if (frozen.remove(target) != null)
			immuneUntil.put(target, tick + IMMUNITY_TICKS);
	}

	/**
	 * Copies the keys first because release removes from frozen during the loop; a freeze ending
	 * at 1080, released by expire(1080), gives immunity until 1280.
	 */
	public void expire(long tick) {
		for (UUID id : new ArrayList<>(frozen.keySet())) {
			if (frozen.get(id).endsAt() <= tick)
				release(id, tick);
		}
		immuneUntil.values().removeIf(end -> end <= tick);
		challengeUntil.values().removeIf(end -> end <= tick);
	}

	/**
	 * Removes data where id is owner or target, including freezes id caused, which end without
	 * granting immunity.
	 */
	public void remove(UUID id) {
		stacks.keySet().removeIf(p -> p.owner().equals(id) || p.target().equals(id));
		frozen.entrySet().removeIf(e -> e.getKey().equals(id) || e.getValue().owner().equals(id));
		immuneUntil.remove(id);
	}

	public void clear() {
		stacks.clear();
		frozen.clear();
		immuneUntil.clear();
		challengeUntil.clear();
	}
}
