// Stand-in for the Paper API: a plug-in's plugin.yml (name, version, main, authors, dependencies, commands, permissions).
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Only name, version, main, prefix, author(s), depend, softdepend, commands, default-permission
 * and permissions are read, whereas the API class also reads entries such as api-version, load and
 * loadbefore.
 */
public class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final String prefix;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;
    private final List<Permission> permissions;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            Object loaded = new Yaml().load(reader);
            if (!(loaded instanceof Map<?, ?> root)) {
                throw new InvalidDescriptionException("plugin.yml is not a map");
            }
            map = root;
        } catch (YAMLException exception) {
            throw new InvalidDescriptionException("plugin.yml is not valid YAML", exception);
        }
        this.name = required(map, "name");
        if (!name.matches("[A-Za-z0-9 _.-]+")) {
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        }
        // Bukkit replaces spaces in the name with underscores after this check, but this stub
        // keeps the name exactly as it is written.
        this.version = required(map, "version");
        // Bukkit also rejects a main class within the org.bukkit namespace, but this stub accepts
        // any value.
        this.main = required(map, "main");
        this.prefix = text(map.get("prefix"));
        List<String> authorList = new ArrayList<>();
        if (map.get("author") != null) {
            authorList.add(String.valueOf(map.get("author")));
        }
        authorList.addAll(list(map.get("authors")));
        this.authors = Collections.unmodifiableList(authorList);
        this.depend = list(map.get("depend"));
        this.softDepend = list(map.get("softdepend"));
        Map<String, Map<String, Object>> commandMap = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                Map<String, Object> properties = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> values) {
                    values.forEach((key, value) -> properties.put(String.valueOf(key), value));
                }
                commandMap.put(String.valueOf(entry.getKey()), properties);
            }
        }
        this.commands = Collections.unmodifiableMap(commandMap);
        PermissionDefault parsedDefault = map.get("default-permission") == null ? null
                : PermissionDefault.getByName(String.valueOf(map.get("default-permission")));
        PermissionDefault defaultPermission = parsedDefault == null ? PermissionDefault.OP : parsedDefault;
        List<Permission> permissionList = new ArrayList<>();
        if (map.get("permissions") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                permissionList.add(permission(String.valueOf(entry.getKey()), entry.getValue(), defaultPermission));
            }
        }
        this.permissions = Collections.unmodifiableList(permissionList);
    }

    private static Permission permission(String node, Object value, PermissionDefault fallback) throws InvalidDescriptionException {
        if (!(value instanceof Map<?, ?> properties)) {
            return new Permission(node, null, fallback, Map.of());
        }
        PermissionDefault defaultValue = fallback;
        if (properties.get("default") != null) {
            defaultValue = PermissionDefault.getByName(String.valueOf(properties.get("default")));
            if (defaultValue == null) {
                throw new InvalidDescriptionException("'default' of permission " + node + " is invalid: " + properties.get("default"));
            }
        }
        Map<String, Boolean> children = new LinkedHashMap<>();
        Object declared = properties.get("children");
        if (declared instanceof Map<?, ?> childMap) {
            for (Map.Entry<?, ?> child : childMap.entrySet()) {
                // A child value that is not a boolean counts as true in this stub, whereas Bukkit
                // takes a nested map as a child permission and rejects any other non-boolean
                // value.
                children.put(String.valueOf(child.getKey()), !(child.getValue() instanceof Boolean granted) || granted);
            }
        } else if (declared instanceof List<?> childList) {
            for (Object child : childList) {
                children.put(String.valueOf(child), true);
            }
        }
        return new Permission(node, text(properties.get("description")), defaultValue, children);
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return String.valueOf(value);
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static List<String> list(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> values) {
            values.forEach(entry -> result.add(String.valueOf(entry)));
        } else if (value != null) {
            result.add(String.valueOf(value));
        }
        return Collections.unmodifiableList(result);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command name -> its plugin.yml properties (description, usage, aliases, permission ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
