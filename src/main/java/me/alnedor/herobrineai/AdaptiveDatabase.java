/*
 * Stores adaptive profiles in an SQLite file, with one row per player and one row per player and
 * action. open() must run before load() or save(). If it fails, available stays false, load()
 * returns fresh profiles and save() does nothing, so callers keep working in memory. load, save
 * and close are synchronized so the single connection serves one thread at a time.
 */
package me.alnedor.herobrineai;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

final class AdaptiveDatabase {

    private final JavaPlugin plugin;
    private Connection connection;
    private boolean available;

    AdaptiveDatabase(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Creates missing parent folders, loads the SQLite JDBC driver by class name and creates both
     * tables when absent. Any exception, including a missing driver, leaves available false and is
     * only logged.
     */
    void open(String fileName) {
        try {
            File file = new File(plugin.getDataFolder(), fileName);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                // WAL lets reads continue while a write is in progress, and synchronous=NORMAL
                // syncs less often than FULL.
                statement.executeUpdate("PRAGMA journal_mode=WAL");
                statement.executeUpdate("PRAGMA synchronous=NORMAL");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS player_profiles (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, samples INTEGER NOT NULL, sharp_turns INTEGER NOT NULL, mining_samples INTEGER NOT NULL, indoor_samples INTEGER NOT NULL, doors_opened INTEGER NOT NULL, last_yaw REAL NOT NULL, yaw_ready INTEGER NOT NULL, last_seen INTEGER NOT NULL)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS action_weights (uuid TEXT NOT NULL, action TEXT NOT NULL, weight REAL NOT NULL, uses INTEGER NOT NULL, successes INTEGER NOT NULL, PRIMARY KEY(uuid, action))");
            }
            available = true;
        } catch (Exception error) {
            available = false;
            plugin.getLogger().warning("SQLite could not be started. Adaptive history will remain in memory for this session: " + error.getMessage());
        }
    }

    /**
     * Always returns a profile. Without a stored row, the counters keep their defaults; with one,
     * the caller's current name replaces the stored name. The two queries fail independently, so
     * counters can load while weights stay at their defaults, or the reverse.
     */
    synchronized PlayerProfile load(UUID uuid, String name) {
        PlayerProfile profile = new PlayerProfile(uuid, name);
        if (!available) return profile;
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM player_profiles WHERE uuid=?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    profile.name = name;
                    profile.samples = result.getLong("samples");
                    profile.sharpTurns = result.getLong("sharp_turns");
                    profile.miningSamples = result.getLong("mining_samples");
                    profile.indoorSamples = result.getLong("indoor_samples");
                    profile.doorsOpened = result.getLong("doors_opened");
                    profile.lastYaw = result.getFloat("last_yaw");
                    // Stored as 0 or 1 because SQLite has no boolean column type.
                    profile.yawReady = result.getInt("yaw_ready") != 0;
                    profile.lastSeen = result.getLong("last_seen");
                }
            }
        } catch (SQLException error) {
            plugin.getLogger().warning("Could not load profile " + name + ": " + error.getMessage());
        }
        try (PreparedStatement statement = connection.prepareStatement("SELECT action, weight, uses, successes FROM action_weights WHERE uuid=?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    try {
                        // A row whose action text matches no Behavior constant makes valueOf
                        // throw, and that row is skipped.
                        Behavior action = Behavior.valueOf(result.getString("action"));
                        profile.weights.put(action, result.getDouble("weight"));
                        profile.uses.put(action, result.getInt("uses"));
                        profile.successes.put(action, result.getInt("successes"));
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        } catch (SQLException error) {
            plugin.getLogger().warning("Could not load learned weights for " + name + ": " + error.getMessage());
        }
        return profile;
    }

    /**
     * Upserts: ON CONFLICT updates the existing row, so each player keeps one profile row and one
     * row per action.
     */
    synchronized void save(PlayerProfile profile) {
        if (!available) return;
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO player_profiles(uuid,name,samples,sharp_turns,mining_samples,indoor_samples,doors_opened,last_yaw,yaw_ready,last_seen) VALUES(?,?,?,?,?,?,?,?,?,?) " +
                "ON CONFLICT(uuid) DO UPDATE SET name=excluded.name,samples=excluded.samples,sharp_turns=excluded.sharp_turns,mining_samples=excluded.mining_samples,indoor_samples=excluded.indoor_samples,doors_opened=excluded.doors_opened,last_yaw=excluded.last_yaw,yaw_ready=excluded.yaw_ready,last_seen=excluded.last_seen")) {
            statement.setString(1, profile.uuid.toString());
            statement.setString(2, profile.name);
            statement.setLong(3, profile.samples);
            statement.setLong(4, profile.sharpTurns);
            statement.setLong(5, profile.miningSamples);
            statement.setLong(6, profile.indoorSamples);
            statement.setLong(7, profile.doorsOpened);
            statement.setFloat(8, profile.lastYaw);
            statement.setInt(9, profile.yawReady ? 1 : 0);
            statement.setLong(10, profile.lastSeen);
            statement.executeUpdate();
        } catch (SQLException error) {
            plugin.getLogger().warning("Could not save profile " + profile.name + ": " + error.getMessage());
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO action_weights(uuid,action,weight,uses,successes) VALUES(?,?,?,?,?) " +
                "ON CONFLICT(uuid,action) DO UPDATE SET weight=excluded.weight,uses=excluded.uses,successes=excluded.successes")) {
            // Writes a row for all eight behaviors, including unused ones, with the defaults
            // choose() assumes: weight 1.0 and zero uses and successes.
            for (Behavior behavior : Behavior.values()) {
                statement.setString(1, profile.uuid.toString());
                statement.setString(2, behavior.name());
                statement.setDouble(3, profile.weights.getOrDefault(behavior, 1.0));
                statement.setInt(4, profile.uses.getOrDefault(behavior, 0));
                statement.setInt(5, profile.successes.getOrDefault(behavior, 0));
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException error) {
            plugin.getLogger().warning("Could not save learned weights for " + profile.name + ": " + error.getMessage());
        }
    }

    /**
     * Afterwards load() returns fresh profiles and save() is skipped. A second call finds no
     * connection and only resets the flag.
     */
    synchronized void close() {
        if (connection != null) {
            try { connection.close(); } catch (SQLException ignored) {}
        }
        connection = null;
        available = false;
    }
}
