// Stand-in for the Paper API: a permission declared in plugin.yml, with its default and children.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {

    private final String name;
    private final String description;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? PermissionDefault.OP : defaultValue;
        this.children = new LinkedHashMap<>(children);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    /** Child node -> the value a holder of this permission gets for it. */
    public Map<String, Boolean> getChildren() {
        return children;
    }
}
