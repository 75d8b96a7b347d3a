// Stand-in for the bettercombat mod's WeaponAttributes: a weapon's attack profile (range, category, hands, pose).
package net.bettercombat.api;

public class WeaponAttributes {
    public double attack_range;
    public boolean two_handed;
    public String category;
    public String pose;

    public WeaponAttributes(double attackRange, boolean twoHanded, String category, String pose) {
        this.attack_range = attackRange;
        this.two_handed = twoHanded;
        this.category = category;
        this.pose = pose;
    }

    public double attackRange() {
        return attack_range;
    }

    public boolean isTwoHanded() {
        return two_handed;
    }

    public String category() {
        return category;
    }

    public String pose() {
        return pose;
    }
}
