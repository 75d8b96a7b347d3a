/*
 * Runs the client side of a character draft. Each sync message from the server is stored in a
 * static field, and it opens, updates or closes a full-screen picker. The picker draws a 2048×805
 * tier-list image with one clickable rectangle per character. Every frame the screen reads the
 * stored message to draw claims, the pick order and a countdown. It sends either one chosen id or
 * a random-pick request back through CharacterDraftSystem, then locks further picks until receive
 * unlocks it on the next sync. Marks for the random pool live in a bitmask shared by all screen
 * instances until the draft ends.
 */
package net.mcreator.culling;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class CharacterDraftClient {
    private static final ResourceLocation TIER_LIST = new ResourceLocation("culling",
            "textures/screens/character_tier_list.png");
    /**
     * Size of the tier-list texture in pixels. Cell bounds are in these units, and the screen
     * scales the whole image by a single factor.
     */
    private static final int IMAGE_WIDTH = 2048;
    private static final int IMAGE_HEIGHT = 805;
    /**
     * One hit box per character id, in four rows of mostly 200-pixel-wide cells starting at x =
     * 250. Ids 0–25 fit as bits of the int randomPriorities. Rows leave a one-pixel gap: cell 0
     * ends at y = 204 and cell 5 starts at 205.
     */
    private static final Cell[] CELLS = {
            cell(0, 250, 3, 450, 204), cell(1, 450, 3, 650, 204),
            cell(2, 650, 3, 850, 204), cell(3, 850, 3, 1050, 204),
            cell(4, 1050, 3, 1250, 204), cell(5, 250, 205, 450, 406),
            cell(6, 450, 205, 650, 406), cell(7, 650, 205, 850, 406),
            cell(8, 850, 205, 1050, 406), cell(9, 1050, 205, 1250, 406),
            cell(10, 1250, 205, 1450, 406), cell(11, 250, 407, 450, 607),
            cell(12, 450, 407, 650, 607), cell(13, 650, 407, 850, 607),
            cell(14, 850, 407, 1050, 607), cell(15, 1050, 407, 1250, 607),
            cell(16, 1250, 407, 1450, 607), cell(17, 1450, 407, 1650, 607),
            cell(18, 1650, 407, 1850, 607), cell(19, 1850, 407, 2048, 607),
            cell(20, 250, 608, 450, 805), cell(21, 450, 608, 650, 805),
            cell(22, 650, 608, 850, 805), cell(23, 850, 608, 1050, 805),
            cell(24, 1050, 608, 1250, 805), cell(25, 1250, 608, 1450, 805)
    };

    /**
     * Latest non-final sync from the server, or null before the first one and after a phase 0
     * message. The screen and the Random button logic read it directly.
     */
    private static CharacterDraftSystem.DraftSyncMessage state;
    /**
     * Bit n set means character id n is marked for the Random pool. It survives screen changes and
     * is cleared only by a phase 0 message.
     */
    private static int randomPriorities;

    private CharacterDraftClient() {
    }

    /**
     * Handles one sync. Phase 0 ends the draft. Any other phase replaces the stored state and
     * makes sure the picker is shown.
     */
    public static void receive(CharacterDraftSystem.DraftSyncMessage message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (message.phase == 0) {
            state = null;
            randomPriorities = 0;
            if (minecraft.screen instanceof CharacterDraftScreen)
                minecraft.setScreen(null);
            return;
        }

        // Captured before the overwrite so a change of current player can be detected below.
        UUID previousCurrent = state == null ? null : state.currentPlayer;
        state = message;
        // Without a local player the state is still stored, but only a later message opens the
        // screen.
        if (minecraft.player == null)
            return;
        if (minecraft.screen instanceof CharacterDraftScreen screen) {
            // Any sync that arrives after a pick was sent, or a turn passing to another player,
            // unlocks the screen. So whatever the server answers after a pick, clicks are accepted
            // again.
            if (screen.selectionSent || !Objects.equals(previousCurrent, message.currentPlayer))
                screen.allowNewSelection();
        } else {
            minecraft.setScreen(new CharacterDraftScreen());
        }
    }

    private static Cell cell(int id, int left, int top, int right, int bottom) {
        return new Cell(id, left, top, right, bottom);
    }

    /**
     * Maps teams 1–4 to fixed opaque ARGB colours. Every other value, including 0 for no team,
     * draws opaque white.
     */
    private static int teamColor(int team) {
        return switch (team) {
            case 1 -> 0xFFFF3030;
            case 2 -> 0xFF3F70FF;
            case 3 -> 0xFFFFFF35;
            case 4 -> 0xFF35E85A;
            default -> 0xFFFFFFFF;
        };
    }

    private static final class Cell {
        private final int id;
        private final int left;
        private final int top;
        private final int right;
        private final int bottom;

        private Cell(int id, int left, int top, int right, int bottom) {
            this.id = id;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * Coordinates are image pixels. The bounds are half-open so a point on a shared edge
         * belongs to one cell only: x = 450 falls in cell 1, not cell 0.
         */
        private boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

    /**
     * Picker screen. It holds only layout and the selection lock; all draft data comes from the
     * outer static state.
     */
    private static final class CharacterDraftScreen extends Screen {
        private float imageScale;
        private int imageX;
        private int imageY;
        /**
         * True from the moment a pick or random request is sent until receive calls
         * allowNewSelection. While true, hover and clicks are ignored.
         */
        private boolean selectionSent;
        private Button randomButton;

        private CharacterDraftScreen() {
            super(Component.literal("Character Selection"));
        }

        private void allowNewSelection() {
            selectionSent = false;
        }

        @Override
        protected void init() {
            calculateImageBounds();
            // The Random button is centred 42 pixels above the bottom edge, below the order panel,
            // whose background stops at height - 48.
            randomButton = addRenderableWidget(Button.builder(
                    Component.literal("Random"), button -> chooseRandom()).bounds(
                    this.width / 2 - 70,
                    this.height - 42,
                    140,
                    20).build());
            updateRandomButton();
        }

        /**
         * Fits the image leaving 8 pixels on each side and 138 pixels of height for the heading,
         * order panel, button and instruction line, with a floor of 0.05. At 480×270 the width
         * scale is 464/2048 ≈ 0.227 and the height scale is 132/805 ≈ 0.164. So the scale is
         * 0.164, the rendered width is 336 and imageX = 72.
         */
        private void calculateImageBounds() {
            float widthScale = (this.width - 16f) / IMAGE_WIDTH;
            float heightScale = (this.height - 138f) / IMAGE_HEIGHT;
            imageScale = Math.max(0.05f, Math.min(widthScale, heightScale));
            int renderedWidth = Math.round(IMAGE_WIDTH * imageScale);

            imageX = (this.width - renderedWidth) / 2;
            imageY = 31;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Recomputed every frame so cellAt hit-tests against the same bounds the frame was
            // drawn with, even after a resize.
            calculateImageBounds();
            graphics.fill(0, 0, this.width, this.height, 0xFF080808);

            // Read once into a local so the whole frame works from one message.
            CharacterDraftSystem.DraftSyncMessage currentState = state;
            if (currentState == null)
                return;

            boolean choosing = isLocalPlayerChoosing(currentState);
            // Rounds ticks up to whole seconds: 21 ticks gives 2 s, 20 gives 1 s, and zero or
            // negative gives 0 s.
            int seconds = Math.max(0, (currentState.remainingTicks + 19) / 20);
            String heading;
            if (currentState.phase == 1)
                heading = "PLANNING TIME — " + seconds + "s";
            else if (choosing)
                heading = "YOUR PICK — " + seconds + "s";
            else
                heading = currentPlayerName(currentState) + " IS CHOOSING — " + seconds + "s";

            graphics.drawCenteredString(this.font, heading, this.width / 2, 10,
                    currentState.phase == 1 ? 0xFFFFD83D : 0xFFFFFFFF);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            // Inside this pose everything is drawn in image pixels. cellAt inverts this translate
            // and scale.
            graphics.pose().pushPose();
            graphics.pose().translate(imageX, imageY, 0);
            graphics.pose().scale(imageScale, imageScale, 1f);
            graphics.blit(TIER_LIST, 0, 0, 0f, 0f, IMAGE_WIDTH, IMAGE_HEIGHT, IMAGE_WIDTH, IMAGE_HEIGHT);
            // Claimed cells get an X in the claiming team's colour. Unclaimed cells marked for
            // Random get a white X. Ids beyond claimedTeams count as unclaimed.
            for (Cell cell : CELLS) {
                int claimedTeam = cell.id < currentState.claimedTeams.length
                        ? currentState.claimedTeams[cell.id]
                        : 0;
                if (claimedTeam != 0)
                    drawGiantX(graphics, cell, teamColor(claimedTeam));
                else if ((randomPriorities & (1 << cell.id)) != 0)
                    drawGiantX(graphics, cell, 0xFFFFFFFF);
            }

            // No hover feedback while a selection is locked.
            Cell hovered = selectionSent ? null : cellAt(mouseX, mouseY);
            if (hovered != null) {
                int claimedTeam = hovered.id < currentState.claimedTeams.length
                        ? currentState.claimedTeams[hovered.id]
                        : 0;
                // Only unclaimed cells get the white frame, 5 image pixels thick. The frame does
                // not apply the pairing rules in available.
                if (claimedTeam == 0) {
                    graphics.fill(hovered.left, hovered.top, hovered.right, hovered.top + 5, 0xEEFFFFFF);
                    graphics.fill(hovered.left, hovered.bottom - 5, hovered.right, hovered.bottom, 0xEEFFFFFF);
                    graphics.fill(hovered.left, hovered.top, hovered.left + 5, hovered.bottom, 0xEEFFFFFF);
                    graphics.fill(hovered.right - 5, hovered.top, hovered.right, hovered.bottom, 0xEEFFFFFF);
                }
            }
            graphics.pose().popPose();

            renderDraftOrder(graphics, currentState);

            String instruction;
            if (currentState.phase == 1)
                instruction = "Right-click characters to mark your Random pool.";
            else if (choosing)
                instruction = selectionSent ? "Confirming selection..." : "Left-click: choose. Right-click: mark. Random: roll.";
            else
                instruction = "Waiting for your turn. Right-click to mark Random picks.";
            graphics.drawCenteredString(this.font, instruction, this.width / 2, this.height - 12, 0xFFE7E7E7);
            // Refreshed each frame so the label count and the enabled state follow the latest
            // sync.
            updateRandomButton();

            // Widgets are drawn before the tooltip so the tooltip stays on top.
            super.render(graphics, mouseX, mouseY, partialTick);
            // The tooltip needs a matching CHARACTERS entry. It shows the name and whether the
            // character is marked.
            if (hovered != null && hovered.id < CharacterDraftSystem.CHARACTERS.length)
                graphics.renderTooltip(this.font, Component.literal(
                        CharacterDraftSystem.CHARACTERS[hovered.id].displayName
                                + ((randomPriorities & (1 << hovered.id)) != 0
                                    ? " — Random priority"
                                    : " — Right-click to mark")), mouseX, mouseY);
        }

        /**
         * Draws a letter X scaled to the cell with scale = min(width/8, height/11), so a 200×201
         * cell gets min(25, 18.3) = 18.3. The z offset of 20 puts it in front of the tier-list
         * image, and y = -4 places the glyph around the cell centre.
         */
        private void drawGiantX(GuiGraphics graphics, Cell cell, int color) {
            float centerX = (cell.left + cell.right) / 2f;
            float centerY = (cell.top + cell.bottom) / 2f;
            float glyphScale = Math.min((cell.right - cell.left) / 8f, (cell.bottom - cell.top) / 11f);
            graphics.pose().pushPose();
            graphics.pose().translate(centerX, centerY, 20f);
            graphics.pose().scale(glyphScale, glyphScale, 1f);
            graphics.drawCenteredString(this.font, "X", 0, -4, color);
            graphics.pose().popPose();
        }

        /**
         * Lists the pick order in two columns below the image and marks the current pick with ">
         * ". Rows per column are half the count rounded up, at least 1. With 5 entries that is 3
         * rows: indices 0–2 fill the left column and 3–4 the right. Rows are 10 pixels high and
         * columns at most 190 wide.
         */
        private void renderDraftOrder(GuiGraphics graphics, CharacterDraftSystem.DraftSyncMessage currentState) {
            int renderedBottom = imageY + Math.round(IMAGE_HEIGHT * imageScale);
            int panelTop = renderedBottom + 4;
            int entriesPerColumn = Math.max(1, (currentState.order.size() + 1) / 2);
            int columnWidth = Math.min(190, (this.width - 24) / 2);
            int panelWidth = Math.min(this.width - 16, columnWidth * 2);
            int panelLeft = (this.width - panelWidth) / 2;
            int panelBottom = Math.min(this.height - 48, panelTop + 10 + entriesPerColumn * 10);
            graphics.fill(panelLeft - 4, panelTop - 3, panelLeft + panelWidth + 4, panelBottom, 0xC0000000);

            for (int index = 0; index < currentState.order.size(); index++) {
                CharacterDraftSystem.ClientOrderEntry entry = currentState.order.get(index);
                int column = index / entriesPerColumn;
                int row = index % entriesPerColumn;
                int x = panelLeft + column * columnWidth;
                int y = panelTop + row * 10;
                String marker = index == currentState.currentIndex ? "> " : "  ";
                graphics.drawString(this.font,
                        marker + (index + 1) + ". " + entry.name + " [T" + entry.team + "]",
                        x, y, teamColor(entry.team), false);
            }
        }

        /**
         * Maps a screen point back to image pixels by undoing render's translate and scale.
         * Returns the first cell containing it, or null in the gaps between rows and outside the
         * image.
         */
        private Cell cellAt(double mouseX, double mouseY) {
            double imageMouseX = (mouseX - imageX) / imageScale;
            double imageMouseY = (mouseY - imageY) / imageScale;
            for (Cell cell : CELLS) {
                if (cell.contains(imageMouseX, imageMouseY))
                    return cell;
            }
            return null;
        }

        /**
         * Only phase 2 has a chooser. The current player is matched to the local player by UUID.
         */
        private boolean isLocalPlayerChoosing(CharacterDraftSystem.DraftSyncMessage currentState) {
            Minecraft minecraft = Minecraft.getInstance();
            return currentState.phase == 2
                    && currentState.currentPlayer != null
                    && minecraft.player != null
                    && currentState.currentPlayer.equals(minecraft.player.getUUID());
        }

        /**
         * Falls back to a fixed label when currentIndex is outside the order list, for example -1.
         */
        private String currentPlayerName(CharacterDraftSystem.DraftSyncMessage currentState) {
            if (currentState.currentIndex >= 0 && currentState.currentIndex < currentState.order.size())
                return currentState.order.get(currentState.currentIndex).name.toUpperCase(Locale.ROOT);
            return "NEXT PLAYER";
        }

        /**
         * Finds the local team by matching the profile name, not the UUID, against order entry
         * names. Returns 0 when there is no player or the name is absent, which blocks both
         * marking and choosing.
         */
        private int localTeam(CharacterDraftSystem.DraftSyncMessage currentState) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null)
                return 0;
            String name = player.getGameProfile().getName();
            for (CharacterDraftSystem.ClientOrderEntry entry : currentState.order) {
                if (entry.name.equals(name))
                    return entry.team;
            }
            return 0;
        }

        private int claim(CharacterDraftSystem.DraftSyncMessage currentState, int id) {
            return id < currentState.claimedTeams.length ? currentState.claimedTeams[id] : 0;
        }

        /**
         * Mirrors the pick rules on the client and needs a positive team, so team 0 never gets
         * anything. Example for the pairing rule: if team 2 holds character 6, character 0 is
         * unavailable to team 2 but still available to team 1.
         */
        private boolean available(CharacterDraftSystem.DraftSyncMessage currentState, int id, int team) {
            if (claim(currentState, id) != 0)
                return false;
            // Characters 10 and 18 exclude each other once either is taken
            if ((id == 10 || id == 18) && (claim(currentState, 10) != 0 || claim(currentState, 18) != 0))
                return false;
            // Characters 0 and 6 cannot both go to the same team
            return team > 0
                    && (id != 0 || claim(currentState, 6) != team)
                    && (id != 6 || claim(currentState, 0) != team);
        }

        /**
         * Counts the cells a random roll could use for the local team. With no marks, every
         * available cell counts; otherwise only marked cells that are still available.
         */
        private int randomCandidateCount() {
            if (state == null)
                return 0;
            int count = 0;
            int team = localTeam(state);
            for (Cell cell : CELLS) {
                if ((randomPriorities == 0 || (randomPriorities & (1 << cell.id)) != 0)
                        && available(state, cell.id, team))
                    count++;
            }
            return count;
        }

        /**
         * The count appears in the label only when marks exist. The button is enabled only while
         * this player is choosing, nothing has been sent and at least one candidate remains.
         */
        private void updateRandomButton() {
            if (randomButton == null)
                return;
            int count = randomCandidateCount();
            randomButton.setMessage(Component.literal(randomPriorities == 0
                    ? "Random"
                    : "Random (" + count + ")"));
            randomButton.active = state != null
                    && !selectionSent
                    && isLocalPlayerChoosing(state)
                    && count > 0;
        }

        /**
         * Rechecks the same conditions as the button's enabled state, locks the screen, then sends
         * the mark bitmask (0 when nothing is marked).
         */
        private void chooseRandom() {
            if (state == null || selectionSent || !isLocalPlayerChoosing(state)
                    || randomCandidateCount() == 0) {
                return;
            }
            selectionSent = true;
            updateRandomButton();
            CharacterDraftSystem.sendRandomChoiceFromClient(randomPriorities);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Clicks are swallowed while there is no draft or a pick is pending, so nothing can be
            // sent twice.
            if (state == null || selectionSent)
                return true;
            Cell cell = cellAt(mouseX, mouseY);
            // A right-click on a cell toggles its mark in any phase, as long as the local player
            // has a team. Removing a mark always works; adding one needs the character to be
            // available for that team.
            if (button == 1 && cell != null && localTeam(state) > 0) {
                int bit = 1 << cell.id;
                if ((randomPriorities & bit) != 0
                        || available(state, cell.id, localTeam(state))) {
                    randomPriorities ^= bit;
                    updateRandomButton();
                }
                return true;
            }
            // Other buttons, and clicks outside every cell, go to the normal handling; that is how
            // the Random button gets its click.
            if (button != 0 || cell == null)
                return super.mouseClicked(mouseX, mouseY, button);
            // A left-click sends the cell id only on this player's turn and only for an available
            // character. The screen then stays locked until the next sync.
            if (isLocalPlayerChoosing(state) && available(state, cell.id, localTeam(state))) {
                selectionSent = true;
                updateRandomButton();
                CharacterDraftSystem.sendChoiceFromClient(cell.id);
            }
            return true;
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // GLFW key code 256 is Escape. Swallowing it, together with shouldCloseOnEsc returning
            // false, keeps the player in the draft.
            if (keyCode == 256)
                return true;
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        @Override
        public boolean shouldCloseOnEsc() {
            return false;
        }

        /**
         * The game keeps running while the picker is open.
         */
        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }
}
