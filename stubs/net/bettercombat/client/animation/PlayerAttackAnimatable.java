// Stand-in for the bettercombat mod's PlayerAttackAnimatable: the client player's attack-animation handle the culling mod stops.
package net.bettercombat.client.animation;

public interface PlayerAttackAnimatable {
    void stopAttackAnimation(float length);
}
