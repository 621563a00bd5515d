// Stand-in for a Minecraft server: two flat worlds, "world" and "world_nether", the online players, the plugin
// manager and a scheduler ticking at 20 a second. Everything the plugin causes prints one line.
package org.bukkit;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PrintStream out;
    private final List<World> worlds = List.of(new World(this, "world"), new World(this, "world_nether"));
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print(message); }
    };

    public Server(PrintStream out) { this.out = out; }

    public void print(String line) { out.println(ChatColor.stripColor(line)); }
    public void broadcastMessage(String message) { print("[broadcast] " + message); }
    public List<World> getWorlds() { return worlds; }
    public Collection<Player> getOnlinePlayers() { return List.copyOf(players); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public CommandSender getConsoleSender() { return console; }
    public PluginCommand getPluginCommand(String name) { return pluginManager.getCommand(name); }

    public Player getPlayer(UUID id) {
        for (Player player : players) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    public Player getPlayerExact(String name) {
        for (Player player : players) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** A player joins at the spawn of the first world; PlayerJoinEvent fires. */
    public Player join(String name) {
        Player player = new Player(name, worlds.get(0).getSpawnLocation());
        players.add(player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /**
     * No PlayerQuitEvent fires here, unlike a player leaving a Bukkit server.
     */
    public void quit(Player player) {
        players.remove(player);
        print(player.getName() + " left the game");
    }

    /** Runs ticks at 20 a second of wall time, as the plugin measures its sessions in milliseconds. */
    public void tick(int count) throws InterruptedException {
        long start = System.nanoTime();
        for (int i = 1; i <= count; i++) {
            scheduler.tick();
            long wait = start + i * 50_000_000L - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        // Only commands declared in plugin.yml are looked up, by exact name; Bukkit also resolves
        // aliases and built-in commands.
        PluginCommand command = getPluginCommand(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
