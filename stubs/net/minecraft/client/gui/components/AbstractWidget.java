// Stand-in for the game/Forge class net.minecraft.client.gui.components.AbstractWidget: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Keeps a widget's bounds, message and flags; a left click inside the bounds while active and
 * visible runs m_5716_, and render sets the hover flag before m_87963_.
 */
public abstract class AbstractWidget {
    private int x;
    private int y;
    protected int f_93618_; // width
    protected int f_93619_; // height
    private Component message;
    protected boolean f_93622_; // isHovered
    public boolean f_93623_ = true; // active
    public boolean active = true; // Mojang name of f_93623_ (CharacterDraftClient); a widget acts only while both are set
    public boolean f_93624_ = true; // visible
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    public int m_252754_() { // getX
        return x;
    }

    public int m_252907_() { // getY
        return y;
    }

    public int m_5711_() { // getWidth
        return f_93618_;
    }

    public int m_93694_() { // getHeight
        return f_93619_;
    }

    public Component m_6035_() { // getMessage
        return message;
    }

    public void m_93666_(Component message) { // setMessage
        this.message = message;
    }

    public void setMessage(Component message) {
        m_93666_(message);
    }

    public boolean isActiveHost() { // host: f_93623_ and its Mojang twin active
        return f_93623_ && active;
    }

    public boolean m_198029_() { // isHoveredOrFocused
        return f_93622_ || focused;
    }

    public boolean m_93696_() { // isFocused
        return focused;
    }

    public void m_93692_(boolean focused) { // setFocused
        this.focused = focused;
    }

    public boolean m_5953_(double mouseX, double mouseY) { // isMouseOver
        return isActiveHost() && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // render
        if (!f_93624_)
            return;
        f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick); // renderWidget

    public void m_5716_(double mouseX, double mouseY) { // onClick
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked
        // Unlike the game, no click sound plays here before m_5716_.
        if (!isActiveHost() || !f_93624_ || button != 0 || !m_5953_(mouseX, mouseY))
            return false;
        m_5716_(mouseX, mouseY);
        return true;
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        return false;
    }

    public boolean m_5534_(char character, int modifiers) { // charTyped
        return false;
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) { // mouseScrolled
        return false;
    }
}
