// Stand-in for the playerAnimator library's mod class (mod id playeranimator): only its mod id.
package dev.kosmx.playerAnim;

import net.minecraftforge.fml.common.Mod;

@Mod("playeranimator")
public class PlayerAnimatorMod {
    public PlayerAnimatorMod() {
    }
}
