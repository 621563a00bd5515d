// Stand-in for Bukkit's Player: a name-derived UUID as an offline-mode server gives, a view, messages,
// potion effects, line of sight through the world's blocks and per-plugin hidden entities.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

public class Player extends LivingEntity implements CommandSender {
    private final Map<Plugin, Set<UUID>> hidden = new HashMap<>();

    public Player(String name, Location location) {
        super(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
    }

    public boolean isOnline() { return Bukkit.getServer().getOnlinePlayers().contains(this); }
    @Override public void sendMessage(String message) { Bukkit.getServer().print("[to " + getName() + "] " + message); }
    /**
     * Does nothing here; Bukkit shows the arm swing to nearby players.
     */
    public void swingMainHand() {}

    public boolean addPotionEffect(PotionEffect effect) {
        Bukkit.getServer().print(getName() + " gets " + effect.getType().getName() + " " + effect.getAmplifier() + " for " + effect.getDuration() + " ticks");
        return true;
    }

    /** Steps a tenth of a block at a time from eye to eye; any solid block blocks the view. */
    public boolean hasLineOfSight(Entity other) {
        Location from = getEyeLocation();
        Location to = other instanceof LivingEntity living ? living.getEyeLocation() : other.getLocation();
        if (from.getWorld() != to.getWorld()) return false;
        Vector path = to.toVector().subtract(from.toVector());
        double length = path.length();
        if (length == 0) return true;
        path.multiply(0.1 / length);
        for (double travelled = 0; travelled < length; travelled += 0.1) {
            if (from.add(path).getBlock().getType().isSolid()) return false;
        }
        return true;
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        if (hidden.computeIfAbsent(plugin, p -> new HashSet<>()).add(entity.getUniqueId())) {
            Bukkit.getServer().print(entity.getName() + " is hidden from " + getName());
        }
    }

    public void showEntity(Plugin plugin, Entity entity) { hidden.getOrDefault(plugin, new HashSet<>()).remove(entity.getUniqueId()); }
}
