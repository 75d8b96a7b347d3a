// Stand-in for the game/Forge class net.minecraft.ChatFormatting: only the members this mod calls.
package net.minecraft;

/**
 * Only fourteen constants, unlike Minecraft's enum, which also has further colors, formats and
 * RESET, so values() returns fewer.
 */
public enum ChatFormatting {
    BLACK('0', 0x000000),
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    BOLD('l', null),
    ITALIC('o', null);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    public char getChar() { return code; }
    public boolean m_126664_() { return color != null; } // isColor
    public Integer m_126665_() { return color; } // getColor

    public String toString() { return "\u00a7" + code; }
}
