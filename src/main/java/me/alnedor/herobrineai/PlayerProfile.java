package me.alnedor.herobrineai;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/**
 * What the brain has sampled and learned of one player; AdaptiveDatabase stores each field in its
 * own column and the maps as one action_weights row per behaviour.
 */
final class PlayerProfile {
    final UUID uuid;
    String name;
    long samples, sharpTurns, miningSamples, indoorSamples, doorsOpened, lastSeen;
    /**
     * lastYaw is compared with the next sample's yaw; yawReady marks that one has been stored.
     */
    float lastYaw;
    boolean yawReady;
    final Map<Behavior, Double> weights = new EnumMap<>(Behavior.class);
    final Map<Behavior, Integer> uses = new EnumMap<>(Behavior.class);
    final Map<Behavior, Integer> successes = new EnumMap<>(Behavior.class);

    PlayerProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /**
     * 3 sharp turns in 12 samples give 0.25.
     */
    double turnRate() { return rate(sharpTurns); }
    double miningRate() { return rate(miningSamples); }
    double indoorRate() { return rate(indoorSamples); }

    /** Zero without samples, so a new player's context multipliers stay at their base. */
    private double rate(long count) {
        return samples == 0L ? 0.0 : (double) count / samples;
    }
}
