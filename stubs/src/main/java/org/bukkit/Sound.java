// Stand-in for Bukkit's Sound: the sounds HerobrineAI's config names.
package org.bukkit;

public enum Sound { AMBIENT_CAVE, ENTITY_ZOMBIE_ATTACK_IRON_DOOR, ENTITY_GHAST_SCREAM, ENTITY_ENDERMAN_TELEPORT }
