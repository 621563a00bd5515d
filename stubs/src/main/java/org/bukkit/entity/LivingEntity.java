// Stand-in for Bukkit's LivingEntity: health, equipment and visibility.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public class LivingEntity extends Entity {
    private final EntityEquipment equipment = new EntityEquipment();
    private double health = 20.0;
    private boolean invisible;

    public LivingEntity(String name, UUID id, Location location) { super(name, id, location); }

    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    public double getHealth() { return health; }
    public EntityEquipment getEquipment() { return equipment; }

    /**
     * Health drops by the full amount and no damage event fires, unlike Bukkit.
     */
    public void damage(double amount, Entity source) {
        health = Math.max(0.0, health - amount);
        Bukkit.getServer().print(getName() + " takes " + amount + " damage from " + source.getName() + ", health " + health);
    }

    public void setInvisible(boolean value) {
        if (value && !invisible) Bukkit.getServer().print(getName() + " turns invisible");
        invisible = value;
    }
}
