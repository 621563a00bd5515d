// Stand-in for Bukkit's EntityEquipment: the item in the main hand.
package org.bukkit.inventory;

public class EntityEquipment {
    private ItemStack mainHand;

    public void setItemInMainHand(ItemStack item) { mainHand = item; }
}
