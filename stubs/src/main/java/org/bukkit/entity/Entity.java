// Stand-in for Bukkit's Entity: where it is, and whether it is still in the world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID id;
    private final String name;
    private Location location;
    private boolean valid = true, invulnerable, silent, gravity = true;

    public Entity(String name, UUID id, Location location) { this.name = name; this.id = id; this.location = location.clone(); }

    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean isValid() { return valid; }
    /**
     * Always true here; Bukkit returns false for a removed entity or one carrying passengers.
     */
    public boolean teleport(Location to) { location = to.clone(); return true; }
    public void setInvulnerable(boolean value) { invulnerable = value; }
    public void setSilent(boolean value) { silent = value; }
    public void setGravity(boolean value) { gravity = value; }

    public void remove() {
        if (valid) Bukkit.getServer().print(name + " is removed");
        valid = false;
    }
}
