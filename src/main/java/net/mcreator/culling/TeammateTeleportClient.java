/*
 * Shows and updates the local player's team teleport screen from View messages of
 * TeammateTeleportSystem. accept routes each View by owner and session, and closes, opens or
 * updates a TeamScreen. While open, the screen asks for a refresh every five ticks and reports
 * when it closes. Each teammate button sends a teleport request for the member it currently holds.
 */
package net.mcreator.culling;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TeammateTeleportClient {
   private TeammateTeleportClient() {
   }

   public static void accept(TeammateTeleportSystem.View view) {
      Minecraft minecraft = Minecraft.m_91087_();
      // Views for another player, or arriving with no local player, are dropped.
      if (minecraft.f_91074_ == null || !minecraft.f_91074_.m_20148_().equals(view.owner())) return;
      if (view.closed()) {
         // A close or update applies only to a screen of the same session, so a message for
         // another session cannot close or alter the open one.
         if (minecraft.f_91080_ instanceof TeamScreen screen && screen.session.equals(view.session())) {
            minecraft.m_91152_(null);
         }
      } else if (view.open()) {
         minecraft.m_91152_(new TeamScreen(view));
      } else if (minecraft.f_91080_ instanceof TeamScreen screen && screen.session.equals(view.session())) {
         screen.accept(view);
      }
   }

   private static final class TeamScreen extends Screen {
      private final UUID session;
      private TeammateTeleportSystem.View view;
      private final List<TeammateButton> teammates = new ArrayList<>();
      private int x;
      private int y;
      private int w;
      private int h;
      private int polls;

      private TeamScreen(TeammateTeleportSystem.View view) {
         super(Component.m_237113_("Team Teleport"));
         this.session = view.session();
         this.view = view;
      }

      @Override
      protected void m_7856_() {
         // The panel is at most 350 wide and grows by 42 per member from a base of 99, both capped
         // 20 below the window size; with three members h is 225. Buttons are 34 high on a 42
         // step, leaving 8 between rows.
         w = Math.min(350, f_96543_ - 20);
         h = Math.min(99 + view.members().size() * 42, f_96544_ - 20);
         x = (f_96543_ - w) / 2;
         y = (f_96544_ - h) / 2;
         // Cleared first because accept reruns this method after clearing the widgets, and the
         // list must hold exactly the current buttons.
         teammates.clear();
         for (int i = 0; i < view.members().size(); i++) {
            TeammateTeleportSystem.Member member = view.members().get(i);
            TeammateButton button = new TeammateButton(x + 14, y + 47 + i * 42, w - 28, 34, member);
            teammates.add(m_142416_(button));
         }
         m_142416_(CullingUiTheme.button(Component.m_237113_("Close"), x + w - 74, y + h - 29, 60, 20, b -> m_7379_()));
      }

      private void accept(TeammateTeleportSystem.View update) {
         // Rebuilds only when the member count changes, or when any member's player or name
         // differs at the same index; otherwise the existing buttons are updated in place.
         boolean rebuild = update.members().size() != view.members().size();
         if (!rebuild)
            for (int i = 0; i < update.members().size(); i++) {
               TeammateTeleportSystem.Member before = view.members().get(i);
               TeammateTeleportSystem.Member after = update.members().get(i);
               if (!Objects.equals(before.player(), after.player()) || !before.name().equals(after.name())) {
                  rebuild = true;
                  break;
               }
            }
         view = update;
         if (rebuild) {
            m_169413_();
            m_7856_();
         } else
            for (int i = 0; i < teammates.size(); i++) teammates.get(i).update(view.members().get(i));
      }

      @Override
      public void m_86600_() {
         super.m_86600_();
         if (f_96541_ == null || f_96541_.f_91073_ == null || f_96541_.m_91403_() == null) return;
         // A refresh request goes out every fifth tick, and only while a level and connection
         // exist.
         if (++polls >= 5) {
            polls = 0;
            TeammateTeleportSystem.refresh(session);
         }
      }

      @Override
      public void m_7861_() {
         // Reports the closed session only while a connection is still present.
         if (f_96541_ != null && f_96541_.f_91073_ != null && f_96541_.m_91403_() != null)
            TeammateTeleportSystem.close(session);
         super.m_7861_();
      }

      @Override
      public boolean m_7043_() {
         return false;
      }

      @Override
      public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
         m_280273_(graphics);
         CullingUiTheme.panel(graphics, x, y, w, h);
         graphics.m_280056_(f_96547_, "TEAM TELEPORT", x + 14, y + 13, 0xFFE1D77F, false);
         // Team 0 means the player has no team.
         String team = view.team() == 0 ? "You are not assigned to a team" : "Team " + view.team() + " — choose a teammate";
         graphics.m_280056_(f_96547_, f_96547_.m_92834_(team, w - 28), x + 14, y + 29, 0xFFA5A18A, false);
         // The empty-list text sits where the first button would be.
         if (view.members().isEmpty())
            graphics.m_280056_(f_96547_, "No teammates to teleport to.", x + 14, y + 49, 0xFFA5A18A, false);
         super.m_88315_(graphics, mouseX, mouseY, partial);
         // Drawn after the widgets and clipped to w minus 100, so the text ends by x plus w minus
         // 86 and stays left of the Close button at x plus w minus 74.
         if (!view.notice().isBlank())
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(view.notice(), w - 100), x + 14, y + h - 23,
                  0xFFA5A18A, false);
      }

      private final class TeammateButton extends Button {
         private TeammateTeleportSystem.Member member;

         private TeammateButton(int x, int y, int w, int h, TeammateTeleportSystem.Member member) {
            // The press handler reads the member field at press time, so after an update the
            // button targets the latest member for its row.
            super(x, y, w, h, Component.m_237113_(member.name()),
                  b -> TeammateTeleportSystem.teleport(session, ((TeammateButton) b).member.player()),
                  f_252438_);
            update(member);
         }

         private void update(TeammateTeleportSystem.Member member) {
            this.member = member;
            // A disabled member cannot be pressed, and its reason is added to the button's message
            // after the name.
            f_93623_ = member.enabled();
            m_93666_(Component.m_237113_(member.name() + (member.reason().isBlank() ? "" : ": " + member.reason())));
         }

         @Override
         public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
            // Hover highlighting applies only to active buttons; the two text lines show the name
            // and either Teleport or the reason.
            boolean hover = f_93623_ && m_198029_();
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(),
                  !f_93623_ ? 0xFF080908 : hover ? 0xFF30301E : 0xFF202417);
            CullingUiTheme.border(graphics, m_252754_(), m_252907_(), m_5711_(), m_93694_(),
                  !f_93623_ ? 0xFF28291D : hover ? 0xFFE1D77F : 0xFF484833);
            graphics.m_280137_(f_96547_, f_96547_.m_92834_(member.name(), m_5711_() - 12), m_252754_() + m_5711_() / 2,
                  m_252907_() + 6, f_93623_ ? 0xFFF3F0D8 : 0xFF646253);
            String status = f_93623_ ? "Teleport" : member.reason();
            graphics.m_280137_(f_96547_, f_96547_.m_92834_(status, m_5711_() - 12), m_252754_() + m_5711_() / 2,
                  m_252907_() + 19, f_93623_ ? 0xFFA5A18A : 0xFF555448);
         }
      }
   }
}
