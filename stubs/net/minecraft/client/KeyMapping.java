// Stand-in for the game/Forge class net.minecraft.client.KeyMapping: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Holds one binding's key, down state and pending click count, driven by press() and release(),
 * which post Forge input events; unlike the game, the constructor registers nothing in a static
 * table.
 */
public class KeyMapping {
    private final String name;
    private String f_90815_; // category; moved by reflection (CullingKeybindCategories)
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.m_84895_(keyCode);
        this.f_90815_ = category;
    }

    public String m_90860_() { // getName
        return name;
    }

    public String m_90858_() { // getCategory
        return f_90815_;
    }

    public boolean m_90857_() { // isDown
        return down;
    }

    public boolean m_90859_() { // consumeClick
        if (clickCount == 0)
            return false;
        clickCount--;
        return true;
    }

    public boolean consumeClick() {
        return m_90859_();
    }

    public boolean m_90832_(int keyCode, int scanCode) { // matches
        if (keyCode == -1)
            return key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scanCode;
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
    }

    public boolean m_90830_(int button) { // matchesMouse
        return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button;
    }

    /**
     * Mouse buttons read "Button n" here, not the game's translated names.
     */
    public Component m_90863_() { // getTranslatedKeyMessage
        int value = key.m_84873_();
        if (key.m_84868_() == InputConstants.Type.KEYSYM && value > 32 && value < 127)
            return Component.m_237113_(String.valueOf((char) value));
        if (key.m_84868_() == InputConstants.Type.MOUSE)
            return Component.m_237113_("Button " + (value + 1));
        return Component.m_237113_(key.m_84874_());
    }

    public void press() { // host: the key goes down, as GLFW would report it
        down = true;
        clickCount++;
        post(1);
    }

    public void release() { // host: the key comes up
        down = false;
        post(0);
    }

    public void releaseQuietly() { // host: as the game releases every key when a screen opens (no event)
        down = false;
        clickCount = 0;
    }

    private void post(int action) {
        if (key.m_84868_() == InputConstants.Type.MOUSE)
            MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(key.m_84873_(), action, 0));
        else
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key.m_84868_() == InputConstants.Type.KEYSYM ? key.m_84873_() : -1,
                    key.m_84868_() == InputConstants.Type.SCANCODE ? key.m_84873_() : 0, action, 0));
    }

    @Override
    public String toString() {
        return name;
    }
}
