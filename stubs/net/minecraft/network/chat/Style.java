// Stand-in for the game/Forge class net.minecraft.network.chat.Style: only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class Style {
    public static final Style f_131099_ = new Style(null, null, null); // EMPTY

    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;

    private Style(Integer color, Boolean bold, Boolean italic) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
    }

    public Integer getColorValue() { return color; } // host

    public Style m_178520_(int rgb) { return new Style(rgb, bold, italic); } // withColor
    public Style m_131140_(ChatFormatting formatting) { return m_131157_(formatting); } // withColor
    public Style m_131136_(Boolean bold) { return new Style(color, bold, italic); } // withBold
    public Style m_131155_(Boolean italic) { return new Style(color, bold, italic); } // withItalic
    public Style withItalic(Boolean italic) { return m_131155_(italic); }

    public Style m_131157_(ChatFormatting formatting) { // applyFormat
        if (formatting.m_126664_()) return new Style(formatting.m_126665_(), bold, italic);
        if (formatting == ChatFormatting.BOLD) return new Style(color, true, italic);
        if (formatting == ChatFormatting.ITALIC) return new Style(color, bold, true);
        return this;
    }
}
