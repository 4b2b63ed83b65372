// Stand-in for the Paper API: a "namespace:key" name, e.g. minecraft:stone or a plug-in's own key.
package org.bukkit;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        }
        if (key == null || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses "namespace:key" or a bare "key" (minecraft namespace); null when the text is not a valid key. */
    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) {
            // Null or empty text gives null here; Bukkit's fromString throws
            // IllegalArgumentException for it.
            return null;
        }
        String[] parts = string.split(":", -1);
        if (parts.length > 2) {
            return null;
        }
        String namespace = parts.length == 2 ? (parts[0].isEmpty() ? MINECRAFT : parts[0]) : MINECRAFT;
        String key = parts.length == 2 ? parts[1] : parts[0];
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    public String asString() {
        return namespace + ":" + key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
