// Stand-in for the game/Forge class net.minecraft.client.gui.Font: only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    // Fixed-width measure: every character is 6 px wide, a line is 9 px high.
    public static final int CHAR_WIDTH = 6; // host
    public final int f_92710_ = 9; // lineHeight
    private final List<String> drawnInBatch = new ArrayList<>();

    public int m_92895_(String text) { // width
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int m_92852_(Component text) { // width
        return m_92895_(text.getString());
    }

    public String m_92834_(String text, int maxWidth) { // plainSubstrByWidth
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) { // split
        int chars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > chars) {
                    if (line.length() > 0) {
                        lines.add(new Line(line.toString()));
                        line.setLength(0);
                    }
                    lines.add(new Line(word.substring(0, chars)));
                    word = word.substring(chars);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > chars) {
                    lines.add(new Line(line.toString()));
                    line.setLength(0);
                } else if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(new Line(line.toString()));
        }
        return lines;
    }

    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers,
            DisplayMode mode, int backgroundColor, int packedLight) { // drawInBatch: nothing renders, the text is kept
        drawnInBatch.add(text);
        return (int) x + m_92895_(text);
    }

    /** host: the text drawn in the level this frame (labels over entities), cleared when a frame starts */
    public List<String> drawnInBatch() {
        return drawnInBatch;
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    /** One line of text as split() hands it out; GuiGraphics reads its text back. */
    public record Line(String text) implements FormattedCharSequence { // host
        public static String text(FormattedCharSequence sequence) {
            return sequence instanceof Line line ? line.text() : String.valueOf(sequence);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
