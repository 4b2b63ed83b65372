// Stand-in for the Paper API: a section of a configuration, keys to values, with nested sections under dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    private final String fullPath;

    /** The root section of a configuration. */
    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
        this.fullPath = "";
    }

    protected ConfigurationSection(ConfigurationSection parent, String path) {
        this.root = parent.getRoot();
        this.path = path;
        this.fullPath = createPath(parent, path);
    }

    private static String createPath(ConfigurationSection section, String key) {
        if (section == section.getRoot()) {
            return key;
        }
        String base = section.getCurrentPath();
        return key == null || key.isEmpty() ? base : base + '.' + key;
    }

    // ---- structure

    public String getName() {
        return path;
    }

    /** The path from the root ("" for the root). */
    public String getCurrentPath() {
        return fullPath;
    }

    public ConfigurationSection getRoot() {
        return root;
    }

    /** The root's defaults, or null. */
    public ConfigurationSection getDefaults() {
        return root == this ? null : root.getDefaults();
    }

    /** The keys of this section; with deep, also the dotted paths of every nested key. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(this, keys, "", deep);
        return keys;
    }

    /** The values of this section by key; with deep, also every nested value by its dotted path. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        collectValues(this, values, "", deep);
        return values;
    }

    private static void collectKeys(ConfigurationSection section, Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                collectKeys(child, keys, prefix + entry.getKey() + '.', true);
            }
        }
    }

    private static void collectValues(ConfigurationSection section, Map<String, Object> values, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            values.put(prefix + entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                collectValues(child, values, prefix + entry.getKey() + '.', true);
            }
        }
    }

    // ---- reading

    /** Whether the path has a value here or in the defaults. */
    public boolean contains(String path) {
        return get(path) != null;
    }

    /** Whether the path has a value here, not counting the defaults. */
    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    /** The value at the path, or else the defaults' value, or null. */
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    /** The value at the path, or def when nothing is set there. */
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            Object next = section.map.get(path.substring(start, dot));
            if (!(next instanceof ConfigurationSection child)) {
                return def;
            }
            section = child;
            start = dot + 1;
        }
        Object value = section.map.get(path.substring(start));
        return value == null ? def : value;
    }

    protected Object getDefault(String path) {
        ConfigurationSection defaults = getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number def ? def.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number def ? def.longValue() : 0L);
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number def ? def.doubleValue() : 0.0D);
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number value ? value.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean def && def);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> def ? def : null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> value ? value : def;
    }

    /** The list's strings, numbers, booleans and characters as strings; an empty list when there is none. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
                    result.add(String.valueOf(value));
                }
            }
        }
        return result;
    }

    /** The list's numbers, numeric strings and characters as integers; an empty list when there is none. */
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value instanceof Number number) {
                    result.add(number.intValue());
                } else if (value instanceof String text) {
                    try {
                        result.add(Integer.valueOf(text.trim()));
                    } catch (NumberFormatException ignored) {
                        // not a number: left out
                    }
                } else if (value instanceof Character character) {
                    result.add((int) character);
                }
            }
        }
        return result;
    }

    /** The list's maps; an empty list when there is none. */
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value instanceof Map<?, ?> entry) {
                    result.add(entry);
                } else if (value instanceof ConfigurationSection section) {
                    result.add(section.getValues(false));
                }
            }
        }
        return result;
    }

    /**
     * The section at the path; when only the defaults have a section there, an empty section is
     * created at the path (its values then come from the defaults).
     */
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    // ---- writing

    /** Sets the value at the path, creating the sections on the way; null removes it, a map becomes a section. */
    public void set(String path, Object value) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set to an empty path");
        }
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String node = path.substring(start, dot);
            Object next = section.map.get(node);
            if (next instanceof ConfigurationSection child) {
                section = child;
            } else {
                if (value == null) {
                    return;
                }
                section = section.createSection(node);
            }
            start = dot + 1;
        }
        String key = path.substring(start);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            section.createSection(key, values);
        } else if (value instanceof ConfigurationSection other) {
            section.createSection(key, other.getValues(false));
        } else {
            section.map.put(key, value);
        }
    }

    /** Creates an empty section at the path, replacing what was there. */
    public ConfigurationSection createSection(String path) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot create section at empty path");
        }
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String node = path.substring(start, dot);
            Object next = section.map.get(node);
            section = next instanceof ConfigurationSection child ? child : section.createSection(node);
            start = dot + 1;
        }
        String key = path.substring(start);
        ConfigurationSection created = new ConfigurationSection(section, key);
        section.map.put(key, created);
        return created;
    }

    /** Creates a section at the path holding the map's entries; nested maps become sections. */
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> nested) {
                section.createSection(key, nested);
            } else if (entry.getValue() instanceof ConfigurationSection nested) {
                section.createSection(key, nested.getValues(false));
            } else if (entry.getValue() != null) {
                section.set(key, entry.getValue());
            }
        }
        return section;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', root='"
                + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
