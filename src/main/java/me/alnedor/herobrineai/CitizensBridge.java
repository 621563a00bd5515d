/*
 * Creates and drives temporary player-shaped NPCs through Citizens purely by reflection, so the
 * class compiles without Citizens types. initialize() must succeed first, because spawn() calls
 * the registry it stores. spawn() returns a Handle bundling the NPC, its current entity, the
 * behavior and the target's UUID. face, navigate, teleport, entity and destroy do nothing once a
 * handle is marked destroyed. Every Citizens call goes through invoke(), which matches a public
 * method by name and argument types at run time.
 */
package me.alnedor.herobrineai;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

final class CitizensBridge {

    private final JavaPlugin plugin;
    /**
     * Set by initialize(); it stays null until initialize() has run.
     */
    private Object registry;

    /**
     * entity changes because entity() replaces it when Citizens swaps or drops the live entity.
     * destroyed is set once, by destroy().
     */
    static final class Handle {
        final Object npc;
        Entity entity;
        final Behavior behavior;
        final UUID target;
        boolean destroyed;

        Handle(Object npc, Entity entity, Behavior behavior, UUID target) {
            this.npc = npc;
            this.entity = entity;
            this.behavior = behavior;
            this.target = target;
        }
    }

    CitizensBridge(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    boolean initialize() {
        try {
            Class<?> api = Class.forName("net.citizensnpcs.api.CitizensAPI");
            Method method = api.getMethod("getNPCRegistry");
            registry = method.invoke(null);
            return registry != null;
        } catch (Exception error) {
            plugin.getLogger().severe("Citizens API is unavailable: " + error.getMessage());
            return false;
        }
    }

    /**
     * Returns null on any failure. A hidden NPC is invisible with gravity off; when hidden is
     * false, the tab-list and player-list removal flags are set instead. With a target, only that
     * player among the world's current players can see it.
     */
    Handle spawn(Location location, String username, String skinName, Behavior behavior, Player target, boolean hidden) {
        try {
            Object npc = invoke(registry, "createNPC", EntityType.PLAYER, username);
            if (npc == null) return null;
            // Temporary NPC: not saved by Citizens, protected and non-collidable.
            setMetadata(npc, "SHOULD_SAVE", false);
            setMetadata(npc, "DEFAULT_PROTECTED", true);
            setMetadata(npc, "COLLIDABLE", false);
            setMetadata(npc, "REMOVE_FROM_TABLIST", !hidden);
            setMetadata(npc, "REMOVE_FROM_PLAYERLIST", !hidden);
            applySkin(npc, skinName);
            Object spawned = invoke(npc, "spawn", location);
            // A false spawn result destroys the NPC so the registry keeps no unspawned entry.
            if (spawned instanceof Boolean success && !success) {
                invokeQuiet(npc, "destroy");
                return null;
            }
            Entity entity = (Entity) invoke(npc, "getEntity");
            if (entity != null) {
                entity.setInvulnerable(true);
                entity.setSilent(true);
                entity.setGravity(!hidden);
                // Called quietly, so if setInvisible fails the NPC stays visible and no error is
                // reported.
                if (hidden) invokeQuiet(entity, "setInvisible", true);
                if (target != null) {
                    for (Player player : location.getWorld().getPlayers()) {
                        if (!player.getUniqueId().equals(target.getUniqueId())) {
                            player.hideEntity(plugin, entity);
                        } else {
                            player.showEntity(plugin, entity);
                        }
                    }
                }
            }
            return new Handle(npc, entity, behavior, target == null ? null : target.getUniqueId());
        } catch (Exception error) {
            plugin.getLogger().warning("Could not create Citizens NPC: " + error.getMessage());
            return null;
        }
    }

    void face(Handle handle, Location target) {
        if (handle == null || handle.destroyed) return;
        invokeQuiet(handle.npc, "faceLocation", target);
    }

    /**
     * Uses the cached entity without entity()'s validity refresh, and does not check destroyed.
     */
    void equipSword(Handle handle) {
        if (handle == null || handle.entity == null) return;
        if (handle.entity instanceof LivingEntity living && living.getEquipment() != null) {
            living.getEquipment().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        }
    }

    /**
     * Speed and a 1.4 distance margin are written into the navigator's default parameters before
     * the target is set. Failures are logged only at FINE level.
     */
    void navigate(Handle handle, Player player, float speed) {
        if (handle == null || handle.destroyed || player == null) return;
        try {
            Object navigator = invoke(handle.npc, "getNavigator");
            if (navigator == null) return;
            Object parameters = invokeQuiet(navigator, "getDefaultParameters");
            if (parameters != null) {
                // speed arrives boxed as a Float and still matches a float parameter, because
                // findMethod compares wrapped types.
                invokeQuiet(parameters, "speedModifier", speed);
                invokeQuiet(parameters, "distanceMargin", 1.4D);
            }
            invoke(navigator, "setTarget", player, true);
        } catch (Exception error) {
            plugin.getLogger().fine("Citizens navigator could not target player: " + error.getMessage());
        }
    }

    /**
     * Without a live entity, the NPC's own two-argument teleport is tried. The null second
     * argument passes findMethod's check for any parameter type.
     */
    void teleport(Handle handle, Location location) {
        if (handle == null || handle.destroyed) return;
        if (handle.entity != null) handle.entity.teleport(location);
        else invokeQuiet(handle.npc, "teleport", location, null);
    }

    Entity entity(Handle handle) {
        if (handle == null || handle.destroyed) return null;
        // Re-fetched because Citizens may replace the entity, e.g. after respawn; null once it is gone.
        if (handle.entity == null || !handle.entity.isValid()) {
            Object value = invokeQuiet(handle.npc, "getEntity");
            handle.entity = value instanceof Entity entity ? entity : null;
        }
        return handle.entity;
    }

    void destroy(Handle handle) {
        if (handle == null || handle.destroyed) return;
        // Set before the Citizens call, so a repeat call returns early even if this one throws. On
        // failure, the cached entity is removed directly.
        handle.destroyed = true;
        try {
            invoke(handle.npc, "destroy");
        } catch (Exception error) {
            if (handle.entity != null) handle.entity.remove();
        }
    }

    void destroyAll(Collection<Handle> handles) {
        for (Handle handle : handles) destroy(handle);
    }

    /**
     * A null or blank name keeps the default skin. Otherwise the SkinTrait is fetched or added,
     * given the account name and told to update skins.
     */
    private void applySkin(Object npc, String skin) {
        if (skin == null || skin.isBlank()) return;
        try {
            Class<?> traitType = Class.forName("net.citizensnpcs.trait.SkinTrait");
            Object trait = invoke(npc, "getOrAddTrait", traitType);
            if (trait != null) {
                invokeQuiet(trait, "setSkinName", skin);
                invokeQuiet(trait, "setShouldUpdateSkins", true);
            }
        } catch (Exception error) {
            plugin.getLogger().warning("Could not apply skin from premium account '" + skin + "': " + error.getMessage());
        }
    }

    /**
     * name must match an NPC.Metadata constant exactly, or valueOf throws and the error is logged.
     * A null result from the enum-keyed setPersistent, whether from a failure or a method
     * returning nothing, leads to a second call with the string key from getKey().
     */
    private void setMetadata(Object npc, String name, Object value) {
        try {
            Object data = invoke(npc, "data");
            Class<?> metadataType = Class.forName("net.citizensnpcs.api.npc.NPC$Metadata");
            @SuppressWarnings({"rawtypes", "unchecked"})
            Enum metadata = Enum.valueOf(metadataType.asSubclass(Enum.class), name);
            Object result = invokeQuiet(data, "setPersistent", metadata, value);
            if (result == null) {
                String key = String.valueOf(metadataType.getMethod("getKey").invoke(metadata));
                invokeQuiet(data, "setPersistent", key, value);
            }
        } catch (Exception error) {
            plugin.getLogger().warning("Could not set Citizens metadata " + name + ": " + error.getMessage());
        }
    }

    /**
     * setAccessible lets a public method declared on a non-public implementation class be called.
     * When no method matches, NoSuchMethodException is thrown.
     */
    private Object invoke(Object target, String name, Object... args) throws Exception {
        Method method = findMethod(target.getClass(), name, args);
        if (method == null) throw new NoSuchMethodException(target.getClass().getName() + "#" + name);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * A null target or any reflective failure gives null, which callers cannot tell apart from a
     * method that returns null or nothing.
     */
    private Object invokeQuiet(Object target, String name, Object... args) {
        if (target == null) return null;
        try {
            return invoke(target, name, args);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the first public method, inherited ones included, with the right name and parameter
     * count whose parameters accept each non-null argument after boxing. A null argument matches
     * anything. getMethods() has no fixed order, so when two overloads both match, either may be
     * chosen.
     */
    private Method findMethod(Class<?> type, String name, Object[] arguments) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) continue;
            Class<?>[] parameters = method.getParameterTypes();
            boolean compatible = true;
            for (int i = 0; i < parameters.length; i++) {
                Object value = arguments[i];
                if (value == null) continue;
                Class<?> expected = wrap(parameters[i]);
                Class<?> actual = wrap(value.getClass());
                if (!expected.isAssignableFrom(actual)) {
                    compatible = false;
                    break;
                }
            }
            if (compatible) return method;
        }
        return null;
    }

    /**
     * Boxes primitive types so that an Integer argument matches an int parameter. Other types come
     * back unchanged.
     */
    private Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        return type;
    }
}
