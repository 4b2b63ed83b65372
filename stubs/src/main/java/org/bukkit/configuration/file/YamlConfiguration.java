// Stand-in for the Paper API: a file configuration read from and written to YAML (SnakeYAML).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
    }

    private static Yaml yaml() {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setAllowUnicode(true);
        dumperOptions.setWidth(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toMap(this);
        if (values.isEmpty()) {
            return "";
        }
        return yaml().dump(values);
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            values.put(entry.getKey(), plain(entry.getValue()));
        }
        return values;
    }

    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) {
            return toMap(section);
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object element : list) {
                copy.add(plain(element));
            }
            return copy;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((key, element) -> copy.put(key, plain(element)));
            return copy;
        }
        if (value instanceof Enum<?> constant) {
            return constant.name();
        }
        return value;
    }

    /** Replaces the contents with the YAML text's; broken YAML or a top level that is not a map is refused. */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception);
        } catch (ClassCastException exception) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        if (loaded != null && !(loaded instanceof Map<?, ?>)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        // YAML comments and the header are lost here, and saveToString writes none back; Bukkit's
        // YamlConfiguration reads them and keeps them on save.
        map.clear();
        if (loaded instanceof Map<?, ?> values) {
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                String key = String.valueOf(entry.getKey());
                if (entry.getValue() instanceof Map<?, ?> nested) {
                    createSection(key, nested);
                } else {
                    set(key, entry.getValue());
                }
            }
        }
    }

    /** Reads the file; a missing file gives an empty configuration, an unreadable one is logged and gives what was read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // no file yet: empty configuration
        } catch (IOException | InvalidConfigurationException exception) {
            logger().log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            logger().log(Level.SEVERE, "Cannot load configuration from stream", exception);
        }
        return config;
    }

    private static Logger logger() {
        // Falls back to a plain JDK logger when no server is set; Bukkit's own loadConfiguration
        // logs only through Bukkit.getLogger, which needs a server.
        return Bukkit.getServer() == null ? Logger.getLogger(YamlConfiguration.class.getName()) : Bukkit.getLogger();
    }
}
