/*
 * Starts the plugin in a fixed order: default config, the SQLite profile store, the brain over
 * that store, then the Citizens check, and only after that the manager, its schedulers, the event
 * handlers and the command. Server events go straight to the manager. /herobrine goes through
 * reply, which checks the subcommand and its argument count and hands the player subcommands to
 * playerCommand. Shutdown runs in reverse order: the manager stops first, then every profile is
 * saved, then the database closes.
 */
package me.alnedor.herobrineai;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The class the server loads: opens the profile store, wires the brain, the Citizens bridge and the
 * manager, and serves /herobrine. Without Citizens there is nothing to spawn, so it disables itself.
 */
public final class HerobrineAIPlugin extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Argument hints for the four subcommands that need a player; the keys must match the case
     * labels in reply, since a short argument list looks its hint up here.
     */
    private static final Map<String, String> USAGE = Map.of("attack", "<player>", "scream", "<player>",
            "target", "<player|random> [seconds]", "msg", "<player> <text...>");
    private final Text text = new Text();
    private AdaptiveDatabase database;
    private AdaptiveBrain brain;
    private HerobrineManager manager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // The store is opened before the brain is built so that the brain can load profiles from
        // it.
        database = new AdaptiveDatabase(this);
        database.open("adaptive-ai.db");
        brain = new AdaptiveBrain(this, database);
        CitizensBridge citizens = new CitizensBridge(this);
        // When Citizens is missing, disablePlugin runs onDisable at once; the manager is still
        // null there, so only the brain and the database are saved and closed.
        if (!citizens.initialize()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        manager = new HerobrineManager(this, citizens, brain, text);
        manager.startSchedulers();
        // Handlers are registered only after the manager exists, because each handler calls it
        // without a null check.
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("herobrine").setExecutor(this);
    }

    @Override
    public void onDisable() {
        // Each field is guarded because enable can stop early and leave the later ones unset.
        if (manager != null) manager.shutdown();
        if (brain != null) brain.saveAll();
        if (database != null) database.close();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        manager.onPlayerJoin(event.getPlayer());
    }

    /**
     * Doors are matched by name, as the manager's door search does, so every kind of door counts.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // Only a right click on a block counts; getClickedBlock is null for clicks in the air, so
        // it is checked before the name test.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && block != null && block.getType().name().endsWith("_DOOR")) {
            manager.onDoorOpened(event.getPlayer(), block);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // Any damage to a Herobrine entity is cancelled, whatever its cause.
        if (manager.isHerobrineEntity(event.getEntity())) event.setCancelled(true);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true always stops Bukkit from also sending the plugin.yml usage text, since
        // reply already wrote its own usage line.
        sender.sendMessage(text.color(reply(args)));
        return true;
    }

    /**
     * Every answer is one line, and a wrong argument changes nothing.
     */
    private String reply(String[] args) {
        if (args.length == 0) return "&cUsage: /herobrine <start|stop|status|attack|scream|target|msg|reload>";
        // Locale.ROOT keeps "START" matching "start" whatever the server's default locale is.
        String sub = args[0].toLowerCase(Locale.ROOT);
        return switch (sub) {
            case "start" -> manager.start(true) ? "&aHerobrine session started." : "&eHerobrine is already active.";
            case "stop" -> {
                // The state is read before stop, so the reply reports whether a session was
                // running; stop is called either way.
                boolean wasActive = manager.isActive();
                manager.stop(true);
                yield wasActive ? "&aHerobrine session stopped." : "&eHerobrine is not active.";
            }
            case "status" -> "&7Herobrine is " + (manager.isActive() ? "active" : "inactive") + ", " + manager.remainingSeconds()
                    + " s left, " + manager.visibleNpcCount() + " visible NPCs, mode " + brain.mode() + ".";
            // The config is reloaded first so that the brain and the manager read the new values.
            case "reload" -> {
                reloadConfig();
                brain.reload();
                manager.reload();
                yield "&aConfiguration reloaded.";
            }
            // msg needs a player and at least one word, the others only a player: "msg Steve" has
            // 2 arguments, fewer than 3, so it gets the usage line.
            case "attack", "scream", "target", "msg" -> args.length < (sub.equals("msg") ? 3 : 2)
                    ? "&cUsage: /herobrine " + sub + " " + USAGE.get(sub) : playerCommand(sub, args);
            default -> "&cUnknown subcommand: " + args[0];
        };
    }

    private String playerCommand(String sub, String[] args) {
        // The default of 300 s applies when target gives no seconds; it is converted to
        // milliseconds below, so "target Alex 5" passes 5000 ms.
        long seconds = 300L;
        if (sub.equals("target") && args.length > 2) {
            try {
                seconds = Long.parseLong(args[2]);
            } catch (NumberFormatException error) {
                return "&cNot a number: " + args[2];
            }
        }
        // "random" is tested before any name lookup; the manager returns null when it finds nobody
        // online.
        if (sub.equals("target") && args[1].equalsIgnoreCase("random")) {
            Player chosen = manager.targetRandom(seconds * 1000L);
            return chosen == null ? "&cNo player is online." : "&aHerobrine targets " + chosen.getName() + " for " + seconds + " s.";
        }
        // Only online players are found, and only by their whole name.
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null) return "&cUnknown or offline player: " + args[1];
        switch (sub) {
            case "target":
                manager.target(player, seconds * 1000L);
                return "&aHerobrine targets " + player.getName() + " for " + seconds + " s.";
            case "msg":
                manager.privateText(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
                return "&aMessage sent to " + player.getName() + ".";
            default:
                // Only attack and scream need a running session; target and msg work at any time.
                if (!manager.isActive()) return "&cHerobrine is not active.";
                boolean done = sub.equals("attack") ? manager.forceAttack(player) : manager.forceScream(player);
                return done ? "&aHerobrine " + (sub.equals("attack") ? "attacks " : "screams at ") + player.getName() + "." : "&cNo place near " + player.getName() + " for Herobrine to appear.";
        }
    }
}
