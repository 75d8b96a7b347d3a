// Stand-in for the game/Forge class net.minecraft.advancements.Criterion: only the members this mod calls.
package net.minecraft.advancements;

/** One named condition of an advancement; the stand-in keeps no trigger. */
public class Criterion {
    public Criterion() {
    }
}
