// Stand-in server console: loads each plugin jar named on the command line as a server would, then
// reads lines until "stop" or the end of input. Host lines play the server's and the players' part;
// any other line is a command dispatched as the console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public final class Console {
    private static final Map<String, String> USAGE = Map.of("join", "join NAME", "quit", "quit NAME", "tp", "tp NAME X Y Z [YAW PITCH] [WORLD]",
            "look", "look NAME X Y Z", "setblock", "setblock X Y Z MATERIAL", "use", "use NAME X Y Z", "hit", "hit NAME", "tick", "tick N", "list", "list");
    private final Server server;
    private final World world;

    public Console(Server server) { this.server = server; this.world = server.getWorlds().get(0); }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        Server server = new Server(System.out);
        Bukkit.setServer(server);
        for (String jar : args) {
            URLClassLoader loader = new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, Console.class.getClassLoader());
            server.getPluginManager().loadPlugin(loader, new File("plugins"));
        }
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) console.line(line);
        server.getPluginManager().disablePlugins();
    }

    public void line(String line) throws InterruptedException {
        String[] w = line.trim().split("\\s+");
        String usage = USAGE.get(w[0]);
        if (w[0].isEmpty()) return;
        if (usage == null) { server.dispatchCommand(server.getConsoleSender(), line); return; }
        if (w.length < usage.replaceAll(" \\[.*", "").split(" ").length) { server.print("Usage: " + usage); return; }
        try {
            switch (w[0]) {
                case "join" -> { if (server.getPlayerExact(w[1]) == null) server.join(w[1]); else server.print(w[1] + " is already online"); }
                case "quit" -> server.quit(player(w[1]));
                case "tp" -> {
                    Player player = player(w[1]);
                    Location at = player.getLocation();
                    boolean view = w.length >= 7;
                    player.teleport(new Location(w.length % 2 == 0 ? world(w[w.length - 1]) : at.getWorld(), number(w[2]), number(w[3]), number(w[4]),
                            view ? (float) number(w[5]) : at.getYaw(), view ? (float) number(w[6]) : at.getPitch()));
                }
                case "look" -> {
                    Player player = player(w[1]);
                    Location point = new Location(world, number(w[2]), number(w[3]), number(w[4]));
                    player.teleport(player.getLocation().setDirection(point.toVector().subtract(player.getEyeLocation().toVector())));
                }
                case "setblock" -> block(w, 1).setType(material(w[4]), false);
                case "use" -> server.getPluginManager().callEvent(new PlayerInteractEvent(player(w[1]), Action.RIGHT_CLICK_BLOCK, block(w, 2)));
                case "hit" -> hit(player(w[1]));
                case "tick" -> server.tick((int) number(w[1]));
                default -> list();
            }
        } catch (IllegalArgumentException wrong) {
            server.print(wrong.getMessage());
        }
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("Unknown player: " + name);
        return player;
    }

    private World world(String name) {
        for (World candidate : server.getWorlds()) if (candidate.getName().equals(name)) return candidate;
        throw new IllegalArgumentException("Unknown world: " + name);
    }

    private double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + text);
        }
    }

    private Material material(String name) {
        try {
            return Material.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown material: " + name);
        }
    }

    private Block block(String[] w, int from) {
        return world.getBlockAt((int) Math.floor(number(w[from])), (int) Math.floor(number(w[from + 1])), (int) Math.floor(number(w[from + 2])));
    }

    /** The player strikes the nearest other entity within 4 blocks; it takes the damage unless the event is cancelled. */
    private void hit(Player player) {
        // The target is the nearest other player or spawned NPC within 4 blocks in the same world,
        // whichever way the player faces, unlike a Minecraft server, where an attack lands only on
        // the entity in the player's line of sight within reach.
        List<Entity> candidates = new ArrayList<>(server.getOnlinePlayers());
        for (NPC npc : CitizensAPI.getNPCRegistry()) if (npc.getEntity() != null) candidates.add(npc.getEntity());
        Entity nearest = null;
        double best = 16.0;
        for (Entity entity : candidates) {
            if (entity == player || entity.getWorld() != player.getWorld()) continue;
            double distance = entity.getLocation().distanceSquared(player.getLocation());
            if (distance <= best) { best = distance; nearest = entity; }
        }
        if (nearest == null) { server.print("Nothing to hit within 4 blocks of " + player.getName()); return; }
        // The damage is always 1.0, whatever the player holds. On a Minecraft server, attack
        // damage comes from the held item and the player's attributes.
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, nearest, 1.0);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) server.print("The hit on " + nearest.getName() + " is cancelled");
        else if (nearest instanceof LivingEntity living) living.damage(event.getDamage(), player);
    }

    /** The tab list: the online players and every spawned NPC not removed from it. */
    private void list() {
        List<String> names = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) names.add(player.getName());
        for (NPC npc : CitizensAPI.getNPCRegistry()) {
            if (npc.getEntity() != null && !npc.data().get(NPC.Metadata.REMOVE_FROM_TABLIST, true)) names.add(npc.getName());
        }
        server.print("Tab list: " + String.join(", ", names));
    }
}
