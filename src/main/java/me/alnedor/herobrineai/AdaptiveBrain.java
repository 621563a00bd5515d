/*
 * Learns, per player, which encounter to run next. Each sample() call updates counters in the
 * player's cached profile for sharp turns, mining and indoor time. choose() turns those counters
 * into context multipliers and combines them with configured and learned weights for a weighted
 * random pick. feedback() then nudges the learned weight. Profiles are loaded lazily from
 * AdaptiveDatabase and written back every 150 samples and on saveAll().
 */
package me.alnedor.herobrineai;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class AdaptiveBrain {

    private final JavaPlugin plugin;
    private final AdaptiveDatabase database;
    /**
     * Filled only through profile(); no entry is removed in this class.
     */
    private final Map<UUID, PlayerProfile> profiles = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private double explorationRate;
    private double learningRate;
    private String mode;

    AdaptiveBrain(JavaPlugin plugin, AdaptiveDatabase database) {
        this.plugin = plugin;
        this.database = database;
        reload();
    }

    /**
     * The constructor calls this, so mode and both rates are set before any other method runs. An
     * unknown mode becomes MEDIUM, so the profile config paths below always name LOW, MEDIUM or
     * HIGH. The rates are clamped: an exploration-rate of 1.5 becomes 0.8.
     */
    void reload() {
        this.mode = plugin.getConfig().getString("adaptive-ai.mode", "MEDIUM").toUpperCase();
        if (!mode.equals("LOW") && !mode.equals("MEDIUM") && !mode.equals("HIGH")) mode = "MEDIUM";
        this.explorationRate = clamp(plugin.getConfig().getDouble("adaptive-ai.exploration-rate", 0.12), 0.0, 0.8);
        this.learningRate = clamp(plugin.getConfig().getDouble("adaptive-ai.learning-rate", 0.08), 0.001, 0.5);
    }

    int samplePeriodTicks() {
        return Math.max(20, plugin.getConfig().getInt("adaptive-ai.profiles." + mode + ".sample-period-ticks", 40));
    }

    /**
     * The config holds seconds, and multiplying by 20 gives ticks. The default 35 s gives 700
     * ticks, while 5 s gives 100, which is raised to the 200-tick floor.
     */
    int decisionPeriodTicks() {
        return Math.max(200, plugin.getConfig().getInt("adaptive-ai.profiles." + mode + ".decision-period-seconds", 35) * 20);
    }

    int locationAttempts() {
        return Math.max(4, plugin.getConfig().getInt("adaptive-ai.profiles." + mode + ".location-search-attempts", 14));
    }

    String mode() { return mode; }

    /**
     * computeIfAbsent calls database.load only the first time a UUID is seen. Later calls return
     * the same mutable profile.
     */
    PlayerProfile profile(Player player) {
        return profiles.computeIfAbsent(player.getUniqueId(), id -> database.load(id, player.getName()));
    }

    void sample(Player player) {
        PlayerProfile p = profile(player);
        Location loc = player.getLocation();
        p.name = player.getName();
        p.samples++;
        p.lastSeen = System.currentTimeMillis();

        float yaw = normalizeYaw(loc.getYaw());
        // The difference is renormalised to take the short way round: from 170 to -170 gives -340,
        // which becomes 20, so it is no sharp turn. yawReady stops the first sample from being
        // compared against an unset lastYaw.
        if (p.yawReady && Math.abs(normalizeYaw(yaw - p.lastYaw)) >= 75.0f) p.sharpTurns++;
        p.lastYaw = yaw;
        p.yawReady = true;

        if (isMining(player)) p.miningSamples++;
        if (isIndoor(player)) p.indoorSamples++;
        // Every 150th sample is persisted, so history is written even if saveAll() never runs.
        if (p.samples % 150L == 0L) database.save(p);
    }

    void doorOpened(Player player) {
        profile(player).doorsOpened++;
    }

    Behavior choose(Player player, Collection<Behavior> allowed) {
        List<Behavior> actions = new ArrayList<>(allowed);
        // With nothing allowed, OBSERVE is returned even though it was not in the collection.
        if (actions.isEmpty()) return Behavior.OBSERVE;
        PlayerProfile profile = profile(player);
        // Exploration: with probability explorationRate, an action is picked uniformly and every
        // weight is ignored.
        if (random.nextDouble() < explorationRate) return actions.get(random.nextInt(actions.size()));

        Map<Behavior, Double> weightedActions = new EnumMap<>(Behavior.class);
        double total = 0.0;
        for (Behavior action : actions) {
            double configuredWeight = configuredWeight(action);
            // This is the same 0.25 to 3.0 range that feedback() keeps. An action never learned
            // counts as 1.0.
            double learned = clamp(profile.weights.getOrDefault(action, 1.0), 0.25, 3.0);
            double context = contextMultiplier(profile, action);
            // The 0.001 floor keeps a configured weight of 0 from removing the action entirely,
            // and it keeps total above zero.
            double finalWeight = Math.max(0.001, configuredWeight * learned * context);
            weightedActions.put(action, finalWeight);
            total += finalWeight;
        }

        // Roulette pick: weights 1.0 and 3.0 give a total of 4.0. A draw of 2.5 drops to 1.5 after
        // the first action, then to -1.5, so the second action wins.
        double selected = random.nextDouble() * total;
        for (Behavior action : actions) {
            selected -= weightedActions.get(action);
            if (selected <= 0.0) return action;
        }
        // Reached only if rounding leaves selected just above zero after the last subtraction.
        return actions.get(actions.size() - 1);
    }

    void feedback(Player player, Behavior behavior, boolean success) {
        PlayerProfile profile = profile(player);
        int uses = profile.uses.getOrDefault(behavior, 0) + 1;
        int wins = profile.successes.getOrDefault(behavior, 0) + (success ? 1 : 0);
        double current = profile.weights.getOrDefault(behavior, 1.0);
        // Failure costs less than success gains: at learning rate 0.08, a weight of 1.0 becomes
        // 1.08 after a success or 0.972 after a failure.
        double reward = success ? 1.0 : -0.35;
        double updated = clamp(current + learningRate * reward, 0.25, 3.0);
        profile.uses.put(behavior, uses);
        profile.successes.put(behavior, wins);
        profile.weights.put(behavior, updated);
    }

    void saveAll() {
        if (!plugin.getConfig().getBoolean("adaptive-ai.remember-player-history", true)) return;
        for (PlayerProfile profile : profiles.values()) database.save(profile);
    }

    private double contextMultiplier(PlayerProfile profile, Behavior behavior) {
        double turnRate = profile.turnRate();
        double miningRate = profile.miningRate();
        double indoorRate = profile.indoorRate();
        return switch (behavior) {
            // A turn rate of 0.1 gives 1.25 - 0.22 = 1.03. Any rate of 0.25 or more hits the cap
            // and gives 0.70, so frequent turners are observed less and attacked or screamed at
            // more.
            case OBSERVE -> 1.25 - Math.min(0.55, turnRate * 2.2);
            case ATTACK -> 0.75 + Math.min(0.70, turnRate * 1.7) + Math.min(0.35, miningRate);
            case SCREAM -> 0.85 + Math.min(0.90, turnRate * 2.0);
            // doorsOpened adds at most 0.50, which is reached at 15 doors.
            case DOOR -> 0.70 + indoorRate * 1.50 + Math.min(0.50, profile.doorsOpened / 30.0);
            case WINDOW -> 0.75 + indoorRate * 1.35;
            case LIGHTNING -> 1.00 + (1.0 - indoorRate) * 0.45;
            case TORCH -> 0.90 + miningRate * 0.90;
            case LEAVES -> 0.85 + (1.0 - indoorRate) * 0.75;
        };
    }

    private double configuredWeight(Behavior behavior) {
        String path = switch (behavior) {
            case OBSERVE -> "encounters.observation.weight";
            case ATTACK -> "encounters.attack.weight";
            case SCREAM -> "encounters.scream.weight";
            case DOOR -> "encounters.door.weight";
            case WINDOW -> "encounters.window.weight";
            case LIGHTNING -> "encounters.lightning.weight";
            case TORCH -> "encounters.redstone-torch.weight";
            case LEAVES -> "encounters.leaf-cutting.weight";
        };
        // A negative value is raised to 0, which leaves the action pickable only at choose()'s
        // 0.001 floor.
        return Math.max(0.0, plugin.getConfig().getDouble(path, 1.0));
    }

    /**
     * Counts as mining at block Y 48 or lower, when standing in or on a block whose name contains
     * DEEPSLATE, or when standing on plain stone.
     */
    private boolean isMining(Player player) {
        Location loc = player.getLocation();
        if (loc.getBlockY() <= 48) return true;
        Material current = loc.getBlock().getType();
        Material below = loc.clone().add(0, -1, 0).getBlock().getType();
        return current.name().contains("DEEPSLATE") || below.name().contains("DEEPSLATE") || below.equals(Material.STONE);
    }

    /**
     * Indoor means the highest block in this column is more than two blocks above the player's
     * block Y.
     */
    private boolean isIndoor(Player player) {
        Location loc = player.getLocation();
        int surface = player.getWorld().getHighestBlockYAt(loc);
        return surface > loc.getBlockY() + 2;
    }

    /**
     * Java's % keeps the sign, so values start in (-360, 360), and one shift brings them into -180
     * to 180. For example, 270 becomes -90.
     */
    private float normalizeYaw(float yaw) {
        float normalized = yaw % 360.0f;
        if (normalized > 180.0f) normalized -= 360.0f;
        if (normalized < -180.0f) normalized += 360.0f;
        return normalized;
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
