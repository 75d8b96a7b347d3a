// Stand-in for the game/Forge class net.minecraft.commands.CommandSource: only the members this mod calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    CommandSource f_80164_ = new CommandSource() { // NULL
        public boolean m_6999_() { return false; }
        public boolean m_7028_() { return false; }
        public boolean m_6102_() { return false; }
    };

    default void m_213846_(Component message) { // sendSystemMessage
    }

    default boolean m_6999_() { return true; } // acceptsSuccess
    default boolean m_7028_() { return true; } // acceptsFailure
    default boolean m_6102_() { return true; } // shouldInformAdmins
}
