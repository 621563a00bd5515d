// Stand-in for Bukkit's ChatColor: '&' codes become Minecraft's section-sign codes.
package org.bukkit;

public enum ChatColor {
    ;
    public static String translateAlternateColorCodes(char alternate, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            // The code letter keeps its case here; Bukkit lower-cases it.
            if (chars[i] == alternate && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(chars[i + 1]) >= 0) chars[i] = '\u00a7';
        }
        return new String(chars);
    }

    /** The stand-in console prints plain text. */
    public static String stripColor(String text) { return text.replaceAll("\u00a7.", ""); }
}
