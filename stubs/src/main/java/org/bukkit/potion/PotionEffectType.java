// Stand-in for Bukkit's PotionEffectType: the two effects HerobrineAI asks for by name.
package org.bukkit.potion;

import java.util.Map;

public final class PotionEffectType {
    /**
     * Names other than these two give null here, where Bukkit knows every effect.
     */
    private static final Map<String, PotionEffectType> BY_NAME = Map.of("DARKNESS", new PotionEffectType("DARKNESS"), "SLOW", new PotionEffectType("SLOW"));
    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    public static PotionEffectType getByName(String name) { return BY_NAME.get(name.toUpperCase()); }
    public String getName() { return name; }
}
