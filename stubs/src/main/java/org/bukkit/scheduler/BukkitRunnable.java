// Stand-in for Bukkit's BukkitRunnable: a repeating task on the stand-in scheduler.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    Plugin plugin;
    long nextTick, period;
    private boolean cancelled;

    /**
     * Bukkit returns a BukkitTask and throws if already scheduled.
     */
    public void runTaskTimer(Plugin owner, long delay, long every) {
        plugin = owner;
        period = Math.max(1L, every);
        Bukkit.getServer().getScheduler().schedule(this, delay);
    }

    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
