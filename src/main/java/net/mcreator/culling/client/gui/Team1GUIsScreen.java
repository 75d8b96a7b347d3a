/*
 * Client screen for the team-one container: a 108 by 115 panel with four rows, each pairing a
 * label from a member procedure with a small button. The constructor copies the world, position
 * and player from the menu. m_7856_ builds the buttons relative to the panel origin and registers
 * them in the menu's static guistate map. m_280003_ draws the labels, and m_88315_ adds a per-row
 * tooltip when that row's Tagged procedure returns true.
 */
package net.mcreator.culling.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;

import net.mcreator.culling.CullingMod;
import net.mcreator.culling.network.Team1GUIsButtonMessage;
import net.mcreator.culling.procedures.T1Member1Procedure;
import net.mcreator.culling.procedures.T1Member2Procedure;
import net.mcreator.culling.procedures.T1Member3Procedure;
import net.mcreator.culling.procedures.T1Member4Procedure;
import net.mcreator.culling.procedures.TaggedT1m1Procedure;
import net.mcreator.culling.procedures.TaggedT1m2Procedure;
import net.mcreator.culling.procedures.TaggedT1m3Procedure;
import net.mcreator.culling.procedures.TaggedT1m4Procedure;
import net.mcreator.culling.world.inventory.Team1GUIsMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Team1GUIsScreen extends AbstractContainerScreen<Team1GUIsMenu> {
	/**
	 * Static and taken from the menu class, so every open instance writes into the same map, and
	 * each call to m_7856_ overwrites the four button entries under the same keys.
	 */
	private static final HashMap<String, Object> guistate = Team1GUIsMenu.guistate;
	private final Level world;
	private final int x, y, z;
	private final Player entity;
	Button button_tp;
	Button button_tp1;
	Button button_tp2;
	Button button_tp3;

	public Team1GUIsScreen(Team1GUIsMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		// The panel size has to be set here, before init, because the origin fields
		// f_97735_/f_97736_ used for widgets and hover boxes are worked out from it.
		this.f_97726_ = 108;
		this.f_97727_ = 115;
	}

	private static final ResourceLocation texture = new ResourceLocation("culling:textures/screens/team_1_gu_is.png");

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		this.m_280273_(guiGraphics);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		// The checks below run after the widgets and the standard tooltip pass, so any tooltip
		// they draw sits on top of the buttons.
		this.m_280072_(guiGraphics, mouseX, mouseY);
		// Each Tagged procedure is queried every frame. Because the comparisons are strict, row
		// one reacts over panel x 9 to 31 and y 7 to 29, a 23 by 23 area.
		if (TaggedT1m1Procedure.execute(world)) {
			if (mouseX > f_97735_ + 8 && mouseX < f_97735_ + 32 && mouseY > f_97736_ + 6 && mouseY < f_97736_ + 30)
				guiGraphics.m_280557_(f_96547_, Component.m_237115_("gui.culling.team_1_gu_is.tooltip_unavailable"), mouseX, mouseY);
		}
		if (TaggedT1m2Procedure.execute(world)) {
			// Rows two and four sit one pixel further left (x 8 to 30); row two spans y 35 to 57.
			if (mouseX > f_97735_ + 7 && mouseX < f_97735_ + 31 && mouseY > f_97736_ + 34 && mouseY < f_97736_ + 58)
				guiGraphics.m_280557_(f_96547_, Component.m_237115_("gui.culling.team_1_gu_is.tooltip_unavailable1"), mouseX, mouseY);
		}
		if (TaggedT1m3Procedure.execute(world)) {
			if (mouseX > f_97735_ + 8 && mouseX < f_97735_ + 32 && mouseY > f_97736_ + 60 && mouseY < f_97736_ + 84)
				guiGraphics.m_280557_(f_96547_, Component.m_237115_("gui.culling.team_1_gu_is.tooltip_unavailable2"), mouseX, mouseY);
		}
		if (TaggedT1m4Procedure.execute(world)) {
			if (mouseX > f_97735_ + 7 && mouseX < f_97735_ + 31 && mouseY > f_97736_ + 88 && mouseY < f_97736_ + 112)
				guiGraphics.m_280557_(f_96547_, Component.m_237115_("gui.culling.team_1_gu_is.tooltip_unavailable3"), mouseX, mouseY);
		}
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		// Colour is reset to opaque white and blending is enabled for the texture draw, then
		// blending is switched off again so later rendering is unaffected.
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// Source size and texture size are both the panel size, so the whole image is drawn once
		// at 108 by 115 with no scaling.
		guiGraphics.m_280163_(texture, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_, this.f_97726_, this.f_97727_);
		RenderSystem.disableBlend();
	}

	@Override
	public boolean m_7933_(int key, int b, int c) {
		// Key code 256 closes the container through the local player and is reported as handled,
		// so the superclass never sees it; all other keys go to the superclass.
		if (key == 256) {
			this.f_96541_.f_91074_.m_6915_();
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		// Label positions leave out the origin offsets, unlike the buttons. They sit at x 33, just
		// right of the buttons, on rows 12, 39, 66 and 93, five pixels below each button's top
		// edge.
		guiGraphics.m_280056_(this.f_96547_, T1Member1Procedure.execute(world), 33, 12, -12829636, false);
		guiGraphics.m_280056_(this.f_96547_, T1Member2Procedure.execute(world), 33, 39, -12829636, false);
		guiGraphics.m_280056_(this.f_96547_, T1Member3Procedure.execute(world), 33, 66, -12829636, false);
		guiGraphics.m_280056_(this.f_96547_, T1Member4Procedure.execute(world), 33, 93, -12829636, false);
	}

	@Override
	public void m_7856_() {
		super.m_7856_();
		// A click sends the row index (0 for the top row) and the menu coordinates to the server,
		// and also calls handleButtonAction directly with the same values, so the action runs on
		// the client too.
		button_tp = Button.m_253074_(Component.m_237115_("gui.culling.team_1_gu_is.button_tp"), e -> {
			CullingMod.PACKET_HANDLER.sendToServer(new Team1GUIsButtonMessage(0, x, y, z));
			Team1GUIsButtonMessage.handleButtonAction(entity, 0, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 7, 23, 20).m_253136_();
		// Stored under a "button:" key before m_142416_ adds it to the screen, so other code
		// reading guistate sees the current button object.
		guistate.put("button:button_tp", button_tp);
		this.m_142416_(button_tp);
		// Buttons step 27 pixels down (7, 34, 61, 88) and are each 23 wide and 20 tall.
		button_tp1 = Button.m_253074_(Component.m_237115_("gui.culling.team_1_gu_is.button_tp1"), e -> {
			CullingMod.PACKET_HANDLER.sendToServer(new Team1GUIsButtonMessage(1, x, y, z));
			Team1GUIsButtonMessage.handleButtonAction(entity, 1, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 34, 23, 20).m_253136_();
		guistate.put("button:button_tp1", button_tp1);
		this.m_142416_(button_tp1);
		button_tp2 = Button.m_253074_(Component.m_237115_("gui.culling.team_1_gu_is.button_tp2"), e -> {
			CullingMod.PACKET_HANDLER.sendToServer(new Team1GUIsButtonMessage(2, x, y, z));
			Team1GUIsButtonMessage.handleButtonAction(entity, 2, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 61, 23, 20).m_253136_();
		guistate.put("button:button_tp2", button_tp2);
		this.m_142416_(button_tp2);
		button_tp3 = Button.m_253074_(Component.m_237115_("gui.culling.team_1_gu_is.button_tp3"), e -> {
			CullingMod.PACKET_HANDLER.sendToServer(new Team1GUIsButtonMessage(3, x, y, z));
			Team1GUIsButtonMessage.handleButtonAction(entity, 3, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 88, 23, 20).m_253136_();
		guistate.put("button:button_tp3", button_tp3);
		this.m_142416_(button_tp3);
	}
}
