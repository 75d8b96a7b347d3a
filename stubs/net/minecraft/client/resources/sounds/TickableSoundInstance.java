// Stand-in for the game/Forge class net.minecraft.client.resources.sounds.TickableSoundInstance: only the members this mod calls.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean m_7801_(); // isStopped

    void m_7788_(); // tick
}
