// Stand-in for the game/Forge class com.mojang.blaze3d.platform.InputConstants: only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1); // UNKNOWN

    public static Key m_84827_(int keyCode, int scanCode) { // getKey
        return keyCode == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Names are always prefix, dot and number, such as "key.keyboard.65"; Minecraft
         * pre-registers named keys such as "key.keyboard.a" and "key.keyboard.unknown", and adds
         * one to a mouse button's number.
         */
        public Key m_84895_(int value) { // getOrCreate
            return keys.computeIfAbsent(value, v -> new Key(prefix + "." + v, this, v));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() { // getType
            return type;
        }

        public int m_84873_() { // getValue
            return value;
        }

        public String m_84874_() { // getName
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
