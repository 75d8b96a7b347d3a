/*
 * Shows a client-side picker in which the player chooses exactly two weapons from a list the
 * server sends, then sends a claim for them. accept receives each View from the network handler.
 * It updates a picker that is already open, or opens a new one only when the view asks for it. The
 * picker keeps the selection, the scroll offset and a pending flag. After every change, rebuild
 * recreates the visible row buttons from these and the current state, and refreshButton sets the
 * create button's enabled flag and label.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

@OnlyIn(Dist.CLIENT)
public final class CreationPerkClient {
	private CreationPerkClient() {}

	public static void accept(CreationPerkNetwork.View state) {
		Minecraft minecraft = Minecraft.m_91087_();
		// Views that arrive while no player or level is present are dropped.
		if (minecraft.f_91074_ == null || minecraft.f_91073_ == null)
			return;
		// An open picker takes every update, even one with open false, so a refresh never closes
		// it. The screen showing at that moment becomes the parent that Back returns to.
		if (minecraft.f_91080_ instanceof CreationScreen screen)
			screen.accept(state);
		else if (state.open())
			minecraft.m_91152_(new CreationScreen(minecraft.f_91080_, state));
	}

	private static final class CreationScreen extends Screen {
		private final Screen parent;
		private final List<ResourceLocation> selected = new ArrayList<>();
		private final List<WeaponButton> rows = new ArrayList<>();
		private CreationPerkNetwork.View state;
		private int x;
		private int y;
		private int w;
		private int h;
		private int top;
		private int bottom;
		private int offset;
		private int visibleRows;
		private Button create;
		/**
		 * Set when a claim is sent and cleared by the next accepted View; while set, all rows and
		 * the create button are disabled.
		 */
		private boolean pending;

		private CreationScreen(Screen parent, CreationPerkNetwork.View state) {
			super(Component.m_237113_("Creation"));
			this.parent = parent;
			this.state = state;
		}

		@Override
		protected void m_7856_() {
			// The panel is clamped to 160..570 wide and 160..360 tall, with 12 px of margin. For
			// example, a screen 400 wide gives w=376 and x=12.
			w = Math.max(160, Math.min(570, f_96543_ - 24));
			h = Math.max(160, Math.min(360, f_96544_ - 24));
			x = (f_96543_ - w) / 2;
			y = (f_96544_ - h) / 2;
			top = y + 49;
			bottom = y + h - 104;
			// Rows are 26 px apart. With h=360 the area is 360-104-49=207 px, which gives 7 rows,
			// so bottom becomes top+182.
			visibleRows = Math.max(1, (bottom - top) / 26);
			// Snap the list area to a whole number of rows
			bottom = top + visibleRows * 26;
			m_142416_(CullingUiTheme.button(Component.m_237113_("Back"), x + 12, y + h - 30, 64, 20, button -> m_7379_()));
			m_142416_(CullingUiTheme.button(Component.m_237113_("Refresh"), x + 82, y + h - 30, 72, 20, button -> CreationPerkNetwork.open()));
			create = m_142416_(CullingUiTheme.button(Component.m_237113_("Create weapons"), x + w - 140, y + h - 30, 128, 20, button -> {
				// The click rechecks the same conditions that refreshButton uses. pending is set
				// and the rows are rebuilt before sending, so the list locks at once.
				if (!pending && state.canClaim() && !state.claimed() && selected.size() == 2) {
					pending = true;
					rebuild();
					CreationPerkNetwork.claim(state, selected.get(0), selected.get(1));
				}
			}));
			rebuild();
		}

		private void accept(CreationPerkNetwork.View next) {
			// A different roll, game or round counts as a new draw, so the selection and scroll
			// are reset. Otherwise the selection is kept, minus any weapon no longer offered.
			boolean rollChanged = !state.roll().equals(next.roll()) || state.game() != next.game() || state.round() != next.round();
			if (rollChanged) {
				selected.clear();
				offset = 0;
			}
			state = next;
			pending = false;
			selected.removeIf(id -> !state.weapons().contains(id));
			rebuild();
		}

		private void refreshButton() {
			if (create == null)
				return;
			create.f_93623_ = !pending && !state.claimed() && state.canClaim() && selected.size() == 2;
			create.m_93666_(Component.m_237113_(state.claimed() ? "Claimed" : pending ? "Creating..." : "Create weapons"));
		}

		private void rebuild() {
			for (WeaponButton row : rows)
				m_169411_(row);
			rows.clear();
			// Clamps offset to 0..size-visibleRows. For example, 10 weapons with 7 rows allows
			// 0..3, and fewer weapons than rows forces 0. This absorbs scrolling past either end.
			offset = Math.max(0, Math.min(Math.max(0, state.weapons().size() - visibleRows), offset));
			for (int i = 0; i < visibleRows && offset + i < state.weapons().size(); i++) {
				ResourceLocation id = state.weapons().get(offset + i);
				WeaponButton row = new WeaponButton(id, x + 12, top + i * 26, w - 30, 24);
				// Once two are chosen, only the chosen rows stay active, so they can still be
				// deselected.
				row.f_93623_ = !pending && !state.claimed() && (selected.contains(id) || selected.size() < 2);
				rows.add(m_142416_(row));
			}
			refreshButton();
		}

		private ItemStack item(ResourceLocation id) {
			Item item = ForgeRegistries.ITEMS.getValue(id);
			// An id missing from the registry yields the empty stack, which then supplies the icon
			// and name.
			return item == null ? ItemStack.f_41583_ : new ItemStack(item);
		}

		private String name(ResourceLocation id) {
			return item(id).m_41786_().getString();
		}

		@Override
		public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
			m_280273_(g);
			CullingUiTheme.panel(g, x, y, w, h);
			g.m_280137_(f_96547_, "Creation", x + w / 2, y + 12, 0xFFE1D77F);
			g.m_280137_(f_96547_, "Choose two different weapons - once per game", x + w / 2, y + 29, 0xFFF3F0D8);
			if (state.weapons().isEmpty())
				g.m_280137_(f_96547_, "No available weapons", x + w / 2, top + 8, 0xFFA5A18A);
			// The thumb's share of the track matches the visible share of the list, with a minimum
			// of 12 px. For example, a 182 px track with 7 of 14 weapons gives a 91 px thumb,
			// which moves from top to bottom-91 as offset goes from 0 to 7.
			if (state.weapons().size() > visibleRows) {
				int track = bottom - top;
				int thumb = Math.max(12, track * visibleRows / state.weapons().size());
				int position = top + (track - thumb) * offset / Math.max(1, state.weapons().size() - visibleRows);
				g.m_280509_(x + w - 13, top, x + w - 10, bottom, 0xFF484833);
				g.m_280509_(x + w - 13, position, x + w - 10, position + thumb, 0xFFE1D77F);
			}
			int rowY = y + h - 99;
			for (int i = 0; i < 2; i++) {
				String choice = (i + 1) + ". " + (selected.size() > i ? name(selected.get(i)) : "Choose a weapon");
				g.m_280056_(f_96547_, f_96547_.m_92834_(choice, w - 24), x + 12, rowY + i * 12, 0xFFF3F0D8, false);
			}
			String notice = state.notice();
			// A blank notice falls back to a default, and at most two wrapped lines are drawn.
			if (notice.isBlank())
				notice = "Existing weapon restrictions still apply.";
			List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(notice), w - 24);
			for (int i = 0; i < Math.min(2, lines.size()); i++)
				g.m_280649_(f_96547_, lines.get(i), x + 12, y + h - 68 + i * 11, 0xFFA5A18A, false);
			// Widgets are drawn after the panel and text so they appear on top. The tooltip of the
			// first hovered row is drawn last.
			super.m_88315_(g, mouseX, mouseY, partial);
			for (WeaponButton row : rows)
				if (row.m_198029_()) {
					g.m_280153_(f_96547_, item(row.id), mouseX, mouseY);
					break;
				}
		}

		@Override
		public boolean m_6050_(double mouseX, double mouseY, double delta) {
			// Outside the list area, scrolling is passed on. Inside, each call moves two rows
			// against the sign of delta, and rebuild clamps the result.
			if (mouseX < x || mouseX > x + w || mouseY < top || mouseY > bottom)
				return super.m_6050_(mouseX, mouseY, delta);
			offset -= (int) Math.signum(delta) * 2;
			rebuild();
			return true;
		}

		@Override
		public void m_7379_() {
			f_96541_.m_91152_(parent);
		}

		@Override
		public boolean m_7043_() {
			return false;
		}

		private final class WeaponButton extends Button {
			private final ResourceLocation id;

			private WeaponButton(ResourceLocation id, int bx, int by, int bw, int bh) {
				// Toggles this id. A third pick is ignored while two are selected, and rebuild
				// then updates every row's active flag.
				super(bx, by, bw, bh, Component.m_237113_(name(id)), button -> {
					if (selected.contains(id))
						selected.remove(id);
					else if (selected.size() < 2)
						selected.add(id);
					rebuild();
				}, Button.f_252438_);
				this.id = id;
			}

			@Override
			public void m_87963_(GuiGraphics g, int mx, int my, float partial) {
				// picked is the 0-based selection position, shown as 1 or 2 at the right edge.
				// Selected rows and hovered active rows get the highlight border.
				int picked = selected.indexOf(id);
				g.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), picked >= 0 ? 0xFF30301E : 0xFF131510);
				CullingUiTheme.border(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(), picked >= 0 || f_93623_ && m_198029_() ? 0xFFE1D77F : 0xFF484833);
				g.m_280480_(item(id), m_252754_() + 5, m_252907_() + 4);
				g.m_280056_(f_96547_, f_96547_.m_92834_(name(id), m_5711_() - 53), m_252754_() + 27, m_252907_() + 8, f_93623_ || picked >= 0 ? 0xFFF3F0D8 : 0xFFA5A18A, false);
				if (picked >= 0)
					g.m_280056_(f_96547_, Integer.toString(picked + 1), m_252754_() + m_5711_() - 15, m_252907_() + 8, 0xFFE1D77F, false);
			}
		}
	}
}
