// Stand-in for the game/Forge class net.minecraft.client.gui.components.EditBox: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;
    private int frame;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94199_(int maxLength) { // setMaxLength
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
    }

    public void m_257771_(Component hint) { // setHint
        this.hint = hint;
    }

    public void m_94151_(Consumer<String> responder) { // setResponder
        this.responder = responder;
    }

    public void m_94144_(String text) { // setValue
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }

    public String m_94155_() { // getValue
        return value;
    }

    public void m_94120_() { // tick (cursor blink)
        frame++;
    }

    private void changed() {
        if (responder != null)
            responder.accept(value);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked: a click inside focuses
        boolean inside = f_93624_ && m_5953_(mouseX, mouseY);
        m_93692_(inside);
        return inside;
    }

    @Override
    public boolean m_5534_(char character, int modifiers) { // charTyped
        if (!m_93696_() || !isActiveHost() || character < ' ' || character == 127 || value.length() >= maxLength)
            return false;
        value = value + character;
        changed();
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed: backspace removes the last character
        if (!m_93696_() || !isActiveHost())
            return false;
        // Only backspace is handled, dropping the last character; the game's EditBox also handles
        // delete, arrows, home, end, select-all, copy, cut and paste, and deletes before the
        // cursor.
        if (keyCode == 259) {
            if (!value.isEmpty()) {
                value = value.substring(0, value.length() - 1);
                changed();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // renderWidget
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), 0xFF000000);
        if (value.isEmpty() && hint != null && !m_93696_())
            graphics.m_280614_(font, hint, m_252754_() + 4, m_252907_() + (m_93694_() - 8) / 2, 0xFF707070, true);
        else
            graphics.m_280056_(font, value, m_252754_() + 4, m_252907_() + (m_93694_() - 8) / 2, 0xFFE0E0E0, true);
    }
}
