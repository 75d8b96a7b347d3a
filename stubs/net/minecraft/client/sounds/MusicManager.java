// Stand-in for the game/Forge class net.minecraft.client.sounds.MusicManager: only the members this mod calls.
package net.minecraft.client.sounds;

/** The host plays no background music, so there is never any to stop. */
public class MusicManager {
    public void m_120186_() { // stopPlaying
    }
}
