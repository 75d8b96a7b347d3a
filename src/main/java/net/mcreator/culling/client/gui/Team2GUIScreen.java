/*
 * Client screen for the team-two container: a 108 by 115 panel with four rows, each showing a
 * label from a member procedure next to a small button. The constructor takes the world, position
 * and player from the menu. m_7856_ places the buttons from the panel origin and puts them in the
 * menu's shared guistate map. m_280003_ draws the labels, and m_88315_ shows a row's tooltip while
 * that row's Tagged procedure returns true.
 */
package net.mcreator.culling.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;

import net.mcreator.culling.CullingMod;
import net.mcreator.culling.network.Team2GUIButtonMessage;
import net.mcreator.culling.procedures.T2Maker1Procedure;
import net.mcreator.culling.procedures.T2Member2Procedure;
import net.mcreator.culling.procedures.T2Member3Procedure;
import net.mcreator.culling.procedures.T2Member4Procedure;
import net.mcreator.culling.procedures.TaggedT2m1Procedure;
import net.mcreator.culling.procedures.TaggedT2m2Procedure;
import net.mcreator.culling.procedures.TaggedT2m3Procedure;
import net.mcreator.culling.procedures.TaggedT2m4Procedure;
import net.mcreator.culling.world.inventory.Team2GUIMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Team2GUIScreen extends AbstractContainerScreen<Team2GUIMenu> {
	/**
	 * Static and borrowed from the menu class, so all instances share one map, and each call to
	 * m_7856_ replaces the four button entries under unchanged keys.
	 */
	private static final HashMap<String, Object> guistate = Team2GUIMenu.guistate;
	private final Level world;
	private final int x, y, z;
	private final Player entity;
	Button button_tp;
	Button button_tp1;
	Button button_tp2;
	Button button_tp3;

	public Team2GUIScreen(Team2GUIMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		// The size must be set before init runs, since the origin fields f_97735_/f_97736_ that
		// every widget and hover box depends on are computed from it.
		this.f_97726_ = 108;
		this.f_97727_ = 115;
	}

	private static final ResourceLocation texture = new ResourceLocation("culling:textures/screens/team_2_gui.png");

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		this.m_280273_(guiGraphics);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		// The tooltip checks below come after the widgets and the standard tooltip pass, so their
		// tooltips are drawn above the buttons.
		this.m_280072_(guiGraphics, mouseX, mouseY);
		// Every frame each Tagged procedure is asked again. With strict comparisons, row one's
		// hover area is panel x 9 to 31 and y 7 to 29, 23 pixels square.
		if (TaggedT2m1Procedure.execute(world)) {
			if (mouseX > f_97735_ + 8 && mouseX < f_97735_ + 32 && mouseY > f_97736_ + 6 && mouseY < f_97736_ + 30)
				guiGraphics.m_280557_(f_96547_, Component.m_237115_("gui.culling.team_2_gui.tooltip_unavailable"), mouseX, mouseY);
		}
		if (TaggedT2m2Procedure.execute(world)) {
			// Rows two and four are one pixel further left (x 8 to 30); row two covers y 35 to 57.
			if (mouseX > f_97735_ + 7 && mouseX < f_97735_ + 31 && mouseY > f_97736_ + 34 && mouseY < f_97736_ + 58)
				guiGraphics.m_280557_(f_96547_, Component.m_237115_("gui.culling.team_2_gui.tooltip_unavailable1"), mouseX, mouseY);
		}
		if (TaggedT2m3Procedure.execute(world)) {
			if (mouseX > f_97735_ + 8 && mouseX < f_97735_ + 32 && mouseY > f_97736_ + 60 && mouseY < f_97736_ + 84)
				guiGraphics.m_280557_(f_96547_, Component.m_237115_("gui.culling.team_2_gui.tooltip_unavailable2"), mouseX, mouseY);
		}
		if (TaggedT2m4Procedure.execute(world)) {
			if (mouseX > f_97735_ + 7 && mouseX < f_97735_ + 31 && mouseY > f_97736_ + 88 && mouseY < f_97736_ + 112)
				guiGraphics.m_280557_(f_96547_, Component.m_237115_("gui.culling.team_2_gui.tooltip_unavailable3"), mouseX, mouseY);
		}
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		// The shader colour is reset to opaque white and blending is turned on only for the
		// texture draw, then off again so nothing drawn afterwards is affected.
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// Region and texture size both equal the panel size, so the image is drawn whole at 108 by
		// 115 without scaling.
		guiGraphics.m_280163_(texture, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_, this.f_97726_, this.f_97727_);
		RenderSystem.disableBlend();
	}

	@Override
	public boolean m_7933_(int key, int b, int c) {
		// Key code 256 closes the container via the local player and returns true, so the
		// superclass never handles it; any other key is passed on.
		if (key == 256) {
			this.f_96541_.f_91074_.m_6915_();
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		// These positions carry no origin offset, unlike the buttons. Labels sit at x 33, right of
		// the buttons, on rows 12, 39, 66 and 93, five pixels under each button's top edge.
		guiGraphics.m_280056_(this.f_96547_, T2Maker1Procedure.execute(world), 33, 12, -12829636, false);
		guiGraphics.m_280056_(this.f_96547_, T2Member2Procedure.execute(world), 33, 39, -12829636, false);
		guiGraphics.m_280056_(this.f_96547_, T2Member3Procedure.execute(world), 33, 66, -12829636, false);
		guiGraphics.m_280056_(this.f_96547_, T2Member4Procedure.execute(world), 33, 93, -12829636, false);
	}

	@Override
	public void m_7856_() {
		super.m_7856_();
		// Clicking sends the row index (0 is the top row) plus the menu coordinates to the server,
		// and also calls handleButtonAction locally with the same values, so the action runs on
		// both sides.
		button_tp = Button.m_253074_(Component.m_237115_("gui.culling.team_2_gui.button_tp"), e -> {
			CullingMod.PACKET_HANDLER.sendToServer(new Team2GUIButtonMessage(0, x, y, z));
			Team2GUIButtonMessage.handleButtonAction(entity, 0, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 7, 23, 20).m_253136_();
		// Put under a "button:" key before m_142416_ adds it, so code reading guistate gets the
		// current button instance.
		guistate.put("button:button_tp", button_tp);
		this.m_142416_(button_tp);
		// Each button is 23 by 20, and rows move down 27 pixels at a time: 7, 34, 61, 88.
		button_tp1 = Button.m_253074_(Component.m_237115_("gui.culling.team_2_gui.button_tp1"), e -> {
			CullingMod.PACKET_HANDLER.sendToServer(new Team2GUIButtonMessage(1, x, y, z));
			Team2GUIButtonMessage.handleButtonAction(entity, 1, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 34, 23, 20).m_253136_();
		guistate.put("button:button_tp1", button_tp1);
		this.m_142416_(button_tp1);
		button_tp2 = Button.m_253074_(Component.m_237115_("gui.culling.team_2_gui.button_tp2"), e -> {
			CullingMod.PACKET_HANDLER.sendToServer(new Team2GUIButtonMessage(2, x, y, z));
			Team2GUIButtonMessage.handleButtonAction(entity, 2, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 61, 23, 20).m_253136_();
		guistate.put("button:button_tp2", button_tp2);
		this.m_142416_(button_tp2);
		button_tp3 = Button.m_253074_(Component.m_237115_("gui.culling.team_2_gui.button_tp3"), e -> {
			CullingMod.PACKET_HANDLER.sendToServer(new Team2GUIButtonMessage(3, x, y, z));
			Team2GUIButtonMessage.handleButtonAction(entity, 3, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 88, 23, 20).m_253136_();
		guistate.put("button:button_tp3", button_tp3);
		this.m_142416_(button_tp3);
	}
}
