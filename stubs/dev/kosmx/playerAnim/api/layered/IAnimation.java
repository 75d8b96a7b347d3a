// Stand-in for the playerAnimator library's IAnimation: one animation layer, and whether it is playing.
package dev.kosmx.playerAnim.api.layered;

public interface IAnimation {
    boolean isActive();
}
