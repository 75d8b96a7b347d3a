// Stand-in for the bettercombat mod's AttributesContainer: a weapon-attributes entry, with an optional parent preset.
package net.bettercombat.api;

public class AttributesContainer {
    private final String parent;
    private final WeaponAttributes attributes;

    public AttributesContainer(String parent, WeaponAttributes attributes) {
        this.parent = parent;
        this.attributes = attributes;
    }

    public String parent() {
        return parent;
    }

    public WeaponAttributes attributes() {
        return attributes;
    }
}
