// Stand-in for the game/Forge class net.minecraft.network.chat.MutableComponent: only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public String getTranslationKey() { return key; } // host

    public Style m_7383_() { return style; } // getStyle
    public List<Component> m_7360_() { return siblings; } // getSiblings

    public MutableComponent m_6270_(Style style) { this.style = style; return this; } // setStyle
    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; } // append
    public MutableComponent append(Component sibling) { return m_7220_(sibling); }
    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); } // append
    public MutableComponent append(String text) { return m_130946_(text); }
    public MutableComponent m_130938_(UnaryOperator<Style> op) { return m_6270_(op.apply(style)); } // withStyle
    public MutableComponent withStyle(UnaryOperator<Style> op) { return m_130938_(op); }
    public MutableComponent m_130940_(ChatFormatting formatting) { return m_6270_(style.m_131157_(formatting)); } // withStyle
    public MutableComponent withStyle(ChatFormatting formatting) { return m_130940_(formatting); }

    public MutableComponent m_130944_(ChatFormatting... formats) { // withStyle
        for (ChatFormatting f : formats) style = style.m_131157_(f);
        return this;
    }

    public MutableComponent m_6881_() { // copy
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public String getString() {
        StringBuilder out = new StringBuilder();
        if (text != null) {
            out.append(text);
        } else {
            // A translatable component prints its key and then each argument after a space, where
            // the game looks the key up in the language table and fills in its placeholders.
            out.append(key);
            for (Object arg : args) out.append(' ').append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    /**
     * The game's toString gives a debug form, not the plain string.
     */
    public String toString() { return getString(); }
}
