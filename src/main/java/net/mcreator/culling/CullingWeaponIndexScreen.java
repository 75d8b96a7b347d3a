/*
 * Shows a client-side weapon index with three header tabs, category bookmarks, a search box, a
 * scrollable list of weapon families on the left and a scrollable detail pane on the right.
 * Initialisation lays out the screen and adds the fixed widgets. rebuild then filters families by
 * category and search text, keeps the selection valid and recreates the visible list entries, and
 * updateVersions recreates version tabs for the selected family. Rendering reads the shared
 * selection and scroll fields, draws the details into a clipped area and records their height for
 * later scroll clamping.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Weapon browser with category bookmarks, search, version tabs and five-slot stat ratings. */
@OnlyIn(Dist.CLIENT)
public final class CullingWeaponIndexScreen extends Screen {
    /**
     * closeKey receives the key code and scan code; when it matches, the screen closes outright
     * instead of returning to parent.
     */
    private final Screen parent; private final Runnable characters; private final Runnable perks; private final BiPredicate<Integer, Integer> closeKey;
    /**
     * entries and versionButtons record the widgets this class added, so each rebuild removes
     * exactly those before adding new ones; filtered holds one weapon per family that passes the
     * current filters.
     */
    private final List<CullingWeaponIndex.Weapon> weapons; private final List<Button> entries = new ArrayList<>(), versionButtons = new ArrayList<>(); private List<CullingWeaponIndex.Weapon> filtered = List.of();
    /**
     * selected holds a family id and selectedVersion a weapon id, both as text, with the empty
     * string meaning none; detailHeight is only known after a render pass.
     */
    private EditBox search; private String query = "", category = "All", selected = "", selectedVersion = ""; private int x, y, w, h, listWidth, listTop, bottom, detailX, detailWidth, listScroll, detailScroll, detailHeight, detailTop;
    public CullingWeaponIndexScreen(Screen parent, Runnable characters, Runnable perks, BiPredicate<Integer, Integer> closeKey) { super(Component.m_237113_("Weapon Index")); this.parent = parent; this.characters = characters; this.perks = perks; this.closeKey = closeKey; weapons = CullingWeaponIndex.all(); }
    @Override protected void m_7856_() {
        // The panel is capped at 740 by 430 and otherwise keeps an 8 pixel margin on each side;
        // the list gets a third of the width, bounded to 110–238. For example, a 1000 pixel wide
        // screen gives w=740 and listWidth=238.
        w = Math.min(740, f_96543_ - 16); h = Math.min(430, f_96544_ - 16); x = (f_96543_ - w) / 2; y = (f_96544_ - h) / 2; listWidth = Math.min(238, Math.max(110, w / 3)); detailX = x + listWidth + 28; detailWidth = x + w - 14 - detailX; listTop = y + 124; bottom = y + h - 40;
        // Three equal tabs with 8 pixel gaps; the Weapons tab is deactivated because it is this
        // screen.
        int tab = (w - 44) / 3; button("Characters", x + 14, y + 28, tab, 20, b -> characters.run()); button("Perks", x + 22 + tab, y + 28, tab, 20, b -> perks.run()); Button weaponsTab = button("Weapons", x + 30 + tab * 2, y + 28, tab, 20, b -> {}); weaponsTab.f_93623_ = false;
        int cw = (w - 36) / 3;
        // Bookmarks wrap in rows of three. Pressing one copies the search text into query before
        // clearing every widget and rerunning initialisation, because the new search box is filled
        // from query; the active category's bookmark is disabled.
        for (int i = 0; i < CullingWeaponIndex.CATEGORIES.size(); i++) { String value = CullingWeaponIndex.CATEGORIES.get(i); Button bookmark = button(value, x + 14 + (i % 3) * (cw + 4), y + 52 + (i / 3) * 20, cw, 18, b -> { query = search.m_94155_(); category = value; listScroll = 0; detailScroll = 0; m_169413_(); m_7856_(); }); bookmark.f_93623_ = !value.equals(category); }
        // The value is set before the responder is attached, so restoring query triggers no
        // rebuild; rebuild runs explicitly at the end instead.
        search = new EditBox(f_96547_, x + 14, y + 96, w - 28, 20, Component.m_237113_("Search weapons")); search.m_94199_(80); search.m_257771_(Component.m_237113_("Search weapons")); search.m_94144_(query); search.m_94151_(v -> { query = v; listScroll = 0; detailScroll = 0; rebuild(); }); m_142416_(search); button("Back", x + 14, y + h - 28, 60, 20, b -> m_7379_()); rebuild();
    }
    private Button button(String text, int bx, int by, int bw, int bh, Button.OnPress action) { return m_142416_(CullingUiTheme.button(Component.m_237113_(text), bx, by, bw, bh, action)); }
    /**
     * A family matches when any of its versions contains the lowercased term, so an empty term
     * matches all. If the selected family drops out, the first remaining one is selected. Entries
     * are 44 pixels apart and only those lying wholly inside the list area are added, so scrolling
     * works by rebuilding at a new offset rather than by clipping.
     */
    private void rebuild() { for (Button b : entries) m_169411_(b); entries.clear(); String term = query.strip().toLowerCase(Locale.ROOT); filtered = CullingWeaponIndex.families(weapons).stream().filter(f -> category.equals("All") || f.category().equals(category)).filter(f -> CullingWeaponIndex.versions(weapons, CullingWeaponIndex.familyId(f)).stream().anyMatch(v -> v.searchable().contains(term))).toList(); if (filtered.stream().noneMatch(f -> CullingWeaponIndex.familyId(f).equals(selected))) { selected = filtered.isEmpty() ? "" : CullingWeaponIndex.familyId(filtered.get(0)); selectedVersion = ""; detailScroll = 0; } updateVersions(); listScroll = clamp(listScroll, filtered.size() * 44, bottom - listTop); for (int i = 0; i < filtered.size(); i++) { CullingWeaponIndex.Weapon weapon = filtered.get(i); int top = listTop + i * 44 - listScroll; if (top >= listTop && top + 42 <= bottom) entries.add(m_142416_(new WeaponEntry(weapon, x + 14, top, listWidth - 8))); } }
    /**
     * Falls back to the first version when selectedVersion is not in the family. Tabs appear only
     * for two or more versions, pushing the details down 24 pixels. With detailWidth 300 and three
     * versions each tab is (300-7-8)/3=95 wide.
     */
    private void updateVersions() { for (Button button : versionButtons) m_169411_(button); versionButtons.clear(); List<CullingWeaponIndex.Weapon> versions = CullingWeaponIndex.versions(weapons, selected); if (versions.stream().noneMatch(v -> v.id().toString().equals(selectedVersion))) selectedVersion = versions.isEmpty() ? "" : versions.get(0).id().toString(); detailTop = listTop + (versions.size() > 1 ? 24 : 0); if (versions.size() < 2) return; int bw = (detailWidth - 7 - 4 * (versions.size() - 1)) / versions.size(); for (int i = 0; i < versions.size(); i++) { CullingWeaponIndex.Weapon version = versions.get(i); Button button = button(CullingWeaponIndex.versionName(version), detailX + i * (bw + 4), listTop, bw, 18, b -> { selectedVersion = version.id().toString(); detailScroll = 0; updateVersions(); }); button.f_93623_ = !version.id().toString().equals(selectedVersion); versionButtons.add(button); } }
    /**
     * Closing returns to the screen that opened this one.
     */
    @Override public void m_86600_() { search.m_94120_(); } @Override public boolean m_7043_() { return false; } @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    /**
     * While the search box has focus it takes every key except GLFW Escape (256), so typed letters
     * never reach the closeKey test.
     */
    @Override public boolean m_7933_(int key, int scan, int modifiers) { if (search.m_93696_() && key != 256) return search.m_7933_(key, scan, modifiers); if (closeKey.test(key, scan)) { f_96541_.m_91152_(null); return true; } return super.m_7933_(key, scan, modifiers); }
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g); g.m_280056_(f_96547_, "INDEX", x + 14, y + 15, 0xFFE1D77F, false); CullingUiTheme.panel(g, x + 8, listTop - 5, listWidth + 8, bottom - listTop + 10); CullingUiTheme.panel(g, detailX - 5, listTop - 5, detailWidth + 11, bottom - listTop + 10);
        // Scroll is clamped against the height measured on the previous frame, and drawing is
        // clipped so shifted content stays inside the pane; the icon is a third of the pane width,
        // bounded to 40–72.
        CullingWeaponIndex.Weapon weapon = weapons.stream().filter(v -> v.id().toString().equals(selectedVersion)).findFirst().orElse(null); if (!filtered.isEmpty() && weapon != null) { detailScroll = clamp(detailScroll, detailHeight, bottom - detailTop); g.m_280588_(detailX, detailTop, detailX + detailWidth - 5, bottom); int row = detailTop - detailScroll, size = Math.min(72, Math.max(40, detailWidth / 3)); icon(g, weapon, detailX + (detailWidth - 5 - size) / 2, row + 3, size); row += size + 10; row = text(g, weapon.name(), row, 0xFFE1D77F); row = text(g, weapon.category(), row, 0xFFA5A18A); row += 8;
            // The stat index 0, 1 or 2 picks which score is rated against every weapon.
            row = metric(g, "Damage", weapon.damage(), weapon, 0, row); row = metric(g, "Knockback", weapon.knockback(), weapon, 1, row); row = metric(g, "Cooldown", weapon.cooldown(), weapon, 2, row); row = text(g, "Higher cooldown rating = faster attacks", row, 0xFFA5A18A) + 8;
            // A non-finite reach marks shapes without a fixed extent. Range shows the larger of
            // the main and follow-up reach, while widths are listed separately.
            row = text(g, "ATTACK TYPE", row, 0xFFE1D77F); row = text(g, weapon.shape().type(), row, 0xFFF3F0D8); if (Double.isFinite(weapon.shape().reach())) { double extraReach = weapon.extra() == null ? 0 : weapon.extra().reach(); double visualReach = Math.max(weapon.shape().reach(), extraReach); row = text(g, "Range: " + CullingWeaponIndex.blocks(visualReach) + " blocks", row, 0xFFF3F0D8); row = text(g, "Width: " + CullingWeaponIndex.blocks(weapon.shape().width()) + " blocks", row, 0xFFF3F0D8); if (weapon.extra() != null) row = text(g, "Follow-up width: " + CullingWeaponIndex.blocks(weapon.extra().width()) + " blocks", row, 0xFFF3F0D8); } else row = text(g, "Range / width: varies with the projectile or selected ability.", row, 0xFFF3F0D8); row += 10;
            // detailHeight runs from the unscrolled top to the last row plus 6; clipping ends
            // before the scroll bar, which sits outside the clipped area.
            row = text(g, "PASSIVES", row, 0xFFE1D77F); row = text(g, weapon.passive(), row, 0xFFF3F0D8) + 10; row = text(g, "RIGHT-CLICK ABILITY", row, 0xFFE1D77F); row = text(g, weapon.ability(), row, 0xFFF3F0D8) + 10; detailHeight = row - (detailTop - detailScroll) + 6; g.m_280618_(); scrollBar(g, detailX + detailWidth - 3, detailTop, bottom - detailTop, detailHeight, detailScroll);
        } else g.m_280056_(f_96547_, "No matches", x + 18, listTop + 8, 0xFFA5A18A, false); scrollBar(g, x + listWidth + 11, listTop, bottom - listTop, filtered.size() * 44, listScroll); super.m_88315_(g, mx, my, partial); int tab = (w - 44) / 3; CullingUiTheme.border(g, x + 30 + tab * 2, y + 28, tab, 20, 0xFFE1D77F);
    }
    /**
     * Draws label, rank and rating out of 5 in the rating colour, then five 5–20 pixel bars,
     * filling those below the rating (rating 3 fills bars 0–2), then the raw value; returns the
     * next free row.
     */
    private int metric(GuiGraphics g, String label, String value, CullingWeaponIndex.Weapon weapon, int stat, int row) { int rating = CullingWeaponIndex.rating(CullingWeaponIndex.score(weapon, stat), weapons, stat); row = text(g, label + "   " + CullingWeaponIndex.rank(rating) + "   " + rating + "/5", row, CullingWeaponIndex.ratingColor(rating)); int bw = Math.max(5, Math.min(20, (detailWidth - 20) / 5)); for (int i = 0; i < 5; i++) g.m_280509_(detailX + i * (bw + 3), row, detailX + i * (bw + 3) + bw, row + 6, i < rating ? CullingWeaponIndex.ratingColor(rating) : 0xFF484833); return text(g, value, row + 11, 0xFFF3F0D8) + 9; }
    /**
     * Wraps to the pane width minus 10 at 12 pixels per line and returns the row after the last
     * line, so calls chain.
     */
    private int text(GuiGraphics g, String value, int row, int color) { for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(value), Math.max(1, detailWidth - 10))) { g.m_280649_(f_96547_, line, detailX, row, color, false); row += 12; } return row; }
    /**
     * Items draw at 16 pixels, so scaling by size/16 gives a size-pixel icon; the push and pop
     * keep the transform from affecting later drawing.
     */
    private void icon(GuiGraphics g, CullingWeaponIndex.Weapon weapon, int left, int top, int size) { g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left, top, 0); g.m_280168_().m_85841_(size / 16f, size / 16f, 1); g.m_280480_(weapon.icon(), 0, 0); g.m_280168_().m_85849_(); }
    /**
     * Limits scroll to 0..content-visible, giving 0 when content fits; ten entries (440) in 300
     * visible pixels allow up to 140.
     */
    private static int clamp(int value, int content, int visible) { return Math.max(0, Math.min(value, Math.max(0, content - Math.max(1, visible)))); }
    /**
     * Thumb length follows the visible fraction, at least 8: visible 300 and content 440 give 204,
     * and scroll 140 puts its top 96 pixels down.
     */
    private void scrollBar(GuiGraphics g, int bx, int by, int visible, int content, int scroll) { if (visible <= 0 || content <= visible) return; int thumb = Math.min(visible, Math.max(8, visible * visible / content)); int top = by + (visible - thumb) * scroll / Math.max(1, content - visible); g.m_280509_(bx, by, bx + 2, by + visible, 0xFF484833); g.m_280509_(bx, top, bx + 2, top + thumb, 0xFFE1D77F); }
    /**
     * One wheel notch moves the list by one 44 pixel entry and rebuilds it, or the details by 24
     * pixels; positive delta scrolls up.
     */
    @Override public boolean m_6050_(double mx, double my, double delta) { if (my >= listTop && my < bottom) { if (mx >= x + 8 && mx < detailX - 8) { listScroll = clamp(listScroll - (int)(delta * 44), filtered.size() * 44, bottom - listTop); rebuild(); return true; } if (mx >= detailX && mx < detailX + detailWidth) { detailScroll = clamp(detailScroll - (int)(delta * 24), detailHeight, bottom - detailTop); return true; } } return super.m_6050_(mx, my, delta); }
    private final class WeaponEntry extends Button {
        /**
         * Clearing selectedVersion makes updateVersions pick the family's first version.
         */
        private final CullingWeaponIndex.Weapon weapon; private WeaponEntry(CullingWeaponIndex.Weapon weapon, int left, int top, int width) { super(left, top, width, 42, Component.m_237113_(weapon.name()), b -> { selected = CullingWeaponIndex.familyId(weapon); selectedVersion = ""; detailScroll = 0; updateVersions(); }, Button.f_252438_); this.weapon = weapon; }
        /**
         * The highlight compares selected, a family id, against this weapon's own id text.
         */
        @Override public void m_87963_(GuiGraphics g, int mx, int my, float partial) { boolean chosen = selected.equals(weapon.id().toString()); if (chosen || m_198029_()) { g.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), 0xFF131510); CullingUiTheme.border(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(), chosen ? 0xFFE1D77F : 0xFF484833); }
            // The name wraps to at most two lines beside the 28 pixel icon, and the category is
            // trimmed to one line.
            icon(g, weapon, m_252754_() + 3, m_252907_() + 6, 28); var lines = f_96547_.m_92923_(m_6035_(), Math.max(1, m_5711_() - 39)); for (int i = 0; i < Math.min(2, lines.size()); i++) g.m_280649_(f_96547_, lines.get(i), m_252754_() + 35, m_252907_() + 5 + i * 10, 0xFFF3F0D8, false); g.m_280056_(f_96547_, f_96547_.m_92834_(weapon.category(), Math.max(1, m_5711_() - 39)), m_252754_() + 35, m_252907_() + 28, 0xFFA5A18A, false); }
    }
}
