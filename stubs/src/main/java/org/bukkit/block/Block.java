// Stand-in for Bukkit's Block: a position in a stand-in World.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public Material getType() { return world.typeAt(x, y, z); }
    /**
     * applyPhysics is ignored here; in Bukkit, false suppresses physics updates.
     */
    public void setType(Material type, boolean applyPhysics) { world.setTypeAt(x, y, z, type); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public boolean isPassable() { return !getType().isSolid(); }
    public boolean isLiquid() { return getType() == Material.WATER; }
}
