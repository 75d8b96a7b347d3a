/*
 * Client side of the perk system: it draws a three-slot perk strip on the HUD, opens a menu when
 * OPEN is pressed, and hosts screens for character stats, perk cards with rerolls, a searchable
 * index and a reroll confirmation. accept stores the latest CullingPerkNetwork.Snapshot and the
 * player tick it arrived on in static fields, and the HUD, every screen and every card read from
 * those fields. The client tick handler clears that state when there is no level or player,
 * re-requests index data every 20 ticks while IndexScreen is shown, and turns OPEN presses into a
 * MenuScreen plus a CullingPerkNetwork.open request. A reroll goes from confirmReroll to
 * RerollConfirmation, then back to startReroll, which sends the request; later snapshots reach
 * receiveReroll, which drives the spin animation.
 */
package net.mcreator.culling;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Holds only static state, the two event subscribers and the nested screens, and the private
 * constructor at the end keeps it from being instantiated.
 */
public final class CullingPerkClient {

    /**
     * Defaults to the P key under the "Culling Zones" category. The same mapping opens the menu in
     * Events.tick, closes any CzScreen in its key handler, and is passed to the weapon index as a
     * key predicate.
     */
    private static final KeyMapping OPEN = new KeyMapping(
            "Character & Perks", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_P, "Culling Zones");

    /**
     * Latest snapshot from the server. It is null until accept first runs and is reset to null by
     * tick when the level or player is missing, so every reader checks for null before using it.
     */
    private static CullingPerkNetwork.Snapshot snapshot;
    /**
     * Player tick count when the snapshot arrived. The HUD subtracts it from the current tick
     * count to count Remaining and Cooldown down locally between snapshots.
     */
    private static int receivedAt;

    /**
     * The "Index" compound from the last snapshot that carried one. IndexScreen compares it by
     * reference against renderedIndex, so replacing this tag makes an open index rebuild its list.
     */
    private static CompoundTag indexData = new CompoundTag();
    /**
     * Player tick count of the last index request. It throttles automatic refreshes to one every
     * 20 ticks and is primed by the IndexScreen constructor.
     */
    private static int indexRefreshTick;

