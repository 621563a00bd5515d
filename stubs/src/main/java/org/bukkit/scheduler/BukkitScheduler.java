// Stand-in for Bukkit's scheduler: runs each due repeating task once a tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private long currentTick;

    void schedule(BukkitRunnable task, long delay) {
        task.nextTick = currentTick + Math.max(1L, delay);
        tasks.add(task);
    }

    /** Like Bukkit, a task that throws is reported and the others still run. */
    public void tick() {
        currentTick++;
        for (BukkitRunnable task : new ArrayList<>(tasks)) {
            if (task.isCancelled() || task.nextTick > currentTick) continue;
            task.nextTick += task.period;
            try {
                task.run();
            } catch (RuntimeException error) {
                error.printStackTrace();
            }
        }
        tasks.removeIf(BukkitRunnable::isCancelled);
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitRunnable task : tasks) if (task.plugin == plugin) task.cancel();
    }
}
