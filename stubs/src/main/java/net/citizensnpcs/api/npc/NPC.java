// Stand-in for Citizens' NPC: spawns a living entity in the stand-in world and walks it with its navigator.
package net.citizensnpcs.api.npc;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.citizensnpcs.api.ai.Navigator;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class NPC {
    public enum Metadata {
        SHOULD_SAVE("should-save"), DEFAULT_PROTECTED("protected"), COLLIDABLE("collidable"),
        REMOVE_FROM_TABLIST("removefromtablist"), REMOVE_FROM_PLAYERLIST("removefromplayerlist");

        private final String key;

        Metadata(String key) { this.key = key; }

        public String getKey() { return key; }
    }

    private final NPCRegistry registry;
    private final String name;
    private final MetadataStore data = new MetadataStore();
    private final Navigator navigator = new Navigator();
    private final Map<Class<?>, Object> traits = new HashMap<>();
    private LivingEntity entity;

    NPC(NPCRegistry registry, String name) { this.registry = registry; this.name = name; }

    public String getName() { return name; }
    public MetadataStore data() { return data; }
    public Navigator getNavigator() { return navigator; }
    public Entity getEntity() { return entity; }

    /**
     * Always succeeds here; Citizens' spawn can return false.
     */
    public boolean spawn(Location at) {
        LivingEntity spawned = new LivingEntity(name, UUID.randomUUID(), at);
        entity = spawned;
        Bukkit.getServer().print(name + " appears at " + at);
        new BukkitRunnable() {
            @Override public void run() {
                if (spawned.isValid()) navigator.step(spawned);
                else cancel();
            }
        }.runTaskTimer(null, 1L, 1L);
        return true;
    }

    public void destroy() {
        if (entity != null) entity.remove();
        entity = null;
        registry.deregister(this);
    }

    public void faceLocation(Location target) {
        if (entity == null) return;
        Location at = entity.getLocation();
        entity.teleport(at.setDirection(target.toVector().subtract(entity.getEyeLocation().toVector())));
    }

    /**
     * The cause is ignored here.
     */
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) { return entity != null && entity.teleport(to); }

    public <T> T getOrAddTrait(Class<T> type) throws ReflectiveOperationException {
        Object trait = traits.get(type);
        if (trait == null) traits.put(type, trait = type.getDeclaredConstructor().newInstance());
        return type.cast(trait);
    }
}
