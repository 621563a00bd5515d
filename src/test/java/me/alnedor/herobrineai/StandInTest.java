package me.alnedor.herobrineai;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import standin.Console;

/**
 * HerobrineAI enabled on a new stand-in server for each test as its console does, fed console
 * lines; what they print is returned.
 */
abstract class StandInTest {
    /**
     * Everything the server prints piles up here; run cuts out its own part by offset.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Autoflush makes each printed line reach the buffer before run reads it.
     */
    final Server server = new Server(new PrintStream(printed, true, StandardCharsets.UTF_8));
    final Console console = new Console(server);
    @TempDir File pluginsFolder;
    HerobrineAIPlugin plugin;

    @BeforeEach
    void enable() throws Exception {
        // The static Bukkit calls in the plugin, the stubs and the tests must reach this test's
        // server, since each test builds a new one.
        Bukkit.setServer(server);
        // A mid-test call loads a new plugin instance on the same folder and replaces the field.
        plugin = (HerobrineAIPlugin) server.getPluginManager().loadPlugin(getClass().getClassLoader(), pluginsFolder);
    }

    @AfterEach
    void disableAll() {
        // Disabling after each test lets the plugin save its profiles and close its database.
        server.getPluginManager().disablePlugins();
    }

    void disable() {
        server.getPluginManager().disablePlugin(plugin);
    }

    String run(String... lines) throws InterruptedException {
        // Output printed before these lines is left out of the result.
        int from = printed.size();
        for (String line : lines) console.line(line);
        return printed.toString(StandardCharsets.UTF_8).substring(from);
    }

    /** Sets config.yml paths (path, value, path, value...) as an admin would edit the file. */
    @SuppressWarnings("unchecked")
    void config(Object... pathsAndValues) throws IOException {
        File file = new File(plugin.getDataFolder(), "config.yml");
        Map<String, Object> root;
        try (Reader reader = new FileReader(file)) {
            root = new Yaml().load(reader);
        }
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            // A dotted path walks nested maps and creates any that are missing:
            // "encounters.door.automatic-chance-on-open" ends in the door map.
            String[] keys = ((String) pathsAndValues[i]).split("\\.");
            Map<String, Object> node = root;
            for (int k = 0; k < keys.length - 1; k++) node = (Map<String, Object>) node.computeIfAbsent(keys[k], key -> new LinkedHashMap<>());
            node.put(keys[keys.length - 1], pathsAndValues[i + 1]);
        }
        DumperOptions options = new DumperOptions();
        // Block style writes nested keys on their own indented lines, as the default file has
        // them.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new FileWriter(file)) {
            new Yaml(options).dump(root, writer);
        }
    }

    /** Enables only the named encounters and lets every decision go ahead. */
    void only(String... encounters) throws IOException {
        // Every decision goes ahead, and each of the eight encounters is enabled only if it is
        // named: only("scream") writes seven false flags and one true flag.
        List<Object> settings = new ArrayList<>(List.of("encounters.global-event-chance", 1.0));
        for (String name : List.of("observation", "attack", "scream", "door", "window", "lightning", "redstone-torch", "leaf-cutting")) {
            settings.addAll(List.of("encounters." + name + ".enabled", List.of(encounters).contains(name)));
        }
        config(settings.toArray());
    }

    /** Runs SQL on the plugin's SQLite file; a query gives its first column, one string a row. */
    List<String> query(String sql, Object... values) throws SQLException {
        List<String> out = new ArrayList<>();
        // This connection is separate from the plugin's own; the test reads what the plugin saved.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), "adaptive-ai.db"));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters count from 1.
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            // A statement with no result set, such as an INSERT, gives an empty list.
            if (!statement.execute()) return out;
            try (ResultSet result = statement.getResultSet()) {
                while (result.next()) out.add(result.getString(1));
            }
        }
        return out;
    }
}
