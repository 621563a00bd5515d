// Stand-in for Bukkit's YAML configuration: dotted paths into config.yml, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Object root;

    public FileConfiguration(File file) {
        if (!file.exists()) { root = Map.of(); return; }
        try (Reader reader = new FileReader(file)) {
            root = new Yaml().load(reader);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(key);
        }
        return node;
    }

    public String getString(String path, String def) { Object value = get(path); return value == null ? def : value.toString(); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    /**
     * Every item becomes text here; Bukkit keeps only strings and primitive wrappers, skipping
     * nested maps and lists.
     */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) for (Object item : list) out.add(String.valueOf(item));
        return out;
    }
}
