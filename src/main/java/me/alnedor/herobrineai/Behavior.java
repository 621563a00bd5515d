package me.alnedor.herobrineai;

/**
 * Encounter kinds that AdaptiveBrain weighs and AdaptiveDatabase stores by constant name.
 */
enum Behavior {
    OBSERVE, ATTACK, SCREAM, DOOR, WINDOW, LIGHTNING, TORCH, LEAVES
}
