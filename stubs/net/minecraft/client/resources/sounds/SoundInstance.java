// Stand-in for the game/Forge class net.minecraft.client.resources.sounds.SoundInstance: only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation m_7904_(); // getLocation

    SoundSource m_8070_(); // getSource

    boolean m_7775_(); // isLooping

    boolean m_7796_(); // isRelative

    int m_7766_(); // getDelay

    float m_7769_(); // getVolume

    float m_7783_(); // getPitch

    double m_7772_(); // getX

    double m_7780_(); // getY

    double m_7778_(); // getZ

    Attenuation m_7438_(); // getAttenuation

    default boolean m_7784_() { // canStartSilent
        return false;
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
