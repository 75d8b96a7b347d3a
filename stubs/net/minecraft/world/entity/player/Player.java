// Stand-in for the game/Forge class net.minecraft.world.entity.player.Player: only the members this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

/**
 * Holds the profile, inventory, abilities, food and cooldowns, and mirrors the open menu into two
 * field names that the tick keeps in step; unlike the game class, its tick never closes a menu
 * whose stillValid check fails, and saving covers only the inventory, selected slot, food level,
 * saturation and abilities.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu f_36095_; // inventoryMenu
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu f_36096_; // containerMenu
    public AbstractContainerMenu containerMenu;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        this.f_36095_ = new InventoryMenu(inventory, !level.m_5776_(), this);
        this.inventoryMenu = f_36095_;
        setContainerMenuHost(f_36095_);
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, yRot, 0.0F);
    }

    public GameProfile m_36316_() { return gameProfile; } // getGameProfile
    public GameProfile getGameProfile() { return m_36316_(); }

    // host: Forge's dig speed for breaking a block, bare-handed (1), after PlayerEvent.BreakSpeed; -1 when cancelled
    public float getDigSpeed(net.minecraft.world.level.block.state.BlockState state, BlockPos pos) {
        net.minecraftforge.event.entity.player.PlayerEvent.BreakSpeed event = new net.minecraftforge.event.entity.player.PlayerEvent.BreakSpeed(this, state, 1.0F, pos);
        return MinecraftForge.EVENT_BUS.post(event) ? -1.0F : event.getNewSpeed();
    }
    public Inventory m_150109_() { return inventory; } // getInventory
    public Inventory getInventory() { return m_150109_(); }
    public Abilities m_150110_() { return abilities; } // getAbilities
    public FoodData m_36324_() { return foodData; } // getFoodData
    public ItemCooldowns m_36335_() { return cooldowns; } // getCooldowns
    public boolean m_36326_() { return abilities.f_35938_; } // mayBuild
    /**
     * Always false here, where in the game the player's game mode decides.
     */
    public boolean m_7500_() { return false; } // isCreative

    @Override
    public String m_6302_() { return gameProfile.getName(); } // getScoreboardName
    @Override
    public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); } // getName
    public Component getName() { return m_7755_(); }
    public Scoreboard m_36329_() { // getScoreboard
        MinecraftServer server = m_20194_();
        return server == null ? null : server.m_129896_();
    }
    public void m_5661_(Component message, boolean actionBar) { } // displayClientMessage
    public void displayClientMessage(Component message, boolean actionBar) { m_5661_(message, actionBar); }

    // menus
    public void setContainerMenuHost(AbstractContainerMenu menu) { f_36096_ = menu; containerMenu = menu; } // host: sets both names
    public void m_6915_() { // closeContainer
        if (f_36096_ != null && f_36096_ != f_36095_) f_36096_.m_6877_(this);
        setContainerMenuHost(f_36095_);
    }

    // items
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) { // getItemBySlot
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }
    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { // setItemSlot
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) { // drop: posts ItemTossEvent
        ItemEntity entity = createDropHost(stack, false, includeThrower);
        if (entity == null) return null;
        ItemTossEvent event = new ItemTossEvent(entity, this);
        if (MinecraftForge.EVENT_BUS.post(event)) return null;
        if (!m_9236_().m_5776_()) m_9236_().m_7967_(event.getEntity());
        return event.getEntity();
    }
    public ItemEntity m_7197_(ItemStack stack, boolean dropAround, boolean includeThrower) { // drop
        return createDropHost(stack, dropAround, includeThrower);
    }
    /**
     * Stacks dropped around get no velocity and aimed drops carry no random spread, where the game
     * randomizes both.
     */
    protected ItemEntity createDropHost(ItemStack stack, boolean dropAround, boolean includeThrower) { // host
        if (stack.m_41619_()) return null;
        ItemEntity entity = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        entity.m_32010_(40);
        if (includeThrower) entity.m_32052_(m_20148_());
        if (!dropAround) entity.m_20256_(m_20154_().m_82490_(0.3));
        return entity;
    }
    @Override
    protected void m_5907_(java.util.List<ItemEntity> drops) { // dropEquipment: the inventory unless keepInventory
        // Items with the curse of vanishing are dropped like the rest, where the game destroys
        // them first.
        if (m_9236_().m_46469_().getRule("keepInventory") instanceof net.minecraft.world.level.GameRules.BooleanValue keep
                && keep.m_46223_()) return;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8016_(i);
            if (!stack.m_41619_()) drops.add(createDropHost(stack, true, false));
        }
    }
    public void m_7938_(Entity entity, int amount) { } // take: the pickup animation only
    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) { } // playNotifySound: no sound output

    // combat
    @Override
    public boolean m_6673_(DamageSource source) { // isInvulnerableTo
        // The game also exempts drowning, fall, fire and freeze damage when their game rules are
        // off; this stub does not.
        return super.m_6673_(source) || abilities.f_35934_ && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
    }
    public net.minecraft.world.InteractionResult m_36157_(Entity entity, net.minecraft.world.InteractionHand hand) { // interactOn: posts EntityInteract
        // After an uncancelled event the game lets the entity and the held item handle the
        // interaction, but here the result is then PASS.
        if (m_5833_()) return net.minecraft.world.InteractionResult.PASS;
        net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract event = new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, entity);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return net.minecraft.world.InteractionResult.PASS;
    }
    public void m_5706_(Entity target) { // attack: posts AttackEntityEvent
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        // Deals the bare attack attribute, without the game's enchantment, critical, sweep,
        // knockback or cooldown scaling.
        float damage = (float) m_21133_(Attributes.f_22281_);
        if (damage > 0.0F) target.m_6469_(m_269291_().m_269075_(this), damage);
    }

    // tick
    @Override
    public void m_8119_() { // tick: PlayerTickEvent START and END around it
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        if (f_36096_ != containerMenu) setContainerMenuHost(f_36096_);
        super.m_8119_();
        cooldowns.tick();
        if (m_6084_() && !m_5833_() && !m_9236_().m_5776_()) {
            for (ItemEntity item : m_9236_().m_45976_(ItemEntity.class, m_20191_().m_82377_(1.0, 0.5, 1.0)))
                if (!item.m_213877_()) item.m_6123_(this);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    // saving
    @Override
    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("foodLevel", foodData.m_38702_());
        tag.m_128350_("foodSaturationLevel", foodData.m_38722_());
        CompoundTag abilityTag = new CompoundTag();
        abilityTag.m_128379_("invulnerable", abilities.f_35934_);
        abilityTag.m_128379_("flying", abilities.f_35935_);
        abilityTag.m_128379_("mayfly", abilities.f_35936_);
        abilityTag.m_128379_("instabuild", abilities.f_35937_);
        abilityTag.m_128379_("mayBuild", abilities.f_35938_);
        tag.m_128365_("abilities", abilityTag);
    }
    @Override
    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        super.m_7378_(tag);
        if (tag.m_128441_("Inventory")) inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        if (tag.m_128441_("foodLevel")) {
            foodData.m_38705_(tag.m_128451_("foodLevel"));
            foodData.m_38717_(tag.m_128457_("foodSaturationLevel"));
        }
        if (tag.m_128441_("abilities")) {
            CompoundTag abilityTag = tag.m_128469_("abilities");
            abilities.f_35934_ = abilityTag.m_128471_("invulnerable");
            abilities.f_35935_ = abilityTag.m_128471_("flying");
            abilities.f_35936_ = abilityTag.m_128471_("mayfly");
            abilities.f_35937_ = abilityTag.m_128471_("instabuild");
            abilities.f_35938_ = abilityTag.m_128471_("mayBuild");
        }
    }
}
