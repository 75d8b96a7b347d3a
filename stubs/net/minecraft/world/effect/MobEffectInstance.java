// Stand-in for the game/Forge class net.minecraft.world.effect.MobEffectInstance: only the members this mod calls.
package net.minecraft.world.effect;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffectInstance implements Comparable<net.minecraft.world.effect.MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }
    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }
    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public MobEffect m_19544_() { return effect; } // getEffect
    public MobEffect getEffect() { return m_19544_(); }
    public int m_19557_() { return duration; } // getDuration
    public int getDuration() { return m_19557_(); }
    public int m_19564_() { return amplifier; } // getAmplifier
    public int getAmplifier() { return m_19564_(); }
    public boolean m_19571_() { return ambient; } // isAmbient
    public boolean isAmbient() { return m_19571_(); }
    public boolean m_19572_() { return visible; } // isVisible
    public boolean isVisible() { return m_19572_(); }
    public boolean m_19575_() { return showIcon; } // showIcon
    public boolean showIcon() { return m_19575_(); }
    public boolean m_267577_() { return duration == INFINITE_DURATION; } // isInfiniteDuration
    public boolean isInfiniteDuration() { return m_267577_(); }
    public String m_19576_() { return effect.m_19481_(); } // getDescriptionId

    /**
     * Keeps no hidden effect: when a stronger but shorter effect replaces this one, or a weaker
     * but longer one arrives, the game stores the other to resume later, while here it is simply
     * dropped.
     */
    public boolean m_19558_(MobEffectInstance other) { // update
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && shorterThan(other)) {
            duration = other.duration;
            changed = true;
        }
        if (!other.ambient && ambient || changed) {
            ambient = other.ambient;
            changed = true;
        }
        if (other.visible != visible) {
            visible = other.visible;
            changed = true;
        }
        if (other.showIcon != showIcon) {
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }
    private boolean shorterThan(MobEffectInstance other) {
        return !m_267577_() && (duration < other.duration || other.m_267577_());
    }

    /**
     * onExpire is never run here; the game runs it when the duration reaches zero and a hidden
     * effect takes over.
     */
    public boolean m_19552_(LivingEntity entity, Runnable onExpire) { // tick
        if (m_267577_() || duration > 0) {
            int tick = m_267577_() ? entity.f_19797_ : duration;
            if (effect.m_6584_(tick, amplifier)) m_19550_(entity);
            if (!m_267577_()) duration--;
        }
        return m_267577_() || duration > 0;
    }
    public void m_19550_(LivingEntity entity) { // applyEffect
        if (m_267577_() || duration > 0) effect.m_6742_(entity, amplifier);
    }

    public CompoundTag m_19555_(CompoundTag tag) { // save
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        tag.m_128359_("forge:id", String.valueOf(id));
        tag.m_128405_("Amplifier", amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }
    /**
     * A missing ShowParticles or ShowIcon reads as false here, whereas the game treats
     * ShowParticles as true and ShowIcon as the particle flag.
     */
    public static MobEffectInstance m_19560_(CompoundTag tag) { // load
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(tag.m_128461_("forge:id")));
        if (effect == null) return null;
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), tag.m_128451_("Amplifier"),
                tag.m_128471_("Ambient"), tag.m_128471_("ShowParticles"), tag.m_128471_("ShowIcon"));
    }

    @Override
    public int compareTo(MobEffectInstance other) { // ambient ones last, then by colour
        if (ambient != other.ambient) return ambient ? 1 : -1;
        return Integer.compare(effect.m_19484_(), other.effect.m_19484_());
    }

    @Override
    public String toString() {
        return m_19576_() + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
