/*
 * Client screen for the fourth team's menu. It draws a 108 by 115 background, writes four member
 * names read from the world on each frame, and puts a small button beside each name. A button
 * press sends a Team4GUIsButtonMessage to the server, carrying an index from 0 to 3 and the menu's
 * position, and also runs the same handler on the client at once. A member row shows a hover
 * tooltip only while its tagged procedure returns true.
 */
package net.mcreator.culling.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;

import net.mcreator.culling.CullingMod;
import net.mcreator.culling.network.Team4GUIsButtonMessage;
import net.mcreator.culling.procedures.T4Member1Procedure;
import net.mcreator.culling.procedures.T4Member2Procedure;
import net.mcreator.culling.procedures.T4Member3Procedure;
import net.mcreator.culling.procedures.T4Member4Procedure;
import net.mcreator.culling.procedures.TaggedT4m1Procedure;
import net.mcreator.culling.procedures.TaggedT4m2Procedure;
import net.mcreator.culling.procedures.TaggedT4m3Procedure;
import net.mcreator.culling.procedures.TaggedT4m4Procedure;
import net.mcreator.culling.world.inventory.Team4GUIsMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Team4GUIsScreen extends AbstractContainerScreen<Team4GUIsMenu> {
	/**
	 * This is the same map object as Team4GUIsMenu.guistate, so entries put here are visible
	 * through the menu. Because the map is static, each new screen overwrites the previous
	 * screen's button entries.
	 */
	private final static HashMap<String, Object> guistate = Team4GUIsMenu.guistate;
	private final Level world;
	private final int x, y, z;
	private final Player entity;

	public Team4GUIsScreen(Team4GUIsMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		// These values are copied from the menu once, so the procedures and button messages use
		// the world and position the menu was opened with.
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		// Background size. It is also passed as the texture size when drawing, so the image is
		// drawn unscaled.
		this.f_97726_ = 108;
		this.f_97727_ = 115;
	}

	private static final ResourceLocation texture = new ResourceLocation("culling:textures/screens/team_4_gu_is.png");

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		// The background is drawn first and the inherited drawing next, so the tooltips below are
		// drawn last and on top.
		this.m_280273_(guiGraphics);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		this.m_280072_(guiGraphics, mouseX, mouseY);
		// The bounds are exclusive, so this box covers relative x 9 to 31 and y 7 to 29. Rows 2
		// and 4 start one pixel further left, and each row uses its own y range.
		if (TaggedT4m1Procedure.execute(world)) {
			if (mouseX > f_97735_ + 8 && mouseX < f_97735_ + 32 && mouseY > f_97736_ + 6 && mouseY < f_97736_ + 30)
				guiGraphics.m_280557_(f_96547_, Component.m_237115_("gui.culling.team_4_gu_is.tooltip_unavailable"), mouseX, mouseY);
		}
		if (TaggedT4m2Procedure.execute(world)) {
			if (mouseX > f_97735_ + 7 && mouseX < f_97735_ + 31 && mouseY > f_97736_ + 34 && mouseY < f_97736_ + 58)
				guiGraphics.m_280557_(f_96547_, Component.m_237115_("gui.culling.team_4_gu_is.tooltip_unavailable1"), mouseX, mouseY);
		}
		if (TaggedT4m3Procedure.execute(world)) {
			if (mouseX > f_97735_ + 8 && mouseX < f_97735_ + 32 && mouseY > f_97736_ + 60 && mouseY < f_97736_ + 84)
				guiGraphics.m_280557_(f_96547_, Component.m_237115_("gui.culling.team_4_gu_is.tooltip_unavailable2"), mouseX, mouseY);
		}
		if (TaggedT4m4Procedure.execute(world)) {
			if (mouseX > f_97735_ + 7 && mouseX < f_97735_ + 31 && mouseY > f_97736_ + 88 && mouseY < f_97736_ + 112)
				guiGraphics.m_280557_(f_96547_, Component.m_237115_("gui.culling.team_4_gu_is.tooltip_unavailable3"), mouseX, mouseY);
		}
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		// An opaque white tint and blending let transparent pixels in the PNG show through.
		// Blending is switched off afterwards so later draws are unaffected.
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		guiGraphics.m_280163_(texture, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_, this.f_97726_, this.f_97727_);
		RenderSystem.disableBlend();
	}

	@Override
	public boolean m_7933_(int key, int b, int c) {
		// 256 is the GLFW code for Escape. The close goes through the client player, and returning
		// true stops the default key handling.
		if (key == 256) {
			this.f_96541_.f_91074_.m_6915_();
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
		// Names are drawn relative to the screen origin at x 33, just right of the buttons, in
		// rows 27 pixels apart. The procedures run on every label pass, so the names follow the
		// world live.
		guiGraphics.m_280056_(this.f_96547_, T4Member1Procedure.execute(world), 33, 12, -12829636, false);
		guiGraphics.m_280056_(this.f_96547_, T4Member2Procedure.execute(world), 33, 39, -12829636, false);
		guiGraphics.m_280056_(this.f_96547_, T4Member3Procedure.execute(world), 33, 66, -12829636, false);
		guiGraphics.m_280056_(this.f_96547_, T4Member4Procedure.execute(world), 33, 93, -12829636, false);
	}

	Button button_tp;
	Button button_tp1;
	Button button_tp2;
	Button button_tp3;

	@Override
	public void m_7856_() {
		super.m_7856_();
		// Index 0 matches the first row. handleButtonAction is also called locally, so the client
		// reacts without waiting on the server.
		button_tp = Button.m_253074_(Component.m_237115_("gui.culling.team_4_gu_is.button_tp"), e -> {
			CullingMod.PACKET_HANDLER.sendToServer(new Team4GUIsButtonMessage(0, x, y, z));
			Team4GUIsButtonMessage.handleButtonAction(entity, 0, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 7, 23, 20).m_253136_();
		guistate.put("button:button_tp", button_tp);
		this.m_142416_(button_tp);
		// Rows 2 to 4 repeat this pattern with indexes 1 to 3. Every button is 23 by 20 at
		// relative x 8, with tops at y 7, 34, 61 and 88.
		button_tp1 = Button.m_253074_(Component.m_237115_("gui.culling.team_4_gu_is.button_tp1"), e -> {
			CullingMod.PACKET_HANDLER.sendToServer(new Team4GUIsButtonMessage(1, x, y, z));
			Team4GUIsButtonMessage.handleButtonAction(entity, 1, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 34, 23, 20).m_253136_();
		guistate.put("button:button_tp1", button_tp1);
		this.m_142416_(button_tp1);
		button_tp2 = Button.m_253074_(Component.m_237115_("gui.culling.team_4_gu_is.button_tp2"), e -> {
			CullingMod.PACKET_HANDLER.sendToServer(new Team4GUIsButtonMessage(2, x, y, z));
			Team4GUIsButtonMessage.handleButtonAction(entity, 2, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 61, 23, 20).m_253136_();
		guistate.put("button:button_tp2", button_tp2);
		this.m_142416_(button_tp2);
		button_tp3 = Button.m_253074_(Component.m_237115_("gui.culling.team_4_gu_is.button_tp3"), e -> {
			CullingMod.PACKET_HANDLER.sendToServer(new Team4GUIsButtonMessage(3, x, y, z));
			Team4GUIsButtonMessage.handleButtonAction(entity, 3, x, y, z);
		}).m_252987_(this.f_97735_ + 8, this.f_97736_ + 88, 23, 20).m_253136_();
		guistate.put("button:button_tp3", button_tp3);
		this.m_142416_(button_tp3);
	}
}
