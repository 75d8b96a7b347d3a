// Stand-in for the game/Forge class net.minecraft.client.sounds.SoundManager: only the members this mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/** No audio: keeps what is played, what is still active and what was stopped, and ticks tickable sounds. */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> stopped = new ArrayList<>();
    private final List<SoundInstance> active = new ArrayList<>();

    public void m_120367_(SoundInstance sound) { // play
        // As the game: a sound at volume 0 starts only if it may start silent.
        if (sound.m_7769_() <= 0.0F && !sound.m_7784_())
            return;
        if (sound instanceof TickableSoundInstance tickable && tickable.m_7801_())
            return;
        played.add(sound);
        if (!active.contains(sound))
            active.add(sound);
    }

    public void m_120399_(SoundInstance sound) { // stop
        if (active.remove(sound))
            stopped.add(sound);
    }

    public void m_120386_(ResourceLocation location, SoundSource source) { // stop (by id and/or source; null matches all)
        for (SoundInstance sound : new ArrayList<>(active))
            if ((location == null || location.equals(sound.m_7904_())) && (source == null || source == sound.m_8070_()))
                m_120399_(sound);
    }

    public boolean m_120403_(SoundInstance sound) { // isActive
        return active.contains(sound);
    }

    public void hostTick() { // host: tick tickable sounds; a stopped one ends
        for (SoundInstance sound : new ArrayList<>(active)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.m_7801_())
                    tickable.m_7788_();
                if (tickable.m_7801_())
                    m_120399_(sound);
            }
        }
    }

    public List<SoundInstance> played() { // host
        return played;
    }

    public List<SoundInstance> stopped() { // host
        return stopped;
    }

    public List<SoundInstance> active() { // host
        return active;
    }
}
