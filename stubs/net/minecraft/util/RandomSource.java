// Stand-in for the game/Forge class net.minecraft.util.RandomSource: only the members this mod calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216327_() { // create
        return m_216335_(new Random().nextLong());
    }

    static RandomSource m_216335_(long seed) { // create(seed)
        Random random = new Random(seed);
        return new RandomSource() {
            public int m_188503_(int bound) { return random.nextInt(bound); }
            public double m_188500_() { return random.nextDouble(); }
            public float m_188501_() { return random.nextFloat(); }
            public boolean m_188499_() { return random.nextBoolean(); }
        };
    }

    int m_188503_(int bound); // nextInt
    double m_188500_(); // nextDouble
    float m_188501_(); // nextFloat
    boolean m_188499_(); // nextBoolean
}
