// Stand-in for Bukkit's Command: a name and the usage from plugin.yml.
package org.bukkit.command;

public class Command {
    private final String name, usage;

    public Command(String name, String usage) { this.name = name; this.usage = usage; }

    public String getUsage() { return usage; }
}