    /**
     * Subscribes on the mod bus, client side only, so OPEN is registered once during key-mapping
     * registration.
     */
    @Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            event.register(OPEN);
        }
    }

    /**
     * Subscribes on the Forge event bus for the per-frame HUD pass and the per-tick client work.
     */
    @Mod.EventBusSubscriber(modid = "culling", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Events {
        /**
         * Draws nothing unless player and level are present, the f_92062_ flag and the m_5833_
         * check are both false, and a snapshot with a state exists. All tile sizes below are in
         * scaled GUI units.
         */
        @SubscribeEvent
        public static void hud(RenderGuiEvent.Post event) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_()
                    || snapshot == null || snapshot.state() == null) return;
            GuiGraphics g = event.getGuiGraphics();
            Window w = mc.m_91268_();
            int screenWidth = w.m_85445_();
            int screenHeight = w.m_85446_();
            double scale = w.m_85449_();
            // Base tile size shrinks as the GUI scale grows: 56 at scale 1 or below, 52 up to
            // scale 2, and 48 above that.
            int base = scale <= 1.0D ? 56 : scale <= 2.0D ? 52 : 48;
            int gap = 6;
            // Shrinks the tile so three tiles and two 6-unit gaps fit into the width minus 16,
            // with a floor of 1. For example, a 160-wide screen gives (160-16-12)/3 = 44, so side
            // becomes 44 instead of 52.
            int side = Math.min(base, Math.max(1, (screenWidth - 16 - gap * 2) / 3));
            int total = side * 3 + gap * 2;
            // Right-aligns the strip 10 units left of a point 91 left of centre. For example,
            // width 640 with side 52 gives total 168 and x = 320-91-168-10 = 51, with y sitting 7
            // units above the bottom edge.
            int x = screenWidth / 2 - 91 - total - 10;
            int y = screenHeight - side - 7;
            // When the strip would start left of 8, it is pinned to x = 8 and lifted 62 units
            // above the bottom instead of 7. y is floored at 0 so short screens keep it visible.
            if (x < 8) {
                x = 8;
                y = Math.max(0, screenHeight - side - 62);
            }
            for (int slot = 0; slot < 3; slot++) {
                // Each slot's perk id comes from the state, and its live values come from the HUD
                // compound keyed by that perk id, so two slots holding the same perk would share
                // one compound.
                CullingPerkCatalog.Perk perk = CullingPerkCatalog.get(snapshot.state().slots().get(slot));
                boolean unlocked = snapshot.state().unlocked(slot);
                CompoundTag info = snapshot.hud().m_128469_(perk.id());
                // Ticks elapsed since the snapshot arrived, floored at 0 so a current tick count
                // below receivedAt never adds time. Both timers are also floored at 0.
                int age = Math.max(0, mc.f_91074_.f_19797_ - receivedAt);
                int remaining = Math.max(0, info.m_128451_("Remaining") - age);
                int cooldown = Math.max(0, info.m_128451_("Cooldown") - age);
                // A perk is lit when its slot is unlocked and Active is set. If Timed is set, it
                // additionally needs time left, so a timed perk goes dim locally once its
                // countdown reaches zero even before a new snapshot arrives.
                boolean active = unlocked && info.m_128471_("Active")
                        && (!info.m_128471_("Timed") || remaining > 0);
                int tileX = x + slot * (side + gap);
                // Inactive or locked tiles are drawn at 0.28 brightness.
                drawIcon(g, perk, tileX, y, side, active ? 1.0F : 0.28F);
                if (!unlocked) {
                    drawHudLabel(g, "LOCK", tileX + side / 2, y + side - 11, -5922422);
                } else if (cooldown > 0 || remaining > 0) {
                    // Shows the remaining duration while an active perk is running, and the
                    // cooldown otherwise. Ticks become whole seconds rounded up at 20 per second:
                    // 21 ticks gives (21+19)/20 = 2s and 20 ticks gives 1s.
                    int shown = active && remaining > 0 ? remaining : cooldown;
                    if (shown > 0) drawHudLabel(g, ((shown + 19) / 20) + "s", tileX + side / 2, y + side - 11, -1);
                }
                // Only the stand_proud perk gets a level badge, and only for a positive Level,
                // placed near the tile's top-right corner.
                if (unlocked && perk.id().equals("stand_proud") && info.m_128451_("Level") > 0) {
                    drawHudLabel(g, Integer.toString(info.m_128451_("Level")), tileX + side - 7, y + 2, -10929);
                }
            }
        }

        /**
         * Runs only in the END phase, so it sees the results of that tick.
         */
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft mc = Minecraft.m_91087_();
            // With no level or player, all cached data is dropped and pending OPEN presses are
            // drained by looping on m_90859_, so presses made while no world is loaded do not open
            // the menu later.
            if (mc.f_91073_ == null || mc.f_91074_ == null) {
                snapshot = null;
                indexData = new CompoundTag();
                indexRefreshTick = 0;
                while (OPEN.m_90859_()) {
                }
                return;
            }
            // While IndexScreen is current, the index is re-requested once 20 or more ticks have
            // passed since indexRefreshTick.
            if (mc.f_91080_ instanceof IndexScreen && mc.f_91074_.f_19797_ - indexRefreshTick >= 20) {
                indexRefreshTick = mc.f_91074_.f_19797_;
                CullingPerkNetwork.index();
            }
            // Every queued press is drained, but a MenuScreen is set only when f_91080_ is null,
            // so presses made while any other screen is shown are discarded. The screen is set
            // before open() asks the server for a fresh snapshot.
            while (OPEN.m_90859_()) {
                if (mc.f_91080_ == null) {
                    mc.m_91152_(new MenuScreen());
                    CullingPerkNetwork.open();
                }
            }
        }
    }

    /**
     * Snapshots that arrive without a player or level are ignored entirely. Otherwise the whole
     * snapshot replaces the previous one, while indexData is replaced only when the character info
     * carries an Index key, so other snapshots keep the old index.
     */
    public static void accept(CullingPerkNetwork.Snapshot message) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        snapshot = message;
        receivedAt = mc.f_91074_.f_19797_;
        if (message.characterInfo().m_128441_("Index"))
            indexData = message.characterInfo().m_128469_("Index");
        // An open request shows the menu unless one of this class's screens is already up. If the
        // current screen is a PerksScreen, the message is handed to receiveReroll before refresh,
        // so the spin state is settled before the card and button states are recomputed.
        if (message.open() && !(mc.f_91080_ instanceof CzScreen)) {
            mc.m_91152_(new MenuScreen());
        } else if (mc.f_91080_ instanceof PerksScreen ps) {
            ps.receiveReroll(message);
            ps.refresh();
        }
    }

    /**
     * Shared base for all screens here. bounds centres a capped box, button adds a CullingUiTheme
     * button as a widget, frame draws the background and an optional title, and pressing OPEN
     * closes the screen.
     */
    private static abstract class CzScreen extends Screen {
        protected int x, y, w, h;

        protected CzScreen(String title) {
            super(Component.m_237113_(title));
        }

        /**
         * Caps the requested box at 8 units from each screen edge and centres it. For example,
         * asking for 600 by 280 on a 427 by 240 screen gives w 411, h 224, and x and y both 8.
         */
        protected void bounds(int width, int height) {
            w = Math.min(width, f_96543_ - 16);
            h = Math.min(height, f_96544_ - 16);
            x = (f_96543_ - w) / 2;
            y = (f_96544_ - h) / 2;
        }

        protected Button button(String text, int left, int top, int buttonWidth, int buttonHeight, Button.OnPress action) {
            return m_142416_(CullingUiTheme.button(Component.m_237113_(text), left, top, buttonWidth, buttonHeight, action));
        }

        protected void frame(GuiGraphics g, String title) {
            m_280273_(g);
            // The title is drawn only when it is not blank; MenuScreen and PerksScreen pass an
            // empty string and draw their own headings.
            if (!title.isBlank()) g.m_280056_(f_96547_, title, x + 14, y + 15, -1976449, false);
        }

        @Override
        public boolean m_7933_(int key, int scanCode, int modifiers) {
            // A key that matches OPEN sets the screen to null and is consumed, so the same key
            // both opens and closes the menu; every other key falls through to the default
            // handling.
            if (OPEN.m_90832_(key, scanCode)) {
                f_96541_.m_91152_(null);
                return true;
            }
            return super.m_7933_(key, scanCode, modifiers);
        }

        @Override
        public boolean m_7043_() {
            return false;
        }
    }

    /**
     * Entry screen with two large cards leading to CharacterScreen and PerksScreen, plus Close and
     * Index buttons.
     */
    public static final class MenuScreen extends CzScreen {
        private MenuScreen() {
            super("Culling Zones");
        }

        @Override
        protected void m_7856_() {
            // Two cards share the inner width after a 14-unit margin on each side and a 14-unit
            // gap: width 600 gives (600-42)/2 = 279 each. Height is capped at 140 and leaves 91
            // units for the top margin and the bottom buttons.
            bounds(600, 280);
            int gap = 14;
            int width = (w - 28 - 14) / 2;
            int height = Math.min(140, h - 91);
            int top = y + 46;
            // Cards are Buttons, so they take clicks and focus. Each press replaces this screen
            // with a fresh target screen.
            m_142416_(new MenuCard(x + 14, top, width, height, "CHARACTER",
                (Button.OnPress)(button -> f_96541_.m_91152_(new CharacterScreen()))));
            m_142416_(new MenuCard(x + 14 + width + gap, top, width, height, "PERKS",
                (Button.OnPress)(button -> f_96541_.m_91152_(new PerksScreen()))));
            button("Close", x + w - 76, y + h - 31, 62, 20, button -> m_7379_());
            // The IndexScreen receives this screen as its parent, so its Back button returns here.
            button("Index", x + 14, y + h - 31, 62, 20, button -> f_96541_.m_91152_(new IndexScreen(this)));
        }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
            frame(g, "");
            super.m_88315_(g, mouseX, mouseY, partialTicks);
        }
    }

    /**
     * Button drawn as an image over a centred title instead of the default button look; hovering
     * changes only the title colour.
     */
    private static final class MenuCard extends Button {
        private MenuCard(int left, int top, int width, int height, String title, Button.OnPress action) {
            super(left, top, width, height, Component.m_237113_(title), action, Button.f_252438_);
        }

        @Override
        public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
            Font font = Minecraft.m_91087_().f_91062_;
            boolean hovered = m_198029_();
            int centerX = m_252754_() + m_5711_() / 2;
            // Image size is the button height minus 32, clamped to between 32 and 112, so a
            // 140-high card shows a 108-unit image.
            int image = Math.max(32, Math.min(112, m_93694_() - 32));
            int imageY = m_252907_() + 8;
            // The card's message text picks the image: "CHARACTER" shows the player's portrait,
            // and any other title shows the empty_perk texture, so renaming a card changes its
            // art.
            if (m_6035_().getString().equals("CHARACTER")) drawCharacterPortrait(g, centerX - image / 2, imageY, image);
            else drawMenuTexture(g, "empty_perk", centerX - image / 2, imageY, image, 1.0F);
            int titleY = imageY + image + 8;
            g.m_280653_(font, m_6035_(), centerX, titleY, hovered ? -1976449 : -790312);
        }
    }

    /**
     * Two scrollable columns, with the portrait and stats on the left and the character
     * description on the right. Each column keeps its own scroll offset and content height, which
     * the wheel handler uses.
     */
    public static final class CharacterScreen extends CzScreen {
        private int leftWidth, rightX, rightWidth, top, bottom;
        private int leftScroll, rightScroll, leftHeight, rightHeight;
        private String render = "";

        private CharacterScreen() {
            super("Character");
        }

        @Override
        protected void m_7856_() {
            bounds(690, 380);
            // Left column is a third of the box, clamped to between 105 and 190, and the right
            // column starts 27 units after it. For w 690 this gives leftWidth 190, rightX = x+217
            // and rightWidth 690-14-217 = 459.
            leftWidth = Math.max(105, Math.min(190, w / 3));
            rightX = x + leftWidth + 27;
            rightWidth = x + w - 14 - rightX;
            top = y + 52;
            bottom = y + h - 42;
            button("Back", x + 14, y + h - 30, 60, 20, button -> m_7379_());
            button("Index", x + w - 74, y + h - 30, 60, 20, button -> f_96541_.m_91152_(new IndexScreen(this)));
        }

        @Override
        public void m_7379_() {
            f_96541_.m_91152_(new MenuScreen());
        }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
            // An empty compound stands in when there is no snapshot, which shows the Loading row.
            // A change in character id since the last frame resets the description scroll.
            CompoundTag info = snapshot == null ? new CompoundTag() : snapshot.characterInfo();
            String character = info.m_128461_("Character");
            if (!character.equals(render)) {
                rightScroll = 0;
                render = character;
            }
            frame(g, CullingCharacterInfo.name(character).toUpperCase(Locale.ROOT));
            CullingUiTheme.panel(g, x + 6, y + 30, leftWidth + 14, bottom - y - 25);
            CullingUiTheme.panel(g, rightX - 5, y + 30, rightWidth + 11, bottom - y - 25);
            g.m_280056_(f_96547_, "CURRENT STATS", x + 14, y + 36, -5922422, false);
            g.m_280056_(f_96547_, "BINDING VOWS & REWORK", rightX, y + 36, -5922422, false);

            List<String[]> statRows = new ArrayList<>();
            // Every value is formatted through number or multiplier, so missing keys display as a
            // dash. The Tier row is added only when Tier is non-blank.
            if (info.m_128456_()) statRows.add(new String[]{"Stats", "Loading..."});
            else {
                statRows.add(new String[]{"Grade", info.m_128461_("Grade")});
                if (!info.m_128461_("Tier").isBlank()) statRows.add(new String[]{"Tier", info.m_128461_("Tier")});
                statRows.add(new String[]{"Max health", number(info, "MaxHealth", 0)});
                statRows.add(new String[]{"Max cursed energy", number(info, "MaxCE", 0)});
                statRows.add(new String[]{"Fame", number(info, "Fame", 0)});
                statRows.add(new String[]{"Speed", multiplier(info, "JjrbSpeed")});
                statRows.add(new String[]{"Defense", multiplier(info, "JjrbDefense")});
                statRows.add(new String[]{"Attack", multiplier(info, "JjrbAttack")});
                statRows.add(new String[]{"CE regen", number(info, "JjrbCeRegen", 2) + " CE/s"});
            }
            // Portrait is leftWidth minus 16, clamped to between 48 and 64. Columns 150 or wider
            // put label and value on one 18-unit row; narrower ones stack them on 29-unit rows.
            // Nine compact rows therefore give 64+16+162 = 242.
            int portrait = Math.min(64, Math.max(48, leftWidth - 16));
            boolean compact = leftWidth >= 150;
            leftHeight = portrait + 16 + statRows.size() * (compact ? 18 : 29);
            int visible = bottom - top;
            // The stored scroll is clamped on every frame, so it stays valid when the content
            // shrinks or the window is resized.
            leftScroll = clampScroll(leftScroll, leftHeight, visible);
            g.m_280588_(x + 14, top, x + 14 + leftWidth, bottom);
            int statY = top - leftScroll;
            drawCharacterPortrait(g, x + 14 + (leftWidth - portrait) / 2, statY, portrait);
            statY += portrait + 16;
            for (String[] row : statRows) {
                if (compact) {
                    int valueWidth = f_96547_.m_92895_(row[1]);
                    // Compact rows right-align the value and truncate the label to the space left
                    // after the value, minus 10 units.
                    g.m_280056_(f_96547_, f_96547_.m_92834_(row[0], leftWidth - valueWidth - 10), x + 14, statY, -5922422, false);
                    g.m_280056_(f_96547_, row[1], x + 14 + leftWidth - valueWidth, statY, -790312, false);
                    statY += 18;
                } else {
                    g.m_280056_(f_96547_, f_96547_.m_92834_(row[0], leftWidth), x + 14, statY, -5922422, false);
                    g.m_280056_(f_96547_, f_96547_.m_92834_(row[1], leftWidth), x + 14, statY + 11, -790312, false);
                    statY += 29;
                }
            }
            g.m_280618_();
            scrollBar(g, x + leftWidth + 16, top, visible, leftHeight, leftScroll);

            String vows = CullingCharacterInfo.description(character);
            // Description markdown is wrapped to the right column width minus 8, with a floor of
            // 1, on a 12-unit line pitch.
            List<FormattedCharSequence> lines = f_96547_.m_92923_(styled(vows), Math.max(1, rightWidth - 8));
            rightHeight = lines.size() * 12;
            rightScroll = clampScroll(rightScroll, rightHeight, visible);
            g.m_280588_(rightX, top, rightX + rightWidth - 5, bottom);
            int textY = top - rightScroll;
            for (FormattedCharSequence line : lines) {
                g.m_280649_(f_96547_, line, rightX, textY, -790312, false);
                textY += 12;
            }
            g.m_280618_();
            scrollBar(g, rightX + rightWidth - 3, top, visible, rightHeight, rightScroll);
            super.m_88315_(g, mouseX, mouseY, partialTicks);
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            // Only the band between top and bottom scrolls. The right column takes 24 units per
            // wheel step, the left takes 29 units (one stacked stat row), and anything outside
            // goes to the default handler.
            if (mouseY < top || mouseY >= bottom) return super.m_6050_(mouseX, mouseY, delta);
            if (mouseX >= rightX && mouseX < x + w) {
                rightScroll = clampScroll(rightScroll - (int)(delta * 24.0D), rightHeight, bottom - top);
                return true;
            }
            if (mouseX >= x + 14 && mouseX < rightX) {
                leftScroll = clampScroll(leftScroll - (int)(delta * 29.0D), leftHeight, bottom - top);
                return true;
            }
            return super.m_6050_(mouseX, mouseY, delta);
        }
    }

    /**
     * Three perk cards with reroll buttons, a reroll spin animation drawn over the rolled card,
     * and a scrollable tooltip for the hovered or focused card.
     */
    public static final class PerksScreen extends CzScreen {
        private final Button[] rerolls = new Button[3];
        private final PerkCard[] cards = new PerkCard[3];
        /**
         * Slot whose tooltip is showing, or -1 for none. While it is 0 or more, every wheel event
         * scrolls the tooltip.
         */
        private int tooltipSlot = -1;
        private int tooltipScroll, tooltipHeight, tooltipVisible;
        /**
         * Perk id the tooltip last showed, so its scroll resets when the same slot starts showing
         * a different perk.
         */
        private String tooltipEntry = "";
        /**
         * Non-null from the moment a reroll is sent until it is confirmed and animated, cancelled
         * or timed out. While it is set, cards and reroll buttons are disabled and tooltips are
         * not drawn.
         */
        private PerkSpin spin;
        private String spinNotice = "";
        /**
         * System.nanoTime deadline after which spinNotice is no longer shown.
         */
        private long spinNoticeUntil;

        public PerksScreen() {
            super("Perks");
        }

        @Override
        protected void m_7856_() {
            bounds(650, 340);
            int gap = 12;
            // Card width fills the inner width after a 14-unit margin on each side and two 12-unit
            // gaps: w 650 gives (650-52)/3 = 199. Height reserves 130 units for the header, the
            // reroll row, the note and Back.
            int width = (w - 28 - gap * 2) / 3;
            int top = y + 46;
            int height = h - 130;
            for (int slot = 0; slot < 3; slot++) {
                // Copies slot into an effectively final local so each lambda keeps its own slot.
                int index = slot;
                cards[slot] = m_142416_(new PerkCard(slot, x + 14 + slot * (width + gap), top, width, height,
                    button -> {
                        // A press runs three independent checks against the current snapshot. A
                        // locked potential_man slot sends a claim tagged with the state's roll and
                        // revision. An unlocked creation slot opens the creation flow. An unlocked
                        // revival perk is toggled.
                        m_7522_(cards[index]);
                        CullingPerkCatalog.Perk selected = perk(index);
                        if (selected != null && selected.id().equals("potential_man")
                                && snapshot != null && snapshot.state() != null
                                && !snapshot.state().unlocked(index)) {
                            CullingPerkNetwork.claimPotentialMan(index, snapshot.state().roll(), snapshot.state().revision());
                        }
                        if (selected != null && selected.id().equals("creation")
                                && snapshot != null && snapshot.state() != null
                                && snapshot.state().unlocked(index)) {
                            CreationPerkNetwork.open();
                        }
                        if (selected != null && RevivalPerkSystem.isRevivalPerk(selected.id())
                                && snapshot != null && snapshot.state() != null && snapshot.state().unlocked(index)) {
                            // Revival status is carried in the perk's HUD compound. Level 3 and a
                            // positive Remaining block the toggle, and the request enables the
                            // perk only when Level is 2, which the card labels OFF; any other
                            // level sends a disable.
                            int cardState = snapshot.hud().m_128469_(selected.id()).m_128451_("Level");
                            boolean transitioning = snapshot.hud().m_128469_(selected.id()).m_128451_("Remaining") > 0;
                            if (cardState != 3 && !transitioning) {
                                RevivalPerkNetwork.setEnabled(selected.id(), snapshot.state().roll(), cardState == 2);
                            }
                        }
                    }));
                // Reroll buttons sit 8 units under their cards and go through the confirmation
                // screen rather than rerolling directly.
                rerolls[slot] = button("Reroll", x + 14 + slot * (width + gap), top + height + 8, width, 20,
                    button -> confirmReroll(index));
            }
            button("Back", x + 14, y + h - 30, 60, 20, button -> m_7379_());
            button("Index", x + w - 74, y + h - 30, 60, 20, button -> f_96541_.m_91152_(new IndexScreen(this)));
            // Runs after every widget exists, so names and enabled flags match the snapshot at
            // once.
            refresh();
        }

        /**
         * Returns early before m_7856_ has created the cards, because accept can call it on a
         * screen that has no widgets yet. It relabels every card, sets f_93623_ on cards to
         * whether no spin is running, and sets it on reroll buttons from canReroll.
         */
        void refresh() {
            if (cards[0] == null) return;
            for (int slot = 0; slot < 3; slot++) {
                CullingPerkCatalog.Perk perk = perk(slot);
                cards[slot].m_93666_(Component.m_237113_(perk == null ? "Unassigned perk" : perkName(perk)));
                cards[slot].f_93623_ = spin == null;
                rerolls[slot].f_93623_ = canReroll(slot);
                rerolls[slot].m_93666_(Component.m_237113_("Reroll"));
            }
        }

        /**
         * Rerolling needs no running spin, a snapshot with a state, no combat flag, a locked slot,
         * at least one reroll left and a non-empty replacement pool from CullingPerkRules.pool for
         * the state's character, tier and current slots.
         */
        private boolean canReroll(int slot) {
            if (spin != null || snapshot == null || snapshot.state() == null || snapshot.inCombat()) return false;
            CullingPerkRules.State state = snapshot.state();
            return !state.unlocked(slot) && state.rerolls() > 0
                    && !CullingPerkRules.pool(state.character(), state.tier(), state.slots(), false).isEmpty();
        }

        /**
         * Checks again on return from the confirmation, because a snapshot may have arrived
         * meanwhile. If the captured state no longer equals the current one, only a notice is
         * shown and nothing is sent.
         */
        private void startReroll(int slot, CullingPerkRules.State rollState) {
            if (!canReroll(slot) || !rollState.equals(snapshot.state())) {
                showSpinNotice("Perks changed. Check your slot and try again.");
                return;
            }
            // The reel is a shuffled copy of the same pool, used only for the animation frames.
            // The request carries the captured roll and revision so the server can match it to the
            // state the player saw.
            List<String> reel = new ArrayList<>(CullingPerkRules.pool(rollState.character(), rollState.tier(), rollState.slots(), false));
            Collections.shuffle(reel);
            spin = new PerkSpin(slot, rollState, reel);
            tooltipSlot = -1;
            spinNotice = "";
            refresh();
            CullingPerkNetwork.reroll(slot, rollState.roll(), rollState.revision());
        }

        /**
         * Tracks one reroll. requestedAt starts the 5-second response timeout, startedAt marks
         * when the confirmed result arrived and the animation began, and result holds the perk id
         * that landed in the slot.
         */
        private static final class PerkSpin {
            final int slot;
            final CullingPerkRules.State before;
            final List<String> reel;
            final long requestedAt = System.nanoTime();
            long startedAt;
            String result;

            PerkSpin(int slot, CullingPerkRules.State before, List<String> reel) {
                this.slot = slot;
                this.before = before;
                this.reel = reel;
            }
        }

        /**
         * Any state without the same roll ends the spin silently. Once a result is known, a later
         * snapshot only matters if it puts a different perk in the slot, which also ends the spin.
         */
        private void receiveReroll(CullingPerkNetwork.Snapshot data) {
            if (spin == null) return;
            CullingPerkRules.State after = data.state();
            CullingPerkRules.State before = spin.before;
            if (after == null || !before.roll().equals(after.roll())) {
                spin = null;
                return;
            }
            String actual = after.slots().get(spin.slot);
            if (spin.result != null) {
                if (!spin.result.equals(actual)) spin = null;
                return;
            }
            // A snapshot counts as the confirmation only when revision rose by exactly 1, rerolls
            // fell by exactly 1 and the new perk is in the reel. The result is then taken out of a
            // reel with more than one entry, so the spinning frames show only other perks and the
            // result appears at the stop.
            if (after.revision() == before.revision() + 1 && after.rerolls() == before.rerolls() - 1
                    && spin.reel.contains(actual)) {
                spin.result = actual;
                if (spin.reel.size() > 1) spin.reel.remove(actual);
                spin.startedAt = System.nanoTime();
            } else if (after.revision() != before.revision() || data.inCombat()
                    || data.notice().startsWith("Reroll not spent")
                    || data.notice().startsWith("Only locked perks")) {
                // Any other revision change, the combat flag, or one of the two refusal notices
                // cancels with a message. Snapshots matching none of these leave the spin waiting
                // for the timeout.
                spin = null;
                showSpinNotice(data.inCombat() ? "You cannot reroll while In Combat." : "Reroll not confirmed. Check your perks and try again.");
            }
        }

        private void showSpinNotice(String message) {
            spinNotice = message;
            // Notices stay up for 3 seconds, counted in nanoseconds.
            spinNoticeUntil = System.nanoTime() + 3_000_000_000L;
        }

        @Override
        public void m_86600_() {
            super.m_86600_();
            if (spin == null) return;
            long now = System.nanoTime();
            if (spin.result == null && now - spin.requestedAt >= 5_000_000_000L) {
                spin = null;
                showSpinNotice("No reroll response yet. Check your perks before retrying.");
                CullingPerkNetwork.open();
                refresh();
            } else if (spin.result != null && now - spin.startedAt >= 2_160_000_000L) {
                spin = null;
                refresh();
            }
        }

        /**
         * Millisecond offsets at which the reel advances one frame. The gaps widen from 55 to 260
         * ms so the spin slows down, and the animation counts as finished at the last offset, 1460
         * ms.
         */
        private static final int[] SPIN_STOPS_MS = {0, 55, 115, 180, 250, 330, 420, 525, 650, 800, 980, 1_200, 1_460};

        private void drawSpin(GuiGraphics g) {
            PerkCard card = cards[spin.slot];
            int x = card.m_252754_(), y = card.m_252907_(), width = card.m_5711_(), height = card.m_93694_();
            int centerX = x + width / 2;
            // Before the result arrives, ms stays 0, so the card shows the old perk dimmed under
            // WAITING. For example, at ms 600 the loop passes the offsets up to 525 and stops
            // before 650, giving step 7, which shows reel entry 7 % size: entry 3 of a four-entry
            // reel.
            long ms = spin.result == null ? 0 : (System.nanoTime() - spin.startedAt) / 1_000_000L;
            boolean finished = spin.result != null && ms >= SPIN_STOPS_MS[SPIN_STOPS_MS.length - 1];
            int step = 0;
            while (step + 1 < SPIN_STOPS_MS.length && ms >= SPIN_STOPS_MS[step + 1]) step++;
            String id = spin.result == null ? spin.before.slots().get(spin.slot)
                    : finished ? spin.result : spin.reel.get(step % spin.reel.size());
            CullingPerkCatalog.Perk perk = CullingPerkCatalog.get(id);
            // The spin panel is drawn opaquely over the card's own rendering, and its border turns
            // light once the animation has finished.
            g.m_280509_(x, y, x + width, y + height, -15461104);
            CullingUiTheme.border(g, x, y, width, height, finished ? -1976449 : -12040141);
            // Icon size is the smaller of width minus 14 and height minus 40, clamped to between
            // 12 and 92.
            int image = Math.max(12, Math.min(92, Math.min(width - 14, height - 40)));
            if (perk != null) {
                drawIcon(g, perk, centerX - image / 2, y + 8, image, spin.result == null ? 0.38F : 1.0F);
                g.m_280137_(f_96547_, f_96547_.m_92834_(perkName(perk), width - 10),
                    centerX, y + image + 12, -790312);
            }
            g.m_280137_(f_96547_, f_96547_.m_92834_(finished ? "NEW PERK" : spin.result == null ? "WAITING..." : "SPINNING...",
                width - 10), centerX, y + height - 15, -1976449);
        }

        /**
         * The state is captured now, so the later reroll can be checked against exactly what the
         * player confirmed.
         */
        private void confirmReroll(int slot) {
            if (!canReroll(slot)) return;
            CullingPerkRules.State rollState = snapshot.state();
            CullingPerkCatalog.Perk perk = perk(slot);
            f_96541_.m_91152_(new RerollConfirmation(this, slot, rollState, perkName(perk)));
        }

        @Override
        public void m_7861_() {
            spin = null;
            super.m_7861_();
        }

        @Override
        public void m_7379_() {
            f_96541_.m_91152_(new MenuScreen());
        }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
            frame(g, "");
            if (snapshot != null && snapshot.state() != null) {
                String rerollText = "Rerolls: " + snapshot.state().rerolls() + " / 2";
                g.m_280056_(f_96547_, rerollText, x + 14, y + 32, -5922422, false);
                String note = System.nanoTime() < spinNoticeUntil ? spinNotice
                        : snapshot.inCombat() ? "Rerolling is unavailable In Combat"
                        : "Only locked perks can be rerolled";
                g.m_280056_(f_96547_, f_96547_.m_92834_(note, w - 28), x + 14, y + h - 47, -5922422, false);
            }
            super.m_88315_(g, mouseX, mouseY, partialTicks);
            // During a spin, the animation covers its card and nothing else is drawn, so no
            // tooltips appear.
            if (spin != null) {
                drawSpin(g);
                return;
            }
            int hovered = -1;
            for (int slot = 0; slot < cards.length; slot++) {
                if (cards[slot].m_5953_(mouseX, mouseY)) hovered = slot;
            }
            // Fall back to the keyboard-focused card when the mouse is not over one
            if (hovered < 0) {
                for (int slot = 0; slot < cards.length; slot++) {
                    if (cards[slot].m_93696_()) hovered = slot;
                }
            }
            // A change of target slot, including to -1, resets the tooltip scroll.
            if (hovered != tooltipSlot) {
                tooltipSlot = hovered;
                tooltipScroll = 0;
            }
            // Without a card tooltip, a hovered disabled reroll button explains why. The checks
            // run in order: missing state, combat, unlocked slot, no rerolls left, and finally an
            // empty pool.
            if (hovered >= 0 && perk(hovered) != null) drawPerkTooltip(g, hovered, mouseX, mouseY);
            else for (int slot = 0; slot < rerolls.length; slot++) {
                if (rerolls[slot].m_198029_() && !rerolls[slot].f_93623_ && !canReroll(slot)) {
                    String message = snapshot == null || snapshot.state() == null ? "No perk assigned."
                            : snapshot.inCombat() ? "You cannot reroll while In Combat."
                            : snapshot.state().unlocked(slot) ? "This perk is unlocked and cannot be rerolled."
                            : snapshot.state().rerolls() == 0 ? "No rerolls remaining."
                            : "No replacement is available.";
                    g.m_280557_(f_96547_, Component.m_237113_(message), mouseX, mouseY);
                }
            }
        }

        /**
         * Builds one markdown string: bold name, italic flavor, description, italic restrictions,
         * then the lock status. potential_man and starting-only perks replace the rule from
         * CullingPerkRules.requirement with their own text.
         */
        private void drawPerkTooltip(GuiGraphics g, int index, int mouseX, int mouseY) {
            CullingPerkCatalog.Perk perk = perk(index);
            if (!perk.id().equals(tooltipEntry)) {
                tooltipEntry = perk.id();
                tooltipScroll = 0;
            }
            CullingPerkRules.State state = snapshot.state();
            String requirement = perk.id().equals("potential_man") ? "Click the perk to unlock; you can reroll it until claimed"
                    : perk.startingOnly() ? "Starting perk" : CullingPerkRules.requirement(index);
            String text = "**" + perkName(perk) + "**\n\n*" + perk.flavor() + "*\n\n" + perk.description()
                    + (perk.restrictions().isEmpty() ? "" : "\n\n*" + perk.restrictions() + "*")
                    + "\n\n" + (state.unlocked(index) ? "Unlocked" : "Locked — " + requirement);
            // A locked third slot shows mastery with grouping and no decimals, so 3500.4 prints as
            // "3,500 / 7,000".
            if (index == 2 && !state.unlocked(index)) text += "\nMastery: " + String.format(Locale.ROOT, "%,.0f / 7,000", snapshot.mastery());
            // The server notice is appended with the fixed foundation-build sentence removed; a
            // notice that is then blank adds nothing.
            String notice = snapshot.notice().replace("Foundation build: perk effects are not connected yet.", "").trim();
            if (!notice.isBlank()) text += "\n\n" + notice;
            // Width is at most 282 and fits inside 10-unit margins. The height fits the screen
            // minus 20, and the visible text area is that height minus 28 for padding and the
            // scroll hint.
            int width = Math.min(282, f_96543_ - 20);
            List<FormattedCharSequence> lines = f_96547_.m_92923_(styled(text), width - 24);
            tooltipHeight = lines.size() * 11;
            int height = Math.min(f_96544_ - 20, tooltipHeight + 28);
            tooltipVisible = height - 28;
            tooltipScroll = clampScroll(tooltipScroll, tooltipHeight, tooltipVisible);
            // Placed 14 right of and 12 below the cursor, then clamped to stay 10 units inside
            // every screen edge.
            int left = Math.max(10, Math.min(f_96543_ - width - 10, mouseX + 14));
            int top = Math.max(10, Math.min(f_96544_ - height - 10, mouseY + 12));

            g.m_280168_().m_85836_();
            // The 400 offset on the third axis, undone at the end, lifts the tooltip above the
            // cards drawn earlier in the frame.
            g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
            g.m_280509_(left, top, left + width, top + height, -16250616);
            CullingUiTheme.border(g, left, top, width, height, -1976449);
            g.m_280588_(left + 10, top + 10, left + width - 10, top + height - 18);
            int row = top + 10 - tooltipScroll;
            for (FormattedCharSequence line : lines) {
                g.m_280649_(f_96547_, line, left + 10, row, -790312, false);
                row += 11;
            }
            g.m_280618_();
            // The hint and scroll bar appear only when the wrapped text is taller than the visible
            // area.
            if (tooltipHeight > tooltipVisible) {
                g.m_280056_(f_96547_, "Scroll to read", left + 10, top + height - 12, -5922422, false);
                scrollBar(g, left + width - 5, top + 10, tooltipVisible, tooltipHeight, tooltipScroll);
            }
            g.m_280168_().m_85849_();
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            // While a tooltip is shown, wheel input scrolls it 22 units per step wherever the
            // cursor is, and is consumed.
            if (tooltipSlot >= 0) {
                tooltipScroll = clampScroll(tooltipScroll - (int)(delta * 22.0D), tooltipHeight, tooltipVisible);
                return true;
            }
            return super.m_6050_(mouseX, mouseY, delta);
        }
    }

    /**
     * Browser with a Characters tab and a Perks tab, each with a search box and a selectable list
     * beside a detail panel. Characters also get tier bookmarks and a base-rank selector, while
     * Weapons opens a separate screen.
     */
    private static final class IndexScreen extends CzScreen {
        private static final List<String> CHARACTERS = List.of("yuji", "yuta", "hakari", "toji", "mahito",
            "gojo", "sukuna", "yuki", "mahoraga", "megumi", "geto", "yorozu", "kashimo", "jogo", "ishigori",
            "higuruma", "choso", "kurourushi", "kenjaku", "todo", "nanami", "naoya", "hanami", "uraume",
            "dagon", "uro");
        private static final String[] TIERS = {"All", "B", "A", "S", "Z"};
        /**
         * RANKS and RANK_NAMES are parallel arrays indexed by rank, which starts at the last
         * entry.
         */
        private static final String[] RANKS = {"GRADE_4", "GRADE_3", "SEMI_GRADE_2", "GRADE_2", "SEMI_GRADE_1", "GRADE_1", "SPECIAL_GRADE"};
        private static final String[] RANK_NAMES = {"Grade 4", "Grade 3", "Semi-Grade 2", "Grade 2", "Semi-Grade 1", "Grade 1", "Special Grade"};

        private final CzScreen parent;
        private final List<Button> entries = new ArrayList<>();
        private final List<Button> tierButtons = new ArrayList<>();

        private final List<TierHeading> headings = new ArrayList<>();
        /**
         * Heading offset is in list-content units before scrolling, and it is shifted by
         * leftScroll when drawn.
         */
        private record TierHeading(String tier, int offset) {}
        private boolean perks;
        private String tier = "All";
        private String query = "";
        private String character = "nanami";
        /**
         * Default selections are the first catalog perk and nanami, replaced by the first visible
         * entry when a filter hides them.
         */
        private String perk = CullingPerkCatalog.ALL.get(0).id();
        private int rank = RANKS.length - 1;
        /**
         * leftScroll belongs to the character list, while the perk list uses perkScroll, declared
         * further down. The two lists keep separate positions.
         */
        private int leftScroll, rightScroll, listHeight, detailHeight, detailVisible;
        private int listTop, listBottom, rightX, rightWidth, listWidth;
        private Button characterTab, perkTab, weaponTab, ranks;
        private EditBox search;
        private List<String> visible = List.of();
        private CompoundTag renderedIndex;

        /**
         * Requests index data immediately and records the tick, so the tick handler waits 20 ticks
         * before the next automatic request.
         */
        private IndexScreen(CzScreen parent) {
            super("Index");
            this.parent = parent;
            CullingPerkNetwork.index();
            indexRefreshTick = Minecraft.m_91087_().f_91074_ == null ? 0 : Minecraft.m_91087_().f_91074_.f_19797_;
        }

        private static String tier(String id) {
            int index = CHARACTERS.indexOf(id);
            // Ids not in CHARACTERS return an empty tier, which matches no bookmark and no
            // grouping heading.
            return index < 0 ? "" : index < 5 ? "Z" : index < 11 ? "S" : index < 20 ? "A" : "B";
        }

        /**
         * Fill colour per tier, with a fallback colour for anything else, such as the empty tier.
         */
        private static int tierColor(String tier) {
            return switch (tier) {
                case "B" -> -129;
                case "A" -> -8321;
                case "S" -> -16513;
                case "Z" -> -32897;
                default -> -1976449;
            };
        }

        /**
         * Bookmark filled with its tier's colour. The border is dark only when the button has
         * f_93623_ set and is not hovered, so the selected tier, which is disabled, keeps a light
         * border.
         */
        private static final class TierBookmark extends Button {
            private final String tier;

            private TierBookmark(String tier, int left, int top, int width, int height, Button.OnPress action) {
                super(left, top, width, height, Component.m_237113_(tier), action, Button.f_252438_);
                this.tier = tier;
            }

            @Override
            public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
                g.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), tierColor(tier));
                CullingUiTheme.border(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(), f_93623_ && !m_198029_() ? -12897244 : -1);
                Font font = Minecraft.m_91087_().f_91062_;
                Component text = m_6035_();
                int textX = m_252754_() + (m_5711_() - font.m_92852_(m_6035_())) / 2;
                int textY = m_252907_() + (m_93694_() - font.f_92710_) / 2;
                g.m_280614_(font, text, textX, textY, -15461356, false);
            }
        }

        @Override
        protected void m_7856_() {
            bounds(740, 430);
            listWidth = Math.min(238, Math.max(110, w / 3));
            listTop = y + (perks ? 89 : 113);
            listBottom = y + h - 40;
            rightX = x + listWidth + 28;
            rightWidth = x + w - 14 - rightX;
            int tabWidth = (w - 44) / 3;
            characterTab = button("Characters", x + 14, y + 28, tabWidth, 20, button -> tab(false));
            perkTab = button("Perks", x + 22 + tabWidth, y + 28, tabWidth, 20, button -> tab(true));
            // The weapon index gets two callbacks that switch this screen's tab and come back to
            // it, plus the OPEN key check so it can close the same way.
            weaponTab = button("Weapons", x + 30 + tabWidth * 2, y + 28, tabWidth, 20, button -> f_96541_.m_91152_(
                new CullingWeaponIndexScreen(this, () -> { tab(false); f_96541_.m_91152_(this); },
                    () -> { tab(true); f_96541_.m_91152_(this); }, CullingPerkClient.OPEN::m_90832_)));
            // The tab already shown is disabled, and highlightTabs later draws a border around it.
            characterTab.f_93623_ = perks;
            perkTab.f_93623_ = !perks;
            tierButtons.clear();
            // Five equal bookmarks share the inner width minus four 4-unit gaps. "All" uses the
            // themed button, and the tier letters use TierBookmark.
            int tierWidth = (w - 28 - 16) / 5;
            for (int i = 0; i < TIERS.length; i++) {
                String selectedTier = TIERS[i];
                // Choosing a tier resets both scrolls, then updates the bookmark states before
                // rebuilding, so the list and the highlight agree.
                Button.OnPress action = button -> {
                    tier = selectedTier;
                    leftScroll = 0;
                    rightScroll = 0;
                    updateBookmarks();
                    rebuildEntries();
                };
                Button bookmark = selectedTier.equals("All")
                        ? button(selectedTier, x + 14 + i * (tierWidth + 4), y + 52, tierWidth, 18, action)
                        : m_142416_(new TierBookmark(selectedTier, x + 14 + i * (tierWidth + 4), y + 52, tierWidth, 18, action));
                tierButtons.add(bookmark);
            }
            updateBookmarks();

            // Search is recreated on every layout and seeded with the saved query, capped at 80
            // characters. Each edit stores the query, resets all three scrolls and rebuilds the
            // list.
            search = new EditBox(f_96547_, x + 14, y + (perks ? 54 : 78), w - 28, 20, Component.m_237113_("Search"));
            search.m_94199_(80);
            search.m_257771_(Component.m_237113_("Search " + (perks ? "perks" : "characters")));
            search.m_94144_(query);
            search.m_94151_(value -> {
                query = value;
                leftScroll = 0;
                perkScroll = 0;
                rightScroll = 0;
                rebuildEntries();
            });
            m_142416_(search);
            button("Back", x + 14, y + h - 28, 60, 20, button -> m_7379_());
            // The rank button cycles through RANKS with wraparound, from Special Grade back to
            // Grade 4, and resets the detail scroll. updateRank hides it on the Perks tab.
            ranks = button("", rightX, listTop, rightWidth - 7, 18, button -> {
                rank = (rank + 1) % RANKS.length;
                rightScroll = 0;
                updateRank();
            });
            updateRank();
            // Rebuilding comes last because it positions entries from listTop, listBottom and
            // listWidth computed above.
            rebuildEntries();
        }

        private void updateRank() {
            ranks.f_93624_ = !perks;
            ranks.m_93666_(Component.m_237113_("Base: " + RANK_NAMES[rank]));
        }

        /**
         * Bookmarks are hidden on the Perks tab, and the one matching the current tier is disabled
         * to mark it as selected.
         */
        private void updateBookmarks() {
            for (int i = 0; i < tierButtons.size(); i++) {
                tierButtons.get(i).f_93624_ = !perks;
                tierButtons.get(i).f_93623_ = !TIERS[i].equals(tier);
            }
        }

        /**
         * Case-insensitive substring test against the trimmed query, so an all-space query matches
         * every entry.
         */
        private boolean matches(String text) {
            return text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT).trim());
        }

        /**
         * Old entry widgets are removed first, because entries are positioned widgets that have to
         * be recreated for every filter or scroll change.
         */
        private void rebuildEntries() {
            for (Button entry : entries) m_169411_(entry);
            entries.clear();
            // Perks match on their display name or theme. Characters match on tier, then on
            // display name or any owner name from the index, and are sorted B, A, S, Z by position
            // in "BASZ"; the sort is stable, so list order holds within a tier.
            if (perks) visible = CullingPerkCatalog.ALL.stream().filter(candidate -> matches(perkName(candidate)) || matches(candidate.theme()))
                    .map(CullingPerkCatalog.Perk::id).toList();
            else visible = CHARACTERS.stream()
                    .filter(id -> tier.equals("All") || tier(id).equals(tier))
                    .filter(id -> matches(CullingCharacterInfo.name(id)) || ownersMatch(id))
                    .sorted(Comparator.comparingInt(id -> "BASZ".indexOf(tier(id)))).toList();
            String selectedId = perks ? perk : character;
            // A selection hidden by the filter moves to the first visible entry, but an empty
            // result keeps the old selection.
            if (!visible.isEmpty() && !visible.contains(selectedId)) {
                if (perks) perk = visible.get(0); else character = visible.get(0);
                rightScroll = 0;
            }
            int rowHeight = perks ? 46 : 48;
            boolean grouped = !perks && tier.equals("All");
            // When grouped under "All", each distinct tier adds an 18-unit heading. All 26
            // characters give 26*48 + 4*18 = 1320.
            listHeight = visible.size() * rowHeight + (grouped ? (int)visible.stream().map(IndexScreen::tier).distinct().count() * 18 : 0);
            int scroll = clampScroll(perks ? perkScroll : leftScroll, listHeight, listBottom - listTop);
            if (perks) perkScroll = scroll;
            else leftScroll = scroll;

            headings.clear();
            int offset = 0;
            String group = "";
            for (int i = 0; i < visible.size(); i++) {
                String id = visible.get(i);
                if (grouped && !tier(id).equals(group)) {
                    group = tier(id);
                    headings.add(new TierHeading(group, offset));
                    offset += 18;
                }
                int row = listTop + offset - scroll;
                offset += rowHeight;
                // Only rows lying fully inside the list band get a button; headings are drawn
                // separately in the render method.
                if (row < listTop || row + rowHeight - 2 > listBottom) continue;
                String title = perks ? perkName(CullingPerkCatalog.get(id)) : CullingCharacterInfo.name(id);
                Button entry = m_142416_(new IndexEntry(id, title, perks, x + 14, row, listWidth - 8, rowHeight - 2,
                    button -> {
                        // Selecting an entry changes only the selection and detail scroll. The
                        // highlight follows because IndexEntry reads perk or character on every
                        // draw.
                        if (perks) perk = id; else character = id;
                        rightScroll = 0;
                    }));
                entries.add(entry);
            }
        }

        /**
         * Lets the character search also find a character by the name of a player recorded as its
         * owner.
         */
        private boolean ownersMatch(String character) {
            ListTag owners = owners(character);
            for (int i = 0; i < owners.size(); i++) {
                if (matches(owners.m_128728_(i).m_128461_("Name"))) return true;
            }
            return false;
        }

        private ListTag owners(String character) {
            // 10 is the compound tag type
            return indexData.m_128469_(character).m_128437_("Players", 10);
        }

        private int perkScroll;

        /**
         * Switching tabs clears the query and detail scroll, then rebuilds the whole layout
         * through m_169413_ and m_7856_, since the list, search position and visible controls
         * differ per tab.
         */
        private void tab(boolean selectPerks) {
            perks = selectPerks;
            query = "";
            rightScroll = 0;
            m_169413_();
            m_7856_();
        }

        @Override
        public void m_7379_() {
            f_96541_.m_91152_(parent);
        }

        @Override
        public boolean m_7933_(int key, int scanCode, int modifiers) {
            if (search != null && search.m_93696_() && key != GLFW.GLFW_KEY_ESCAPE)
                return search.m_7933_(key, scanCode, modifiers);
            return super.m_7933_(key, scanCode, modifiers);
        }

        @Override
        public void m_86600_() {
            search.m_94120_();
        }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
            // A reference comparison with indexData catches any new Index from accept and rebuilds
            // the list, because owner filters and labels depend on it.
            if (renderedIndex != indexData) {
                renderedIndex = indexData;
                rebuildEntries();
            }
            frame(g, "INDEX");
            CullingUiTheme.panel(g, x + 8, listTop - 5, listWidth + 8, listBottom - listTop + 10);
            CullingUiTheme.panel(g, rightX - 5, listTop - 5, rightWidth + 11, listBottom - listTop + 10);
            g.m_280588_(x + 14, listTop, x + listWidth + 6, listBottom);
            // Headings exist only for the grouped character list, so they are offset by leftScroll
            // and not perkScroll.
            for (TierHeading heading : headings) {
                int headingY = listTop + heading.offset() - leftScroll;
                g.m_280056_(f_96547_, heading.tier() + " TIER", x + 18, headingY + 4, tierColor(heading.tier()), false);
            }
            g.m_280618_();
            scrollBar(g, x + listWidth + 11, listTop, listBottom - listTop, listHeight, perks ? perkScroll : leftScroll);
            // With nothing visible, only the "No matches" text, the widgets and the tab highlight
            // are drawn, and the detail panel is skipped.
            if (visible.isEmpty()) {
                g.m_280056_(f_96547_, "No matches", x + 18, listTop + 8, -5922422, false);
                super.m_88315_(g, mouseX, mouseY, partialTicks);
                highlightTabs(g);
                return;
            }
            String text;
            if (perks) {
                CullingPerkCatalog.Perk selectedPerk = CullingPerkCatalog.get(perk);
                text = "*" + selectedPerk.flavor() + "*\n\n" + selectedPerk.description()
                        + (selectedPerk.restrictions().isBlank() ? "" : "\n\n*" + selectedPerk.restrictions() + "*");
            } else {
                // Character stats come from indexData, keyed by character, then "Base", then the
                // selected rank key. Missing levels show as dashes through number and multiplier.
                CompoundTag stats = indexData.m_128469_(character).m_128469_("Base").m_128469_(RANKS[rank]);
                text = "**Base stats**\nMax CE: " + number(stats, "MaxCE", 0)
                        + "\nSpeed: " + multiplier(stats, "Speed")
                        + "\nDefense: " + multiplier(stats, "Defense")
                        + "\nAttack: " + multiplier(stats, "Attack")
                        + "\nCE regen (hurt): " + number(stats, "CeRegen", 2) + " CE/s"
                        + "\nCE regen (full HP): " + number(stats, "CeRegenFull", 2) + " CE/s\n\n"
                        + CullingCharacterInfo.description(character);
            }
            // The Characters tab starts its detail 24 units down to leave room for the rank
            // button.
            int contentTop = listTop + (perks ? 0 : 24);
            detailVisible = Math.max(1, listBottom - contentTop);
            // A perk image is 3/5 of the visible detail height, at least 72, and at most 144 and
            // the column width minus 18. A character image is a third of the column width, clamped
            // to between 32 and 60.
            int image = perks ? Math.min(144, Math.min(rightWidth - 18, Math.max(72, detailVisible * 3 / 5)))
                    : Math.min(60, Math.max(32, rightWidth / 3));
            String heading = perks ? perkName(CullingPerkCatalog.get(perk))
                    : CullingCharacterInfo.name(character) + " — " + tier(character) + " Tier";
            List<FormattedCharSequence> headingLines = f_96547_.m_92923_(Component.m_237113_(heading),
                    Math.max(1, perks ? rightWidth - 12 : rightWidth - image - 14));
            // Perk headers stack the image above the centred title; character headers put the
            // title beside the image and take the taller of the two, plus 10.
            int headerHeight = perks ? image + headingLines.size() * 11 + 14
                    : Math.max(image, headingLines.size() * 11) + 10;
            ListTag owners = perks ? new ListTag() : owners(character);
            List<FormattedCharSequence> lines = f_96547_.m_92923_(styled(text), Math.max(1, rightWidth - 9));
            // Total scrollable height is the header plus one 12-unit row per owner and per wrapped
            // text line, clamped against the visible height every frame.
            detailHeight = headerHeight + owners.size() * 12 + lines.size() * 12;
            rightScroll = clampScroll(rightScroll, detailHeight, detailVisible);
            int textY = contentTop - rightScroll;
            g.m_280588_(rightX, contentTop, rightX + rightWidth - 5, listBottom);
            if (perks) drawIndexPerk(g, CullingPerkCatalog.get(perk), rightX + (rightWidth - 5 - image) / 2, textY, image);
            else drawMenuTexture(g, character, rightX, textY, image, 1.0F);
            int headingY = textY + (perks ? image + 5 : 3);
            for (FormattedCharSequence line : headingLines) {
                if (perks) g.m_280364_(f_96547_, line, rightX + (rightWidth - 5) / 2, headingY, -1976449);
                else g.m_280649_(f_96547_, line, rightX + image + 8, headingY, -1976449, false);
                headingY += 11;
            }
            textY += headerHeight;
            // Owner names are drawn in each owner's stored Color and truncated to the column
            // width.
            for (int i = 0; i < owners.size(); i++) {
                CompoundTag owner = owners.m_128728_(i);
                g.m_280056_(f_96547_, f_96547_.m_92834_(owner.m_128461_("Name"), rightWidth - 9), rightX, textY,
                    owner.m_128451_("Color"), false);
                textY += 12;
            }
            for (FormattedCharSequence line : lines) {
                g.m_280649_(f_96547_, line, rightX, textY, -790312, false);
                textY += 12;
            }
            g.m_280618_();
            scrollBar(g, rightX + rightWidth - 3, contentTop, detailVisible, detailHeight, rightScroll);
            super.m_88315_(g, mouseX, mouseY, partialTicks);
            highlightTabs(g);
        }

        /**
         * Borders the current tab, and any visible tier bookmark that is disabled, which marks the
         * selected tier.
         */
        private void highlightTabs(GuiGraphics g) {
            Button currentTab = perks ? perkTab : characterTab;
            CullingUiTheme.border(g, currentTab.m_252754_(), currentTab.m_252907_(), currentTab.m_5711_(), currentTab.m_93694_(), -1976449);
            for (Button tierButton : tierButtons) {
                if (tierButton.f_93624_ && !tierButton.f_93623_)
                    CullingUiTheme.border(g, tierButton.m_252754_(), tierButton.m_252907_(), tierButton.m_5711_(), tierButton.m_93694_(),
                        tierButton.m_6035_().getString().equals("All") ? -1976449 : -1);
            }
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double delta) {
            if (mouseY >= listTop && mouseY < listBottom) {
                if (mouseX >= x + 8 && mouseX < rightX - 8) {
                    if (perks) perkScroll = clampScroll(perkScroll - (int)(delta * 46.0D), listHeight, listBottom - listTop);
                    else leftScroll = clampScroll(leftScroll - (int)(delta * 24.0D), listHeight, listBottom - listTop);
                    rebuildEntries();
                    return true;
                }
                if (mouseX >= rightX && mouseX < rightX + rightWidth) {
                    rightScroll = clampScroll(rightScroll - (int)(delta * 24.0D), detailHeight, detailVisible);
                    return true;
                }
            }
            return super.m_6050_(mouseX, mouseY, delta);
        }

        /**
         * Inner class so it can read the current selection and owner data while drawing. It
         * highlights when selected or hovered, shows a 36-unit icon and at most two title lines,
         * and for characters shows the first owner.
         */
        private final class IndexEntry extends Button {
            private final String id;
            private final boolean perkEntry;

            private IndexEntry(String id, String title, boolean perkEntry, int left, int top, int width, int height, Button.OnPress action) {
                super(left, top, width, height, Component.m_237113_(title), action, Button.f_252438_);
                this.id = id;
                this.perkEntry = perkEntry;
            }

            @Override
            public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
                boolean selected = id.equals(perkEntry ? perk : character);
                if (selected || m_198029_()) {
                    g.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), -15526640);
                    CullingUiTheme.border(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(), selected ? -1976449 : -12040141);
                }
                if (perkEntry) drawIndexPerk(g, CullingPerkCatalog.get(id), m_252754_() + 3, m_252907_() + 4, 36);
                else drawMenuTexture(g, id, m_252754_() + 3, m_252907_() + 4, 36, 1.0F);
                List<FormattedCharSequence> lines = f_96547_.m_92923_(m_6035_(), Math.max(1, m_5711_() - 47));
                int lineY = m_252907_() + 5;
                for (int i = 0; i < Math.min(2, lines.size()); i++) {
                    g.m_280649_(f_96547_, lines.get(i), m_252754_() + 44, lineY, -790312, false);
                    lineY += 10;
                }
                if (!perkEntry) {
                    ListTag owners = owners(id);
                    if (!owners.isEmpty()) {
                        CompoundTag owner = owners.m_128728_(0);
                        // Additional owners are summarised as a count, so three owners show the
                        // first name followed by " +2".
                        String label = owner.m_128461_("Name") + (owners.size() > 1 ? " +" + (owners.size() - 1) : "");
                        g.m_280056_(f_96547_, f_96547_.m_92834_(label, m_5711_() - 47), m_252754_() + 44, m_252907_() + 37, owner.m_128451_("Color"), false);
                    }
                }
            }
        }
    }

    /**
     * Drops a leading "<theme>'s " from the title when present: theme "Ember" with title "Ember's
     * Spark" gives "Spark", and other titles pass through unchanged.
     */
    private static String perkName(CullingPerkCatalog.Perk perk) {
        String prefix = perk.theme() + "'s ";
        return perk.title().startsWith(prefix) ? perk.title().substring(prefix.length()) : perk.title();
    }

    /**
     * Uses the perk's own icon only when its texture resource exists, and otherwise falls back to
     * the empty_perk menu texture.
     */
    private static void drawIndexPerk(GuiGraphics g, CullingPerkCatalog.Perk perk, int x, int y, int size) {
        ResourceLocation texture = new ResourceLocation("culling", "textures/screens/" + perk.icon() + ".png");
        if (Minecraft.m_91087_().m_91098_().m_213713_(texture).isPresent()) {
            drawIcon(g, perk, x, y, size, 1.0F);
        } else {
            drawMenuTexture(g, "empty_perk", x, y, size, 1.0F);
        }
    }

    /**
     * Confirmation dialog that carries the PerksScreen, slot, captured state and display name.
     * Reroll sets the parent back first and then calls startReroll, which re-validates the
     * captured state before anything is sent.
     */
    private static final class RerollConfirmation extends CzScreen {
        private final PerksScreen parent;
        private final int slot;
        private final CullingPerkRules.State rollState;
        private final String perkName;

        private RerollConfirmation(PerksScreen parent, int slot, CullingPerkRules.State rollState, String perkName) {
            super("Confirm perk reroll");
            this.parent = parent;
            this.slot = slot;
            this.rollState = rollState;
            this.perkName = perkName;
        }

        @Override
        protected void m_7856_() {
            bounds(420, 190);
            button("Reroll", x + 14, y + h - 32, 80, 20, button -> {
                f_96541_.m_91152_(parent);
                parent.startReroll(slot, rollState);
            });
            button("Cancel", x + w - 94, y + h - 32, 80, 20, button -> m_7379_());
        }

        @Override
        public void m_7379_() {
            f_96541_.m_91152_(parent);
        }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
            frame(g, "REROLL THIS PERK?");
            // Wrapped to the box width minus 28 on a 12-unit pitch under the title.
            String message = "Spend 1 reroll to randomly replace " + perkName + "? Its unlock requirement stays the same.";
            int textY = y + 48;
            for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(message), w - 28)) {
                g.m_280649_(f_96547_, line, x + 14, textY, -790312, false);
                textY += 12;
            }
            super.m_88315_(g, mouseX, mouseY, partialTicks);
        }
    }

    /**
     * Returns null without a snapshot or state; otherwise it looks up the catalog entry for the
     * slot's id, so index has to be a valid slot position.
     */
    private static CullingPerkCatalog.Perk perk(int index) {
        return snapshot == null || snapshot.state() == null ? null
                : CullingPerkCatalog.get(snapshot.state().slots().get(index));
    }

    /**
     * Reads the static snapshot by slot on every draw, so it reflects new data without a refresh;
     * refresh only updates the button message.
     */
    private static final class PerkCard extends Button {
        private final int slot;

        private PerkCard(int slot, int left, int top, int width, int height, Button.OnPress action) {
            super(left, top, width, height, Component.m_237113_("Perk " + (slot + 1)), action, Button.f_252438_);
            this.slot = slot;
        }

        @Override
        public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
            Font font = Minecraft.m_91087_().f_91062_;
            CullingPerkCatalog.Perk perk = perk(slot);
            boolean unlocked = snapshot != null && snapshot.state() != null && snapshot.state().unlocked(slot);
            boolean hovered = m_198029_();
            int centerX = m_252754_() + m_5711_() / 2;
            // Image is the smaller of width minus 18 and height minus 76, clamped to between 30
            // and 108. A 199 by 210 card gives min(181, 134) = 134, which is capped to 108.
            int image = Math.max(30, Math.min(108, Math.min(m_5711_() - 18, m_93694_() - 76)));
            float textScale = 1.15F;
            if (perk != null) {
                ResourceLocation texture = new ResourceLocation("culling", "textures/screens/" + perk.icon() + ".png");
                if (Minecraft.m_91087_().m_91098_().m_213713_(texture).isPresent()) {
                    drawIcon(g, perk, centerX - image / 2, m_252907_() + 12, image, unlocked ? 1.0F : 0.38F);
                } else {
                    drawMenuTexture(g, "empty_perk", centerX - image / 2, m_252907_() + 12, image, 0.38F);
                }
                // The name is wrapped at width divided by 1.15 and then drawn scaled by 1.15, so
                // the enlarged lines still fit. Cards shorter than 128 units show two lines, and
                // taller ones three.
                List<FormattedCharSequence> lines = font.m_92923_(Component.m_237113_(perkName(perk)), (int)((m_5711_() - 12) / textScale));
                int nameY = m_252907_() + 18 + image;
                int visibleLines = m_93694_() < 128 ? 2 : 3;
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(centerX, nameY, 0.0F);
                g.m_280168_().m_85841_(textScale, textScale, 1.0F);
                for (int line = 0; line < Math.min(visibleLines, lines.size()); line++)
                    g.m_280364_(font, lines.get(line), 0, line * 11, -790312);
                g.m_280168_().m_85849_();
            } else {
                drawMenuTexture(g, "empty_perk", centerX - image / 2, m_252907_() + 12, image, 0.38F);
                g.m_280137_(font, "Unassigned", centerX, m_252907_() + 18 + image, -5922422);
            }
            // The accent border marks cards where a click does something: an unclaimed
            // potential_man, creation before weapons are claimed, and a revival perk that is
            // neither used (Level 3) nor transitioning (Remaining above 0).
            boolean potentialMan = !unlocked && perk != null && perk.id().equals("potential_man");
            boolean creation = unlocked && perk != null && perk.id().equals("creation");
            boolean weaponsClaimed = creation && snapshot.hud().m_128469_("creation").m_128451_("Level") > 0;
            boolean revival = unlocked && perk != null && RevivalPerkSystem.isRevivalPerk(perk.id());
            CompoundTag revivalInfo = revival ? snapshot.hud().m_128469_(perk.id()) : new CompoundTag();
            int revivalState = revivalInfo.m_128451_("Level");
            boolean revivalTransitioning = revivalInfo.m_128451_("Remaining") > 0;
            if (potentialMan || (creation && !weaponsClaimed)
                    || (revival && revivalState != 3 && !revivalTransitioning))
                CullingUiTheme.border(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(), hovered ? -1976449 : -12040141);
            // Revival labels map Remaining above 0 to ACTIVE, Level 3 to USED THIS GAME, Level 2
            // to OFF and other levels to ON. Other perks fall back to weapons claimed, click to
            // unlock, unlocked or locked.
            String state = revival ? (revivalTransitioning ? "ACTIVE" : revivalState == 3 ? "USED THIS GAME" : revivalState == 2 ? "OFF" : "ON") : weaponsClaimed ? "WEAPONS CLAIMED" : potentialMan ? "CLICK TO UNLOCK" : unlocked ? "UNLOCKED" : "LOCKED";
            g.m_280137_(font, state, centerX, m_252907_() + m_93694_() - 23, unlocked || potentialMan ? -1976449 : -5922422);
            // For a locked ordinary perk, starting-only wins, the third slot reads "7,000
            // mastery", and the first two slots take their text from CullingPerkRules.requirement.
            String requirement = revival
                    ? (revivalTransitioning ? "Activation in progress"
                    : revivalState == 3 ? "Once per game" : revivalState == 2 ? "Click to enable" : "Click to disable")
                    : creation && !weaponsClaimed ? "Click to choose 2 weapons"
                    : potentialMan ? "Rerollable until claimed" : unlocked ? "" : (perk != null && perk.startingOnly()) ? "Starting perk" : slot == 2 ? "7,000 mastery" : CullingPerkRules.requirement(slot);
            g.m_280137_(font, font.m_92834_(requirement, m_5711_() - 10), centerX, m_252907_() + m_93694_() - 12, -5922422);
        }
    }

    /**
     * Missing keys and non-finite values both show a dash; otherwise the value is grouped and
     * rounded, so 1234.5 gives "1,235" with 0 decimals and "1,234.50" with 2.
     */
    private static String number(CompoundTag info, String key, int decimals) {
        if (!info.m_128441_(key)) return "—";
        double value = info.m_128459_(key);
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%,." + decimals + "f", value) : "—";
    }

    /**
     * Clamps into the range from 0 to content minus visible. Content 300 with visible 200 turns
     * scroll 150 into 100, and content that fits forces 0.
     */
    private static int clampScroll(int scroll, int content, int visible) {
        return Math.max(0, Math.min(scroll, Math.max(0, content - visible)));
    }

    /**
     * Draws nothing when the content fits or the track has no height. The thumb is proportional,
     * at least 12 and no taller than the track: height 200, content 400 and scroll 100 give a
     * 100-unit thumb at y+50.
     */
    private static void scrollBar(GuiGraphics g, int x, int y, int height, int contentHeight, int scroll) {
        if (contentHeight <= height || height <= 0) return;
        int bar = Math.max(12, height * height / contentHeight);
        bar = Math.min(height, bar);
        int barY = y + (height - bar) * scroll / Math.max(1, contentHeight - height);
        g.m_280509_(x, y, x + 2, y + height, -12040141);
        g.m_280509_(x, barY, x + 2, barY + bar, -1976449);
    }

    /**
     * Prefers the character info's Portrait texture and falls back to the Character id when
     * Portrait is empty or has no texture.
     */
    private static void drawCharacterPortrait(GuiGraphics g, int x, int y, int size) {
        String character = snapshot == null ? "" : snapshot.characterInfo().m_128461_("Character");
        String portrait = snapshot == null ? "" : snapshot.characterInfo().m_128461_("Portrait");
        if (portrait.isEmpty()) portrait = character;
        if (!menuTextureExists(portrait)) portrait = character;
        drawMenuTexture(g, portrait, x, y, size, 1.0F);
    }

    /**
     * Accepts only names made of lowercase letters and underscores. It looks in textures/screens
     * first, then in its cz_menu subfolder, and returns null when neither resource exists.
     */
    private static ResourceLocation menuTexture(String name) {
        if (name == null || !name.matches("[a-z_]+")) return null;
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        ResourceLocation flat = new ResourceLocation("culling", "textures/screens/" + name + ".png");
        if (resources.m_213713_(flat).isPresent()) return flat;
        ResourceLocation folder = new ResourceLocation("culling", "textures/screens/cz_menu/" + name + ".png");
        return resources.m_213713_(folder).isPresent() ? folder : null;
    }

    private static boolean menuTextureExists(String name) {
        return menuTexture(name) != null;
    }

    /**
     * A missing texture draws a centred "?" instead. The tint and blend state are reset in
     * finally, so a failed draw does not leave later drawing tinted.
     */
    private static void drawMenuTexture(GuiGraphics g, String name, int x, int y, int size, float brightness) {
        ResourceLocation texture = menuTexture(name);
        if (texture == null) {
            g.m_280137_(Minecraft.m_91087_().f_91062_, "?", x + size / 2, y + (size - 8) / 2, -5922422);
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280246_(brightness, brightness, brightness, 1.0F);
        try {
            g.m_280411_(texture, x, y, size, size, 0.0F, 0.0F, 1, 1, 1, 1);
        } finally {
            g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
        }
    }

    /**
     * Prefixes the two-decimal value with a multiplication sign, so 1.5 shows as "×1.50"; a
     * missing key shows a dash.
     */
    private static String multiplier(CompoundTag info, String key) {
        return info.m_128441_(key) ? "×" + number(info, key, 2) : "—";
    }

    /**
     * Draws centred text at 1.25 scale around centerX and y, inside its own push and pop, so the
     * scale does not leak into later drawing.
     */
    private static void drawHudLabel(GuiGraphics g, String text, int centerX, int y, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(centerX, y, 0.0F);
        g.m_280168_().m_85841_(1.25F, 1.25F, 1.0F);
        g.m_280137_(Minecraft.m_91087_().f_91062_, text, 0, 0, color);
        g.m_280168_().m_85849_();
    }

    /**
     * Draws the perk icon with a grey tint for dimming. Without the texture, it draws a filled
     * square with the first character of the theme, and the tint and blend state are reset either
     * way.
     */
    private static void drawIcon(GuiGraphics g, CullingPerkCatalog.Perk perk, int x, int y, int size, float brightness) {
        Minecraft minecraft = Minecraft.m_91087_();
        ResourceLocation texture = new ResourceLocation("culling", "textures/screens/" + perk.icon() + ".png");
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280246_(brightness, brightness, brightness, 1.0F);
        try {
            if (minecraft.m_91098_().m_213713_(texture).isPresent()) {
                g.m_280411_(texture, x, y, size, size, 0.0F, 0.0F, 1, 1, 1, 1);
            } else {
                g.m_280509_(x, y, x + size, y + size, -14342371);
                g.m_280137_(minecraft.f_91062_, perk.theme().substring(0, 1), x + size / 2, y + (size - 8) / 2, -1976449);
            }
        } finally {
            g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
        }
    }

    // "**" toggles bold and "*" toggles italic
    private static MutableComponent styled(String markdown) {
        // Scans one index past the end so the final run of text is flushed. Each run takes the
        // bold and italic flags in force when it ends: "**A** b" gives "A" in bold and " b" plain,
        // and an unmatched "*" leaves italics on to the end.
        MutableComponent out = Component.m_237119_();
        boolean bold = false;
        boolean italic = false;
        StringBuilder part = new StringBuilder();
        for (int i = 0; i <= markdown.length(); i++) {
            if (i != markdown.length() && markdown.charAt(i) != '*') {
                part.append(markdown.charAt(i));
                continue;
            }
            if (part.length() > 0) {
                out.m_7220_(Component.m_237113_(part.toString())
                    .m_6270_(Style.f_131099_.m_131136_(bold).m_131155_(italic)));
                part.setLength(0);
            }
            if (i == markdown.length()) break;
            // Two asterisks in a row toggle bold and skip the second one, so "***" toggles bold
            // and then italic.
            if (i + 1 < markdown.length() && markdown.charAt(i + 1) == '*') {
                bold = !bold;
                i++;
            } else {
                italic = !italic;
            }
        }
        return out;
    }

    private CullingPerkClient() {
    }
}
