// Stand-in for Citizens' API entry point: one NPC registry per stand-in server.
package net.citizensnpcs.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.citizensnpcs.api.npc.NPCRegistry;
import org.bukkit.Bukkit;
import org.bukkit.Server;

public final class CitizensAPI {
    private static final Map<Server, NPCRegistry> REGISTRIES = new WeakHashMap<>();

    private CitizensAPI() {}

    public static NPCRegistry getNPCRegistry() { return REGISTRIES.computeIfAbsent(Bukkit.getServer(), server -> new NPCRegistry()); }
}
