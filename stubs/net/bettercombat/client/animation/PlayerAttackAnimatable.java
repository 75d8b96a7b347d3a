// Stand-in for the bettercombat mod's PlayerAttackAnimatable: the client player's attack-animation handle (bettercombat's mixin makes every
// client player one), which bettercombat plays on an attack and the culling mod stops.
package net.bettercombat.client.animation;

public interface PlayerAttackAnimatable {
    void playAttackAnimation(int ticks);

    void stopAttackAnimation(float length);

    boolean isAttackAnimationPlaying(); // host
}
