// Stand-in for Bukkit's Material: the materials HerobrineAI names and those a flat world needs.
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), DEEPSLATE(true), DIRT(true), GRASS_BLOCK(true), BEDROCK(true), WATER(false),
    OAK_DOOR(true), GLASS(true), GLASS_PANE(true), OAK_LEAVES(true), REDSTONE_TORCH(false), DIAMOND_SWORD(false);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }

    public boolean isAir() { return this == AIR; }
    public boolean isSolid() { return solid; }
}
