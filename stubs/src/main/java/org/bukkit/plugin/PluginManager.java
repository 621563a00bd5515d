// Stand-in for Bukkit's plugin manager: loads a plugin from its plugin.yml, hands events to its
// @EventHandler methods and holds the commands it declares.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private record Registration(Listener listener, Plugin plugin) {}

    private final Server server;
    private final List<Plugin> enabled = new ArrayList<>();
    private final List<Registration> listeners = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public PluginManager(Server server) { this.server = server; }

    /** Reads plugin.yml through the loader, creates its main class with the data folder pluginsFolder/name, and enables it. */
    public Plugin loadPlugin(ClassLoader loader, File pluginsFolder) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("no plugin.yml");
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(pluginsFolder, name));
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((label, values) -> commands.put(String.valueOf(label), new PluginCommand(String.valueOf(label),
                    values instanceof Map<?, ?> map ? String.valueOf(map.get("usage")) : "/" + label, plugin)));
        }
        enabled.add(plugin);
        // Bukkit's loadPlugin only loads; enabling is a separate enablePlugin call.
        plugin.onEnable();
        return plugin;
    }

    public PluginCommand getCommand(String name) { return commands.get(name); }
    public void registerEvents(Listener listener, Plugin plugin) { listeners.add(new Registration(listener, plugin)); }

    public void callEvent(Event event) {
        for (Registration registration : new ArrayList<>(listeners)) {
            // Only public methods are found here and called in no set order; Bukkit also registers
            // non-public @EventHandler methods and calls them by priority.
            for (Method method : registration.listener().getClass().getMethods()) {
                if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1 || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(registration.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException error) {
                    error.printStackTrace();
                }
            }
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) return;
        plugin.onDisable();
        server.getScheduler().cancelTasks(plugin);
        listeners.removeIf(registration -> registration.plugin() == plugin);
        commands.values().removeIf(command -> command.getPlugin() == plugin);
    }

    public void disablePlugins() {
        List<Plugin> all = new ArrayList<>(enabled);
        Collections.reverse(all);
        for (Plugin plugin : all) disablePlugin(plugin);
    }
}
