// Stand-in for the Paper server API, written from what MafiX calls; not the real server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Ordered key/value node; paths are dot-separated, nested sections are real objects. */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    public Object get(String path) {
        if (path.isEmpty()) return this;
        int dot = path.lastIndexOf('.');
        ConfigurationSection s = dot < 0 ? this : walk(path.substring(0, dot), false);
        return s == null ? null : s.map.get(path.substring(dot + 1));
    }

    /** Null removes the key; a Map becomes a nested section. */
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection s = dot < 0 ? this : walk(path.substring(0, dot), value != null);
        if (s == null) return;
        String key = path.substring(dot + 1);
        if (value == null) s.map.remove(key);
        else s.map.put(key, value instanceof Map<?, ?> m ? section(m) : value);
    }

    // Section at path; with create, missing or non-section nodes are replaced by sections.
    private ConfigurationSection walk(String path, boolean create) {
        ConfigurationSection s = this;
        for (String k : path.split("\\.", -1)) {
            Object o = s.map.get(k);
            if (!(o instanceof ConfigurationSection)) {
                if (!create) return null;
                o = new ConfigurationSection();
                s.map.put(k, o);
            }
            s = (ConfigurationSection) o;
        }
        return s;
    }

    private static ConfigurationSection section(Map<?, ?> m) {
        ConfigurationSection s = new ConfigurationSection();
        m.forEach((k, v) -> {
            if (v != null) s.set(String.valueOf(k), v);
        });
        return s;
    }

    public boolean contains(String path) { return get(path) != null; }

    public boolean isString(String path) { return get(path) instanceof String; }

    /** Keys in insertion order; deep adds nested paths as "a.b". */
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            out.add(k);
            if (deep && v instanceof ConfigurationSection s) {
                for (String c : s.getKeys(true)) out.add(k + "." + c);
            }
        });
        return out;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    /** Replaces whatever is at path with a new empty section. */
    public ConfigurationSection createSection(String path) {
        ConfigurationSection s = new ConfigurationSection();
        set(path, s);
        return s;
    }

    private static boolean scalar(Object o) {
        return o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character;
    }

    public String getString(String path) { return getString(path, null); }

    /** Scalars give their text; sections, lists and absent keys give def. */
    public String getString(String path, String def) {
        Object v = get(path);
        return scalar(v) ? String.valueOf(v) : def;
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public double getDouble(String path) { return getDouble(path, 0); }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    /** Scalar entries as text; empty when absent. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) if (scalar(o)) out.add(String.valueOf(o));
        }
        return out;
    }

    /** Map entries only; empty when absent. */
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }
}
