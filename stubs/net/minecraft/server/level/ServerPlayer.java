// Stand-in for the game/Forge class net.minecraft.server.level.ServerPlayer: only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    public final MinecraftServer f_8924_; // server
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl f_8906_; // connection
    public final ServerPlayerGameMode f_8941_; // gameMode
    private final PlayerAdvancements advancements;
    private final List<String> receivedMessages = new ArrayList<>();
    private Entity camera;
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> respawnDimension = net.minecraft.world.level.Level.f_46428_;
    private net.minecraft.core.BlockPos respawnPosition;
    private float respawnAngle;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.server = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
        this.advancements = new PlayerAdvancements(this);
        this.camera = this;
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); } // serverLevel
    public ServerLevel serverLevel() { return m_284548_(); }
    public PlayerAdvancements m_8960_() { return advancements; } // getAdvancements

    // messages: printed as "[to NAME] text" and recorded
    public List<String> receivedMessages() { return receivedMessages; } // host
    @Override
    public void m_213846_(Component message) { m_240418_(message, false); } // sendSystemMessage
    public void sendSystemMessage(Component message) { m_213846_(message); }
    public void m_240418_(Component message, boolean overlay) { // sendSystemMessage
        String text = message.getString();
        System.out.println("[to " + m_36316_().getName() + "] " + text);
        receivedMessages.add(text);
    }
    @Override
    public void m_5661_(Component message, boolean actionBar) { m_240418_(message, actionBar); } // displayClientMessage
    @Override
    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) { // playNotifySound: a sound packet to this player only
        f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSoundPacket(sound.m_11660_(), source.m_12676_(), m_20185_(), m_20186_(), m_20189_(), volume, pitch));
    }
    @Override
    public boolean m_6999_() { return true; } // acceptsSuccess
    @Override
    public boolean m_7028_() { return true; } // acceptsFailure

    // game mode and permissions
    public boolean m_143403_(GameType gameType) { // setGameMode
        // Unlike the game, no Forge game-mode-change event is posted, no packet is sent, and
        // spectator mode does not switch flying on.
        if (!f_8941_.m_143473_(gameType)) return false;
        m_150110_().f_35937_ = gameType == GameType.CREATIVE;
        m_150110_().f_35936_ = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
        m_150110_().f_35934_ = m_150110_().f_35936_;
        m_150110_().f_35938_ = gameType == GameType.SURVIVAL || gameType == GameType.CREATIVE;
        if (!m_150110_().f_35936_) m_150110_().f_35935_ = false;
        if (gameType == GameType.SPECTATOR) m_8127_();
        else m_9213_(this);
        return true;
    }
    @Override
    public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; } // isCreative
    @Override
    public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; } // isSpectator
    @Override
    public int m_8088_() { return f_8924_.m_129944_(m_36316_()); } // getPermissionLevel

    // camera
    public Entity m_8954_() { return camera == null ? this : camera; } // getCamera
    public void m_9213_(Entity entity) { this.camera = entity == null ? this : entity; } // setCamera

    // menus
    public OptionalInt m_5893_(MenuProvider provider) { // openMenu
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        // The game tells a spectator the container cannot be opened when the menu is null, and
        // Forge posts a container-open event after a menu opens; neither happens here.
        if (menu == null) return OptionalInt.empty();
        setContainerMenuHost(menu);
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.m_91087_();
        if (client.f_91074_ != null && client.f_91074_.m_20148_().equals(m_20148_())) // the open-screen packet reaches the local player
            net.minecraft.client.gui.screens.MenuScreens.hostOpen(menu.m_6772_(), menu, provider.m_5446_());
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void m_6915_() { // closeContainer: the close packet reaches the local player, whose screen of this menu closes
        AbstractContainerMenu open = f_36096_;
        super.m_6915_();
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.m_91087_();
        if (open != f_36095_ && client.f_91080_ instanceof net.minecraft.client.gui.screens.inventory.MenuAccess<?> access && access.m_6262_() == open)
            client.m_91152_(null);
    }

    // movement
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) { // teleportTo
        m_9213_(this);
        m_8127_();
        if (level != m_9236_()) {
            if (MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.m_46472_()))) return;
            ServerLevel old = m_284548_();
            old.m_143261_(this, Entity.RemovalReason.CHANGED_DIMENSION);
            m_146912_();
            m_284535_(level);
            m_7678_(x, y, z, yRot, xRot);
            level.m_8845_(this);
        } else {
            m_7678_(x, y, z, yRot, xRot);
        }
        m_5616_(yRot);
    }

    // death and respawn
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> m_8963_() { return respawnDimension; } // getRespawnDimension
    public net.minecraft.core.BlockPos m_8961_() { return respawnPosition; } // getRespawnPosition
    public float m_8962_() { return respawnAngle; } // getRespawnAngle
    public void m_9158_(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, net.minecraft.core.BlockPos pos, // setRespawnPosition
            float angle, boolean forced, boolean sendMessage) {
        // forced and sendMessage are ignored: the game keeps the forced flag, can tell the player
        // the spawn was set, and Forge first posts a cancellable set-spawn event.
        this.respawnDimension = pos == null ? net.minecraft.world.level.Level.f_46428_ : dimension;
        this.respawnPosition = pos;
        this.respawnAngle = angle;
    }
    @Override
    protected void m_6153_() { // tickDeath: the client clicks respawn once the death has played out (20 ticks), or at once under doImmediateRespawn
        f_20919_++;
        if ((f_20919_ >= 20 || m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46156_)) && !m_213877_())
            f_8924_.m_6846_().m_11236_(this, false);
    }
    public void m_9015_(ServerPlayer old, boolean keepEverything) { // restoreFrom
        // Only inventory, health and food carry over; the game also copies experience and more,
        // and after a death keeps the inventory when the keepInventory rule is on.
        if (keepEverything) {
            m_150109_().m_36006_(old.m_150109_());
            m_21153_(old.m_21223_());
            m_36324_().m_38705_(old.m_36324_().m_38702_());
            m_36324_().m_38717_(old.m_36324_().m_38722_());
        }
        f_8941_.m_143473_(old.f_8941_.m_9290_());
        m_9158_(old.respawnDimension, old.respawnPosition, old.respawnAngle, false, false);
        m_150110_().f_35934_ = old.m_150110_().f_35934_;
        m_150110_().f_35936_ = old.m_150110_().f_35936_;
        m_150110_().f_35937_ = old.m_150110_().f_35937_;
        m_150110_().f_35938_ = old.m_150110_().f_35938_;
        CompoundTag oldData = old.getPersistentData();
        if (oldData.m_128441_(PERSISTED_NBT_TAG))
            getPersistentData().m_128365_(PERSISTED_NBT_TAG, oldData.m_128423_(PERSISTED_NBT_TAG));
    }

    // saving
    @Override
    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        super.m_7380_(tag);
        // Only the current mode is added; the game also saves the previous mode, the respawn point
        // and more.
        tag.m_128405_("playerGameType", f_8941_.m_9290_().m_46392_());
    }
    @Override
    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        super.m_7378_(tag);
        if (tag.m_128441_("playerGameType")) {
            for (GameType type : GameType.values())
                if (type.m_46392_() == tag.m_128451_("playerGameType")) f_8941_.m_143473_(type);
        }
    }
}
