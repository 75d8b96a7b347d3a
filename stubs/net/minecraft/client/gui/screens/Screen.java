// Stand-in for the game/Forge class net.minecraft.client.gui.screens.Screen: only the members this mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * The SRG members hold the behaviour. The Mojang-named ones (used by CharacterDraftClient)
 * delegate to them, and the host calls the Mojang names, so an override by either name is reached.
 */
public abstract class Screen {
    protected final Component f_96539_; // title
    public Minecraft f_96541_; // minecraft
    protected Font f_96547_; // font
    public int f_96543_; // width
    public int f_96544_; // height
    protected Font font; // Mojang name of f_96547_
    public int width; // Mojang name of f_96543_
    public int height; // Mojang name of f_96544_
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public List<AbstractWidget> children() { // host: the widgets added, in order
        return children;
    }

    public void m_6575_(Minecraft minecraft, int width, int height) { // init
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.font = f_96547_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        this.width = width;
        this.height = height;
        m_169413_();
        focused = null;
        init();
    }

    protected void m_7856_() { // init
    }

    protected void init() {
        m_7856_();
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) { // addRenderableWidget
        children.add(widget);
        return widget;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        return m_142416_(widget);
    }

    public void m_7522_(AbstractWidget widget) { // setFocused
        if (focused != null && focused != widget)
            focused.m_93692_(false);
        focused = widget;
        if (widget != null)
            widget.m_93692_(true);
    }

    protected void m_169411_(AbstractWidget widget) { // removeWidget
        children.remove(widget);
        if (focused == widget)
            focused = null;
    }

    protected void m_169413_() { // clearWidgets
        children.clear();
        focused = null;
    }

    // rendering: records into the GuiGraphics
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // render
        for (AbstractWidget widget : new ArrayList<>(children))
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public void m_280273_(GuiGraphics graphics) { // renderBackground
        // Always draws this gradient; the game's Screen draws it only while a level is loaded and
        // otherwise draws the dirt background.
        graphics.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
    }

    // ticking and closing
    public void m_86600_() { // tick
    }

    public void tick() {
        m_86600_();
    }

    public boolean m_7043_() { // isPauseScreen
        return true;
    }

    public boolean isPauseScreen() {
        return m_7043_();
    }

    public boolean m_6913_() { // shouldCloseOnEsc
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return m_6913_();
    }

    public void m_7379_() { // onClose
        f_96541_.m_91152_(null);
    }

    public void onClose() {
        m_7379_();
    }

    public void m_7861_() { // removed
    }

    public void removed() {
        m_7861_();
    }

    // input: the host calls the Mojang names
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        // The game's Screen also moves focus with Tab and the arrow keys before passing a key on;
        // here any key other than Escape goes only to the focused widget.
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return m_7933_(keyCode, scanCode, modifiers);
    }

    public boolean m_5534_(char character, int modifiers) { // charTyped
        return focused != null && focused.m_5534_(character, modifiers);
    }

    public boolean charTyped(char character, int modifiers) {
        return m_5534_(character, modifiers);
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) { // mouseClicked
        for (AbstractWidget widget : new ArrayList<>(children)) {
            if (widget.m_6375_(mouseX, mouseY, button)) {
                m_7522_(widget);
                return true;
            }
        }
        return false;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return m_6375_(mouseX, mouseY, button);
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) { // mouseScrolled
        for (AbstractWidget widget : new ArrayList<>(children))
            if (widget.m_5953_(mouseX, mouseY) && widget.m_6050_(mouseX, mouseY, delta))
                return true;
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return m_6050_(mouseX, mouseY, delta);
    }
}
