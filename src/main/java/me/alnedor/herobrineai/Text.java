package me.alnedor.herobrineai;

import org.bukkit.ChatColor;

/**
 * Config messages use '&' colour codes, which Minecraft shows only once translated.
 */
final class Text {
    String color(String message) {
        // Only '&' followed by a valid colour or format code is translated; any other '&' stays.
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
