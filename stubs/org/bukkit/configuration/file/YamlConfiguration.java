// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** YAML file configuration on SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE = "==";

    // A fresh Yaml per call: SnakeYAML instances are not thread-safe.
    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setAllowUnicode(true);
        d.setSplitLines(false);
        LoaderOptions l = new LoaderOptions();
        l.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(l), new Representer(d), d, l);
    }

    @Override
    public String saveToString() {
        String s = yaml().dump(plain(this));
        return s.equals("{}\n") ? "" : s;
    }

    /** Replaces the contents with the parsed text. */
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        map.clear();
        if (root != null) {
            ((Map<?, ?>) revive(root)).forEach((k, v) -> {
                if (v != null) set(String.valueOf(k), v);
            });
        }
    }

    // Sections, serializables and collections to plain maps/lists for dumping.
    private static Object plain(Object o) {
        if (o instanceof Collection<?> c) {
            List<Object> out = new ArrayList<>();
            for (Object e : c) out.add(plain(e));
            return out;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        if (o instanceof ConfigurationSection s) {
            for (String k : s.getKeys(false)) m.put(k, plain(s.get(k)));
        } else if (o instanceof ConfigurationSerializable cs) {
            m.put(TYPE, o.getClass().getName());
            cs.serialize().forEach((k, v) -> m.put(k, plain(v)));
        } else if (o instanceof Map<?, ?> src) {
            src.forEach((k, v) -> m.put(String.valueOf(k), plain(v)));
        } else {
            return o;
        }
        return m;
    }

    // Loaded tree: maps with "==" become objects via static deserialize(Map); unknown types stay maps.
    private static Object revive(Object o) {
        if (o instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object e : l) out.add(revive(e));
            return out;
        }
        if (!(o instanceof Map<?, ?> m)) return o;
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, v) -> out.put(String.valueOf(k), revive(v)));
        if (!(out.get(TYPE) instanceof String type)) return out;
        Map<String, Object> args = new LinkedHashMap<>(out);
        args.remove(TYPE);
        try {
            // Only a public static deserialize(Map) on the named class is tried, and any failure
            // leaves the plain map in place. Paper's loader also tries valueOf(Map) and a Map
            // constructor, resolves registered aliases, and fails the whole load on a type it
            // cannot resolve.
            return find(type).getMethod("deserialize", Map.class).invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return out;
        }
    }

    private static Class<?> find(String name) throws ClassNotFoundException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(name, true, cl);
        } catch (ClassNotFoundException e) {
            return Class.forName(name);
        }
    }

    /** Replaces the contents with the file's text; a missing or damaged file throws. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** Missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        if (!file.isFile()) return y;
        try {
            y.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // The failure is logged as a warning under a logger of this name, while Paper reports
            // a failed load at SEVERE level on the server logger.
            Logger.getLogger("YamlConfiguration").warning("Cannot load " + file + ": " + e.getMessage());
        }
        return y;
    }

    /** Reads and closes the reader; errors give an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration y = new YamlConfiguration();
        try (Reader r = reader) {
            StringWriter w = new StringWriter();
            r.transferTo(w);
            y.loadFromString(w.toString());
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("YamlConfiguration").warning("Cannot load configuration: " + e.getMessage());
        }
        return y;
    }
}
