// Stand-in for the Paper API: the loaded plug-ins, their listeners, enabling/disabling and permission defaults.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final Server server;
    private final Map<String, Plugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Permission> permissions = Collections.synchronizedMap(new LinkedHashMap<>());

    public PluginManager(Server server) {
        this.server = server;
    }

    // ---- loading

    /**
     * Loads the plug-in whose plugin.yml and classes the class loader serves: reads the description,
     * builds the main class and gives it its state (data folder: pluginsFolder/name), then adds it.
     */
    public JavaPlugin loadPlugin(File file, ClassLoader classLoader, File pluginsFolder) throws InvalidDescriptionException {
        PluginDescriptionFile description;
        URL resource = classLoader instanceof URLClassLoader jarLoader ? jarLoader.findResource("plugin.yml")
                : classLoader.getResource("plugin.yml");
        if (resource == null) {
            throw new InvalidDescriptionException("Jar does not contain plugin.yml: " + file);
        }
        try {
            URLConnection connection = resource.openConnection();
            connection.setUseCaches(false);
            try (InputStream stream = connection.getInputStream()) {
                description = new PluginDescriptionFile(stream);
            }
        } catch (IOException exception) {
            throw new InvalidDescriptionException("Cannot read plugin.yml of " + file, exception);
        }
        if (getPlugin(description.getName()) != null) {
            throw new InvalidDescriptionException("A plugin named " + description.getName() + " is already loaded");
        }
        // A missing dependency fails here with InvalidDescriptionException, while Paper's
        // loadPlugin throws UnknownDependencyException for it.
        for (String dependency : description.getDepend()) {
            if (getPlugin(dependency) == null) {
                throw new InvalidDescriptionException(description.getName() + " depends on " + dependency + ", which is not loaded");
            }
        }
        JavaPlugin plugin;
        try {
            Class<?> mainClass = Class.forName(description.getMain(), true, classLoader);
            plugin = mainClass.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException exception) {
            throw new InvalidDescriptionException("Cannot create main class " + description.getMain(), exception);
        }
        plugin.init(server, description, new File(pluginsFolder, description.getName()), file, classLoader);
        addPlugin(plugin);
        return plugin;
    }

    /** Adds a plug-in given its state: records its permissions and commands, then calls onLoad. */
    public void addPlugin(Plugin plugin) {
        PluginDescriptionFile description = plugin.getDescription();
        plugins.put(description.getName(), plugin);
        // Permissions and commands are recorded as soon as the plug-in is added, before onLoad,
        // whereas Paper registers a plug-in's commands and permissions only when it is enabled.
        for (Permission permission : description.getPermissions()) {
            // A permission whose name is already taken is skipped without a word, while Paper's
            // addPermission throws IllegalArgumentException on a duplicate name.
            permissions.putIfAbsent(permission.getName(), permission);
        }
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            server.registerCommand(description.getName(), new PluginCommand(entry.getKey(), plugin, entry.getValue()));
        }
        server.print("[" + description.getName() + "] Loading " + description.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable exception) {
            server.getLogger().log(Level.SEVERE, "Error occurred while loading " + description.getFullName(), exception);
        }
    }

    public Plugin getPlugin(String name) {
        // A null name gives null here, while Paper's getPlugin calls replace on the name, so null
        // fails there with a NullPointerException.
        return name == null ? null : plugins.get(name.replace(' ', '_'));
    }

    public Plugin[] getPlugins() {
        synchronized (plugins) {
            return plugins.values().toArray(new Plugin[0]);
        }
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    // ---- enabling and disabling

    /** Enables the plug-in; one whose onEnable throws is logged and disabled again. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        server.print("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        // Unlike Paper, enabling calls no PluginEnableEvent, so listeners never see it.
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable exception) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", exception);
            disablePlugin(plugin);
        }
    }

    /** Disables the plug-in: onDisable, then its listeners, tasks and services are removed. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        server.print("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
        // Unlike Paper, disabling calls no PluginDisableEvent.
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable exception) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), exception);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** Disables every plug-in, the last loaded first. */
    public void disablePlugins() {
        Plugin[] loaded = getPlugins();
        for (int i = loaded.length - 1; i >= 0; i--) {
            disablePlugin(loaded[i]);
        }
    }

    // ---- events

    /**
     * Registers the listener's @EventHandler methods on the handler list of each method's event
     * class. A handler that throws is logged and the other handlers still run.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        Collections.addAll(methods, listener.getClass().getMethods());
        Collections.addAll(methods, listener.getClass().getDeclaredMethods());
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic() || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = parameters[0].asSubclass(Event.class);
            method.setAccessible(true);
            handlerList(eventClass).register(new HandlerList.Registration(plugin, listener, annotation.priority(),
                    annotation.ignoreCancelled(), event -> {
                        if (!eventClass.isInstance(event)) {
                            return;
                        }
                        try {
                            method.invoke(listener, event);
                        } catch (InvocationTargetException exception) {
                            server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                                    + plugin.getDescription().getFullName(), exception.getCause());
                        } catch (IllegalAccessException exception) {
                            throw new IllegalStateException(exception);
                        }
                    }));
        }
    }

    /** The handler list from the static getHandlerList() of the event class or of its nearest superclass declaring one. */
    private static HandlerList handlerList(Class<? extends Event> eventClass) {
        for (Class<?> type = eventClass; type != null && Event.class.isAssignableFrom(type) && type != Event.class; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    return (HandlerList) method.invoke(null);
                }
            } catch (NoSuchMethodException exception) {
                // not declared here: the superclass is tried next
            } catch (ReflectiveOperationException exception) {
                throw new IllegalPluginAccessException("Cannot read the handler list of " + type.getName() + ": " + exception);
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + eventClass.getName()
                + ". Static getHandlerList method required!");
    }

    /** Calls every handler registered for the event; sync events only on the main thread, async ones only off it. */
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        event.getHandlers().dispatch(event);
    }

    // ---- permissions

    /**
     * Whether a player without an explicit setting holds the node: a value given by a granted
     * declared permission's children first, then the node's own declared default, and for an
     * undeclared node ops only.
     */
    public boolean isDefaultPermitted(String node, boolean op) {
        Boolean inherited = inheritedValue(node, op);
        if (inherited != null) {
            return inherited;
        }
        Permission permission = permissions.get(node);
        return permission == null ? op : permission.getDefault().getValue(op);
    }

    private Boolean inheritedValue(String node, boolean op) {
        List<Permission> declared;
        synchronized (permissions) {
            declared = new ArrayList<>(permissions.values());
        }
        Boolean result = null;
        for (Permission permission : declared) {
            if (!permission.getName().equals(node) && permission.getDefault().getValue(op)) {
                Boolean value = childValue(permission, node, true, new HashSet<>());
                if (value != null) {
                    result = value;
                }
            }
        }
        return result;
    }

    /** The value that holding (or, when granted is false, being denied) the parent gives the node through its children. */
    private Boolean childValue(Permission parent, String node, boolean granted, Set<String> seen) {
        if (!seen.add(parent.getName())) {
            return null;
        }
        Boolean result = null;
        for (Map.Entry<String, Boolean> child : parent.getChildren().entrySet()) {
            boolean value = child.getValue() == granted;
            if (child.getKey().equals(node)) {
                result = value;
                continue;
            }
            Permission declaredChild = permissions.get(child.getKey());
            if (declaredChild != null) {
                Boolean nested = childValue(declaredChild, node, value, seen);
                if (nested != null) {
                    result = nested;
                }
            }
        }
        return result;
    }
}
