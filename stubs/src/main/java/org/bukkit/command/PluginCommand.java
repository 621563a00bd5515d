// Stand-in for Bukkit's PluginCommand: hands a dispatched command to the plugin's executor.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;

    public PluginCommand(String name, String usage, Plugin plugin) { super(name, usage); this.plugin = plugin; }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor value) { executor = value; }

    /** Like Bukkit, a false answer from the executor shows the usage. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // The usage goes out unchanged; Bukkit replaces <command> in it with the label.
        if (executor == null || !executor.onCommand(sender, this, label, args)) sender.sendMessage(getUsage());
        return true;
    }
}
