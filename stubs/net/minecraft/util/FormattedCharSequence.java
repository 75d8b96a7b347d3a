// Stand-in for the game/Forge class net.minecraft.util.FormattedCharSequence: only the members this mod calls.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text(); // host: the plain characters of this line

    static FormattedCharSequence forward(String text) { // host
        return () -> text;
    }
}
