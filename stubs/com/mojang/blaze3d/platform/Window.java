// Stand-in for the game/Forge class com.mojang.blaze3d.platform.Window: only the members this mod calls.
package com.mojang.blaze3d.platform;

public class Window {
    // No window opens: a fixed 854x480 frame at gui scale 2, so the gui-scaled size is 427x240.
    private final int width = 854;
    private final int height = 480;
    private final double guiScale = 2.0D;

    public int m_85441_() { // getWidth
        return width;
    }

    public int m_85442_() { // getHeight
        return height;
    }

    public int m_85445_() { // getGuiScaledWidth
        return (int) Math.ceil(width / guiScale);
    }

    public int m_85446_() { // getGuiScaledHeight
        return (int) Math.ceil(height / guiScale);
    }

    public double m_85449_() { // getGuiScale
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return m_85445_();
    }

    public int getGuiScaledHeight() {
        return m_85446_();
    }
}
