// Stand-in for the game/Forge class net.minecraft.world.entity.Mob: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean noAi, aggressive, persistenceRequired;
    /**
     * Unlike the game, which builds navigation via createNavigation and gets a ground-path
     * navigation for most mobs, this stub always uses a plain PathNavigation.
     */
    protected PathNavigation f_21344_; // navigation
    protected MoveControl f_21342_; // moveControl
    private final Brain<?> brain = new Brain<>();

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21344_ = new PathNavigation(this);
        this.f_21342_ = new MoveControl(this);
    }

    public LivingEntity m_5448_() { return target; } // getTarget
    public void m_6710_(LivingEntity target) { // setTarget
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (!MinecraftForge.EVENT_BUS.post(event)) this.target = event.getNewTarget();
    }
    public PathNavigation m_21573_() { return f_21344_; } // getNavigation
    public MoveControl m_21566_() { return f_21342_; } // getMoveControl
    public Brain<?> m_6274_() { return brain; } // getBrain
    public void m_21557_(boolean noAi) { this.noAi = noAi; } // setNoAi
    public boolean m_21525_() { return noAi; } // isNoAi
    public void m_21561_(boolean aggressive) { this.aggressive = aggressive; } // setAggressive
    public boolean m_5912_() { return aggressive; } // isAggressive
    public void m_21530_() { persistenceRequired = true; } // setPersistenceRequired
    public boolean m_21532_() { return persistenceRequired; } // isPersistenceRequired
    /**
     * Returns the group data untouched; the game's finalizeSpawn also gives the mob a random
     * follow-range bonus and may make it left-handed.
     */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, // finalizeSpawn
            SpawnGroupData groupData, CompoundTag tag) {
        return groupData;
    }

    @Override
    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        super.m_7380_(tag);
        tag.m_128379_("NoAI", noAi);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
    }
    @Override
    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        super.m_7378_(tag);
        noAi = tag.m_128471_("NoAI");
        persistenceRequired = tag.m_128471_("PersistenceRequired");
    }
}
