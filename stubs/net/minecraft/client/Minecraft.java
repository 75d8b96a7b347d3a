// Stand-in for the game/Forge class net.minecraft.client.Minecraft: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClassPathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * The client half of the single-player host. Nothing renders: each client tick mirrors the first
 * player, posts the client events, and records what the HUD and the open screen draw into lastGui.
 * Fields with a Mojang name (player, level, screen, font, options) are the same objects as their SRG twins.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font f_91062_ = new Font(); // font
    public final Font font = f_91062_;
    public final Options f_91066_ = new Options(); // options
    public final Options options = f_91066_;
    public final ParticleEngine f_91061_ = new ParticleEngine(); // particleEngine
    public final GameRenderer f_91063_ = new GameRenderer(this); // gameRenderer
    public LocalPlayer f_91074_; // player
    public LocalPlayer player;
    public ClientLevel f_91073_; // level
    public ClientLevel level;
    public Screen f_91080_; // screen
    public Screen screen;
    public MultiPlayerGameMode f_91072_; // gameMode
    public HitResult f_91077_; // hitResult: nothing is picked without rendering
    public GuiGraphics lastGui; // host: what the last client tick drew (HUD, then the open screen)
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final SkinManager skinManager = new SkinManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(f_91063_.m_109153_());
    private final ResourceManager resourceManager = new ClassPathResourceManager("assets"); // the client's assets are on the class path
    private ClientPacketListener connection;
    private ServerPlayer mirrored;

    public static Minecraft m_91087_() { // getInstance
        return INSTANCE;
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    public Window m_91268_() { // getWindow
        return window;
    }

    public Window getWindow() {
        return m_91268_();
    }

    public SoundManager m_91106_() { // getSoundManager
        return soundManager;
    }

    public ResourceManager m_91098_() { // getResourceManager
        return resourceManager;
    }

    public MusicManager m_91397_() { // getMusicManager
        return musicManager;
    }

    public SkinManager m_91109_() { // getSkinManager
        return skinManager;
    }

    public RenderBuffers m_91269_() { // renderBuffers
        return renderBuffers;
    }

    public EntityRenderDispatcher m_91290_() { // getEntityRenderDispatcher
        return entityRenderDispatcher;
    }

    public ClientPacketListener m_91403_() { // getConnection
        return connection;
    }

    public Entity m_91288_() { // getCameraEntity
        return f_91074_;
    }

    public float m_91296_() { // getFrameTime: frames fall on whole ticks
        return 0.0F;
    }

    public boolean m_91104_() { // isPaused: single player pauses under a pause screen
        return f_91080_ != null && f_91080_.isPauseScreen();
    }

    public boolean isPaused() {
        return m_91104_();
    }

    public void execute(Runnable task) { // the client thread is the host thread: run now
        task.run();
    }

    public void m_91152_(Screen newScreen) { // setScreen
        Screen old = f_91080_;
        if (newScreen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(old, newScreen);
            if (MinecraftForge.EVENT_BUS.post(event))
                return;
            newScreen = event.getNewScreen();
        }
        if (old != null && newScreen != old)
            old.removed();
        f_91080_ = newScreen;
        screen = newScreen;
        if (newScreen != null) {
            for (KeyMapping key : f_91066_.f_92059_)
                key.releaseQuietly();
            newScreen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    public void setScreen(Screen newScreen) {
        m_91152_(newScreen);
    }

    // host
    public void hostLogin(ServerPlayer serverPlayer) { // host: the first player joins; make its client copy
        connection = new ClientPacketListener(this, serverPlayer);
        f_91072_ = new MultiPlayerGameMode(connection);
        joinHost(serverPlayer);
    }

    private void joinHost(ServerPlayer serverPlayer) {
        // As on joining, respawning or changing dimension: a new client level if needed and a new client player.
        if (f_91073_ == null || f_91073_.hostServerLevel() != serverPlayer.m_9236_()) {
            f_91073_ = new ClientLevel(this, (ServerLevel) serverPlayer.m_9236_());
            level = f_91073_;
            f_91061_.m_107342_(f_91073_);
        }
        mirrored = serverPlayer;
        LocalPlayer previous = f_91074_;
        f_91074_ = new LocalPlayer(this, f_91073_, connection);
        player = f_91074_;
        f_91074_.hostMirror(serverPlayer);
        if (previous != null)
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(f_91072_, previous, f_91074_));
    }

    public void hostLogout() { // host: the local player has left; the client drops its world
        if (f_91074_ == null)
            return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91072_, f_91074_));
        m_91152_(null);
        f_91074_ = null;
        player = null;
        f_91073_ = null;
        level = null;
        f_91072_ = null;
        connection = null;
        mirrored = null;
        f_91061_.m_107342_(null);
    }

    private void handleKeybinds() {
        // Attack and use clicks post the interaction event, as the game does before it acts on
        // what the crosshair picks; nothing is picked without rendering, so that is all they do.
        while (f_91066_.f_92096_.m_90859_())
            MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, f_91066_.f_92096_, InteractionHand.MAIN_HAND));
        while (f_91066_.f_92095_.m_90859_())
            MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, f_91066_.f_92095_, InteractionHand.MAIN_HAND));
    }

    public void hostTick() { // host: one client tick, then one frame
        if (f_91074_ != null) {
            ServerPlayer serverPlayer = connection.hostServerPlayer();
            if (serverPlayer == null) {
                hostLogout();
            } else {
                if (serverPlayer != mirrored)
                    joinHost(serverPlayer);
                else
                    f_91074_.hostMirror(serverPlayer);
                if (f_91074_.f_36096_ != f_91074_.f_36095_ && serverPlayer.f_36096_ != f_91074_.f_36096_) {
                    // The server closed the menu this client had open: close it here too, as the close packet does.
                    f_91074_.setContainerMenuHost(f_91074_.f_36095_);
                    m_91152_(null);
                }
            }
        }
        options.hideGui = f_91066_.f_92062_;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null)
            f_91080_.tick();
        if (f_91074_ != null && f_91080_ == null)
            handleKeybinds();
        if (f_91074_ != null) {
            f_91074_.f_19797_++;
            f_91074_.tickCount = f_91074_.f_19797_;
            f_91074_.f_108618_.hostReadKeys(f_91066_);
            MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(f_91074_, f_91074_.f_108618_));
        }
        f_91061_.m_107388_();
        soundManager.hostTick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));

        f_91062_.drawnInBatch().clear();
        if (f_91073_ != null && f_91074_ != null) {
            // The level pass, as far as mods hook it: the stage after particles, then each living entity
            // but the first-person player after it is drawn. Nothing is drawn; text a hook draws is kept by the font.
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(), 0.0F,
                    f_91063_.m_109153_()));
            for (Entity entity : f_91073_.allEntities())
                if (entity instanceof LivingEntity living && living != f_91074_)
                    MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(living, new PoseStack(), renderBuffers.m_110104_()));
        }
        GuiGraphics graphics = new GuiGraphics();
        if (f_91073_ != null && (!f_91066_.f_92062_ || f_91080_ != null))
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(window, graphics, 0.0F));
        if (f_91080_ != null)
            f_91080_.render(graphics, -1, -1, 0.0F);
        lastGui = graphics;
    }
}
