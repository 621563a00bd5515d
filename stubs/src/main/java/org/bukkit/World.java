// Stand-in for a Minecraft world: flat (bedrock, deepslate, stone, dirt, grass at y 63), holding the
// blocks set in it, with time, storm and thunder; each change the plugin causes prints one line.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class World {
    private record Position(int x, int y, int z) {}

    private final Server server;
    private final String name;
    private final Map<Position, Material> blocks = new HashMap<>();
    private long time = 6000L;
    private boolean storm, thunder;

    public World(Server server, String name) { this.server = server; this.name = name; }

    public String getName() { return name; }
    /**
     * Both heights are fixed for every world here, world_nether too, whereas a Bukkit nether
     * reports 0 and 256.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }
    public long getTime() { return time; }
    public boolean hasStorm() { return storm; }
    public boolean isThundering() { return thunder; }

    public void setTime(long value) {
        if (time != value) server.print(name + ": time is now " + value);
        time = value;
    }

    public void setStorm(boolean value) {
        if (storm != value) server.print(name + ": storm " + (value ? "starts" : "ends"));
        storm = value;
    }

    public void setThundering(boolean value) {
        if (thunder != value) server.print(name + ": thunder " + (value ? "starts" : "ends"));
        thunder = value;
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** What stands at a point: a set block, else the flat terrain. */
    public Material typeAt(int x, int y, int z) {
        Material set = blocks.get(new Position(x, y, z));
        if (set != null) return set;
        if (y < getMinHeight() || y > 63) return Material.AIR;
        if (y == getMinHeight()) return Material.BEDROCK;
        return y < 0 ? Material.DEEPSLATE : y < 60 ? Material.STONE : y < 63 ? Material.DIRT : Material.GRASS_BLOCK;
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        if (typeAt(x, y, z) == type) return;
        blocks.put(new Position(x, y, z), type);
        server.print("block " + x + " " + y + " " + z + " is now " + type);
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) if (!typeAt(x, y, z).isAir()) return y;
        return getMinHeight();
    }

    public int getHighestBlockYAt(Location location) { return getHighestBlockYAt(location.getBlockX(), location.getBlockZ()); }

    /** Chunks within 8 of the spawn's or of an online player's are loaded. */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        List<Location> centres = new ArrayList<>();
        centres.add(getSpawnLocation());
        for (Player player : getPlayers()) centres.add(player.getLocation());
        for (Location c : centres) {
            if (Math.abs((c.getBlockX() >> 4) - chunkX) <= 8 && Math.abs((c.getBlockZ() >> 4) - chunkZ) <= 8) return true;
        }
        return false;
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) if (player.getWorld() == this) out.add(player);
        return out;
    }

    /**
     * Bukkit returns the LightningStrike entity from both methods; these return nothing and only
     * print.
     */
    public void strikeLightning(Location at) { server.print("lightning with fire at " + at); }
    public void strikeLightningEffect(Location at) { server.print("lightning at " + at); }

    /**
     * The offsets and speed are ignored here; Bukkit uses them to spread and move the particles.
     */
    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double speed) {
        server.print(count + " " + particle + " particles at " + at);
    }

    /**
     * Volume and pitch are ignored here, unlike Bukkit.
     */
    public void playSound(Location at, Sound sound, float volume, float pitch) { server.print("sound " + sound + " at " + at); }
}
