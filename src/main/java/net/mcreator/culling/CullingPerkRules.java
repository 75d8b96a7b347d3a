/*
 * Holds the rules for a player's three perk slots: picking them, unlocking them through
 * milestones, rerolling, and migrating older rewards. State is immutable. Transitions return the
 * same instance when nothing changes, and otherwise return a copy with revision raised by one,
 * which claim and reroll compare to reject stale requests. Milestone bits 1, 2 and 4 unlock slots
 * 0, 1 and 2, and rerolls are capped at 2.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public final class CullingPerkRules {
    private CullingPerkRules() {
    }

    /**
     * Only slot 0's pool admits starting-only perks, and each draw excludes earlier picks, so the
     * three are distinct. A new state starts at revision 0 with nothing unlocked and one reroll.
     */
    public static State initial(int game, String character, String tier, Random random) {
        ArrayList<String> slots = new ArrayList<String>();
        for (int i = 0; i < 3; ++i) {
            List<String> pool = CullingPerkRules.pool(character, tier, slots, i == 0);
            if (pool.isEmpty()) {
                throw new IllegalStateException("No eligible perks");
            }
            slots.add(pool.get(random.nextInt(pool.size())));
        }
        return new State(UUID.randomUUID(), game, 0, character, tier, slots, 0, 1);
    }

    public static List<String> pool(String character, String tier, Collection<String> excluded, boolean starting) {
        return CullingPerkCatalog.ALL.stream().filter(p -> p.rollable() && p.eligible(character, tier) && (!p.startingOnly() || starting) && !excluded.contains(p.id())).map(CullingPerkCatalog.Perk::id).toList();
    }

    public static State progress(State s, boolean grade1, boolean special, double mastery) {
        boolean startsWithPotentialMan = s.slots().get(0).equals("potential_man");
        // Bits are only ever added. For example, with milestones 0, slot 0 not potential_man,
        // grade1 true and mastery 8000, the result is 1|4 = 5. A potential_man slot 0 never gets
        // bit 1 here.
        int milestones = s.milestones() | (!startsWithPotentialMan && (grade1 || special) ? 1 : 0) | (special ? 2 : 0) | (!Double.isFinite(mastery) || !(mastery >= 7000.0) ? 0 : 4);
        if (milestones == s.milestones()) {
            return s;
        }
        // A reroll is granted only when slot 0 becomes unlocked in this call.
        boolean hasNewReroll = (milestones & 1) != 0 && !s.unlocked(0);
        return new State(s.roll(), s.game(), s.revision() + 1, s.character(), s.tier(), s.slots(), milestones, Math.min(2, s.rerolls() + (hasNewReroll ? 1 : 0)));
    }

    public static State migrateRerollRewards(State s) {
        // Spent is how far rerolls falls below the count of bits 2 and 4. For example, with
        // milestones 6, rerolls 1 and slot 0 locked and not potential_man, eligible is 2, spent is
        // 1, earned is 1, and the result is 0.
        int eligible = Integer.bitCount(s.milestones() & 6);
        int spent = Math.max(0, eligible - s.rerolls());
        int earned = 1 + (!s.unlocked(0) && !s.slots().get(0).equals("potential_man") ? 0 : 1);
        int rerolls = Math.max(0, Math.min(2, earned - spent));
        return rerolls == s.rerolls() ? s : new State(s.roll(), s.game(), s.revision() + 1, s.character(), s.tier(), s.slots(), s.milestones(), rerolls);
    }

    public static State claimPotentialMan(State s, int slot, UUID roll, int revision) {
        // Only an unclaimed potential_man in slot 0, with matching roll and revision, qualifies;
        // claiming unlocks slot 0 and adds one reroll.
        if (slot != 0 || !s.slots().get(0).equals("potential_man") || s.unlocked(0) || !s.roll().equals(roll) || s.revision() != revision) {
            return s;
        }
        return new State(s.roll(), s.game(), s.revision() + 1, s.character(), s.tier(), s.slots(), s.milestones() | 1, Math.min(2, s.rerolls() + 1));
    }

    public static State migratePotentialManClaim(State s) {
        if (!s.slots().get(0).equals("potential_man") || s.unlocked(0)) {
            return s;
        }
        // Unlocks slot 0 without granting a reroll.
        return new State(s.roll(), s.game(), s.revision() + 1, s.character(), s.tier(), s.slots(), s.milestones() | 1, s.rerolls());
    }

    public static State reroll(State s, int slot, UUID roll, int revision, Random random) {
        if (slot < 0 || slot >= 3 || s.unlocked(slot) || s.rerolls() == 0 || !s.roll().equals(roll) || s.revision() != revision) {
            return s;
        }
        // Excluding all three current ids, including the one being replaced, guarantees a
        // different perk, and starting-only perks are never offered.
        List<String> pool = CullingPerkRules.pool(s.character(), s.tier(), s.slots(), false);
        if (pool.isEmpty()) {
            return s;
        }
        ArrayList<String> slots = new ArrayList<String>(s.slots());
        slots.set(slot, pool.get(random.nextInt(pool.size())));
        return new State(s.roll(), s.game(), s.revision() + 1, s.character(), s.tier(), slots, s.milestones(), s.rerolls() - 1);
    }

    public static String requirement(int slot) {
        return switch (slot) {
            case 0 -> "Grade 1";
            case 1 -> "Special Grade";
            case 2 -> "7,000 technique mastery";
            default -> "Unknown";
        };
    }

    public static record State(UUID roll, int game, int revision, String character, String tier, List<String> slots, int milestones, int rerolls) {
        public State(UUID roll, int game, int revision, String character, String tier, List<String> slots, int milestones, int rerolls) {
            // Copies slots into an immutable list, then requires three distinct ids that
            // CullingPerkCatalog knows.
            slots = List.copyOf(slots);
            if (slots.size() != 3 || new HashSet<>(slots).size() != 3) {
                throw new IllegalArgumentException("Three different perks required");
            }
            if (milestones < 0 || milestones > 7 || rerolls < 0 || rerolls > 2) {
                throw new IllegalArgumentException("Invalid perk progress");
            }
            for (String id : slots) {
                if (CullingPerkCatalog.get(id) != null) continue;
                throw new IllegalArgumentException("Unknown perk: " + id);
            }
            this.roll = roll;
            this.game = game;
            this.revision = revision;
            this.character = character;
            this.tier = tier;
            this.slots = slots;
            this.milestones = milestones;
            this.rerolls = rerolls;
        }

        public boolean unlocked(int slot) {
            // Slot n is unlocked when bit 1 << n is set; for example, milestones 5 unlocks slots 0
            // and 2.
            return slot >= 0 && slot < 3 && (this.milestones & 1 << slot) != 0;
        }

        public boolean has(String id) {
            // Because ids are distinct, indexOf finds the only slot holding the perk, which counts
            // only if that slot is unlocked.
            int index = this.slots.indexOf(id);
            return index >= 0 && this.unlocked(index);
        }
    }
}
