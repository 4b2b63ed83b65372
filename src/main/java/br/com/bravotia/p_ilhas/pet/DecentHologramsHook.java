/*
 * Keeps one DecentHolograms hologram per island for its pet and reaches that plugin only through
 * reflection. sync finds or creates the hologram under a name built from the island id. It moves
 * the hologram or rewrites its line only when these differ from the last recorded snapshot, and it
 * reconciles which players it is hidden from. The snapshots and hiddenPlayers maps hold the
 * per-island state shared by sync, setViewerHidden, remove and reset. Any reflective failure goes
 * through failOnce, which sets the broken flag so isAvailable returns false until reset.
 */
package br.com.bravotia.p_ilhas.pet;

import br.com.bravotia.p_ilhas.P_Ilhas;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Reflection bridge so P_Ilhas never has a required compile/runtime link to DecentHolograms. */
public final class DecentHologramsHook {

    /**
     * The static API class is loaded by this name through the dependency's class loader, never
     * through a compile-time import.
     */
    private static final String API_CLASS = "eu.decentsoftware.holograms.api.DHAPI";

    /**
     * Records the last location and line sent for an island, so sync can skip redundant move and
     * line updates.
     */
    private record Snapshot(Location location, String line) {}

    private final P_Ilhas plugin;
    private final Map<UUID, Snapshot> snapshots = new ConcurrentHashMap<>();
    /**
     * Maps each island id to the players currently recorded as hidden from that island's hologram.
     */
    private final Map<UUID, Set<UUID>> hiddenPlayers = new ConcurrentHashMap<>();
    /**
     * Once failOnce sets this, isAvailable returns false, and only reset clears it.
     */
    private volatile boolean broken;
    /**
     * Keeps the failure warning to one log entry until reset.
     */
    private volatile boolean warned;

    public DecentHologramsHook(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true only when the hook is not broken, pet.hologram.enabled in pets.yml is true
     * (default true), the DecentHolograms plugin is loaded and enabled, and its API class
     * resolves.
     */
    public boolean isAvailable() {
        if (broken || !this.plugin.getConfigService().get("pets.yml").getBoolean("pet.hologram.enabled", true)) {
            return false;
        }
        Plugin dependency = this.plugin.getServer().getPluginManager().getPlugin("DecentHolograms");
        if (dependency == null || !dependency.isEnabled()) {
            return false;
        }
        try {
            // Passing false for initialize only checks that the class exists and does not run its
            // static initializers.
            Class.forName(API_CLASS, false, dependency.getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException error) {
            failOnce("DecentHolograms foi detectado, mas a classe DHAPI nao esta disponivel.", error);
            return false;
        }
    }

    /**
     * Returns true when the hologram matches the given state. It returns false on null input, when
     * the hook is unavailable, or after a failure.
     */
    public boolean sync(UUID islandId, Location location, String line, Collection<UUID> hidden) {
        if (islandId == null || location == null || location.getWorld() == null || !this.isAvailable()) {
            return false;
        }
        try {
            Class<?> api = this.apiClass();
            String name = this.name(islandId);
            // invokeStatic throws if getHologram does not exist, which lands in the catch below
            // and disables the hook.
            Object hologram = this.invokeStatic(api, "getHologram", name);
            if (hologram == null) {
                hologram = this.create(api, name, location, List.of(line));
                if (hologram == null) {
                    return false;
                }
            }

            Snapshot previous = this.snapshots.get(islandId);
            // With no snapshot, as on the first sync for an island, the hologram is always moved
            // and given its line, even when it was just created with them.
            if (previous == null || !sameLocation(previous.location(), location)) {
                this.move(api, hologram, name, location);
            }
            if (previous == null || !Objects.equals(previous.line(), line)) {
                this.setLines(api, hologram, List.of(line));
            }
            // A null hidden collection means the hologram is hidden from nobody. Copying into a
            // HashSet gives the loop in syncHiddenPlayers a set of its own to check.
            this.syncHiddenPlayers(islandId, hologram, hidden == null ? Set.of() : new HashSet<>(hidden));

            // The snapshot is stored only after every update succeeds. The location is cloned so
            // later changes to the caller's Location cannot skew the next comparison.
            this.snapshots.put(islandId, new Snapshot(location.clone(), line));
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Tries to delete the partly updated hologram before failOnce marks the hook broken
            // and later calls return early.
            this.bestEffortRemove(islandId);
            failOnce("A integracao com DecentHolograms foi desativada nesta inicializacao.", error);
            return false;
        }
    }

    /**
     * Updates one player's visibility and mirrors it in hiddenPlayers, so the next sync does not
     * send the same change again. If the hologram does not exist yet, nothing is recorded.
     */
    public void setViewerHidden(UUID islandId, Player player, boolean hidden) {
        if (islandId == null || player == null || !this.isAvailable()) {
            return;
        }
        try {
            Class<?> api = this.apiClass();
            Object hologram = this.invokeStatic(api, "getHologram", this.name(islandId));
            if (hologram == null) return;
            this.invokeInstanceIfPresent(hologram, hidden ? "setHidePlayer" : "removeHidePlayer", player);
            // Creates the set first so the get calls below never return null.
            this.hiddenPlayers.computeIfAbsent(islandId, ignored -> ConcurrentHashMap.newKeySet());
            if (hidden) this.hiddenPlayers.get(islandId).add(player.getUniqueId());
            else this.hiddenPlayers.get(islandId).remove(player.getUniqueId());
        } catch (ReflectiveOperationException | RuntimeException error) {
            failOnce("Nao foi possivel atualizar a visibilidade do holograma do pet.", error);
        }
    }

    /**
     * Clears local state before the availability check, so even when DecentHolograms is gone, a
     * later sync starts with no snapshot and does a full update.
     */
    public void remove(UUID islandId) {
        if (islandId == null) {
            return;
        }
        this.snapshots.remove(islandId);
        this.hiddenPlayers.remove(islandId);
        if (!this.isAvailable()) {
            return;
        }
        try {
            Class<?> api = this.apiClass();
            Object hologram = this.invokeStatic(api, "getHologram", this.name(islandId));
            if (hologram == null) return;

            // Tries the removal calls in order and stops at the first one the API or hologram
            // class actually has.
            if (this.invokeStaticIfPresent(api, "removeHologram", this.name(islandId)) || this.invokeStaticIfPresent(api, "removeHologram", hologram)
                    || this.invokeInstanceIfPresent(hologram, "delete")
                    || this.invokeInstanceIfPresent(hologram, "remove")
                    || this.invokeInstanceIfPresent(hologram, "unregister")) {
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            failOnce("Nao foi possivel remover um holograma temporario do pet.", error);
        }
    }

    /**
     * Removes every hologram that has a snapshot, then clears all state and both flags, so the
     * next isAvailable call can succeed again after an earlier failure.
     */
    public void reset() {
        for (UUID islandId : new ArrayList<>(this.snapshots.keySet())) {
            this.remove(islandId);
        }
        this.snapshots.clear();
        this.hiddenPlayers.clear();
        this.broken = false;
        this.warned = false;
    }

    /**
     * Tries four createHologram overloads from most to least specific. The two without a line list
     * get their lines through setLines. Returns null when no overload matches.
     */
    private Object create(Class<?> api, String name, Location location, List<String> lines)
            throws ReflectiveOperationException {
        // The boxed false matches a primitive boolean parameter through compatible.
        Object created = this.invokeStaticCompatible(api, "createHologram", name, location, false, lines);
        if (created != null) return created;
        created = this.invokeStaticCompatible(api, "createHologram", name, location, lines);
        if (created != null) return created;
        created = this.invokeStaticCompatible(api, "createHologram", name, location, false);
        if (created != null) {
            this.setLines(api, created, lines);
            return created;
        }
        created = this.invokeStaticCompatible(api, "createHologram", name, location);
        if (created != null) this.setLines(api, created, lines);
        return created;
    }

    /**
     * Tries static move and teleport calls by hologram and by name, then instance setters. If none
     * exist it throws NoSuchMethodException, so sync's catch disables the hook.
     */
    private void move(Class<?> api, Object hologram, String name, Location location) throws ReflectiveOperationException {
        if (this.invokeStaticIfPresent(api, "moveHologram", hologram, location)
                || this.invokeStaticIfPresent(api, "moveHologram", name, location)
                || this.invokeStaticIfPresent(api, "teleportHologram", hologram, location)
                || this.invokeStaticIfPresent(api, "teleportHologram", name, location)
                || this.invokeInstanceIfPresent(hologram, "setBaseLocation", location)
                || this.invokeInstanceIfPresent(hologram, "setLocation", location)
                || this.invokeInstanceIfPresent(hologram, "teleport", location)
                || this.invokeInstanceIfPresent(hologram, "updateLocation", location)) {
            return;
        }
        throw new NoSuchMethodException("Nenhum metodo de movimento compativel foi encontrado em " + hologram.getClass().getName());
    }

    /**
     * Prefers replacing the whole list. Otherwise it sets only index 0 to the first line, which
     * covers sync because it always passes a single-line list. The boxed 0 matches an int
     * parameter.
     */
    private void setLines(Class<?> api, Object hologram, List<String> lines) throws ReflectiveOperationException {
        if (this.invokeStaticIfPresent(api, "setHologramLines", hologram, lines)) return;
        if (!lines.isEmpty()) this.invokeStaticIfPresent(api, "setHologramLine", hologram, 0, lines.get(0));
    }

    /**
     * Compares the desired set with the last recorded one and sends only the differences. An
     * offline player's id is still dropped from the record with no call, but is added only once
     * they are online and hidden.
     */
    private void syncHiddenPlayers(UUID islandId, Object hologram, Set<UUID> desired) throws ReflectiveOperationException {
        // Start from DecentHolograms' own visible default, then explicitly hide/show per-player.
        this.invokeInstanceIfPresent(hologram, "setDefaultVisibleState", true);
        // previous is the live recorded set, changed in place so the record stays current.
        Set<UUID> previous = this.hiddenPlayers.computeIfAbsent(islandId, ignored -> ConcurrentHashMap.newKeySet());
        // Iterates a copy because previous is modified inside the loop.
        for (UUID playerId : new HashSet<>(previous)) {
            if (desired.contains(playerId)) continue;
            Player player = this.plugin.getServer().getPlayer(playerId);
            if (player != null) this.invokeInstanceIfPresent(hologram, "removeHidePlayer", player);
            previous.remove(playerId);
        }
        // Example: with previous {A, B} and desired {B, C}, A is shown again and dropped, B is
        // left alone, and C is hidden and recorded if online.
        for (UUID playerId : desired) {
            if (previous.contains(playerId)) continue;
            Player player = this.plugin.getServer().getPlayer(playerId);
            if (player == null) continue;
            this.invokeInstanceIfPresent(hologram, "setHidePlayer", player);
            previous.add(playerId);
        }
    }

    /**
     * Runs after a failure in sync. It skips isAvailable and apiClass, looks the hologram up with
     * invokeStaticCompatible so a missing method yields null instead of throwing, and swallows
     * every error.
     */
    private void bestEffortRemove(UUID islandId) {
        if (islandId == null) return;
        try {
            Plugin dependency = this.plugin.getServer().getPluginManager().getPlugin("DecentHolograms");
            if (dependency == null) return;
            Class<?> api = Class.forName(API_CLASS, true, dependency.getClass().getClassLoader());
            String name = this.name(islandId);
            Object hologram = this.invokeStaticCompatible(api, "getHologram", name);
            // Removal by name is tried first. Removal through the hologram object is tried only if
            // the lookup found one.
            if (this.invokeStaticIfPresent(api, "removeHologram", name) || (hologram != null && (
                    this.invokeStaticIfPresent(api, "removeHologram", hologram)
                    || this.invokeInstanceIfPresent(hologram, "delete")
                    || this.invokeInstanceIfPresent(hologram, "remove")
                    || this.invokeInstanceIfPresent(hologram, "unregister")))) {
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Nome vanilla permanece como ultimo fallback.
        }
    }

    /**
     * When DecentHolograms is not registered, falls back to this plugin's own loader, where
     * Class.forName throws ClassNotFoundException unless the class is visible there.
     */
    private Class<?> apiClass() throws ClassNotFoundException {
        Plugin dependency = this.plugin.getServer().getPluginManager().getPlugin("DecentHolograms");
        ClassLoader loader = dependency == null ? this.plugin.getClass().getClassLoader() : dependency.getClass().getClassLoader();
        return Class.forName(API_CLASS, true, loader);
    }

    /**
     * For methods that must exist: a missing method throws NoSuchMethodException instead of
     * returning null.
     */
    private Object invokeStatic(Class<?> type, String name, Object... args) throws ReflectiveOperationException {
        Method method = this.compatibleMethod(type, name, true, args);
        if (method == null) {
            throw new NoSuchMethodException(type.getName() + "#" + name);
        }
        return method.invoke(null, args);
    }

    /**
     * Returns null both when the method is missing and when it returns null. create relies on this
     * to move to its next overload.
     */
    private Object invokeStaticCompatible(Class<?> type, String name, Object... args) throws ReflectiveOperationException {
        Method method = this.compatibleMethod(type, name, true, args);
        return method == null ? null : method.invoke(null, args);
    }

    /**
     * True means a matching method was found and invoked. Its return value is discarded.
     */
    private boolean invokeStaticIfPresent(Class<?> type, String name, Object... args) throws ReflectiveOperationException {
        Method method = this.compatibleMethod(type, name, true, args);
        if (method == null) return false;
        method.invoke(null, args);
        return true;
    }

    /**
     * Resolves the method on the target's runtime class, so instance methods that belong only to
     * the concrete hologram type are found.
     */
    private boolean invokeInstanceIfPresent(Object target, String name, Object... args) throws ReflectiveOperationException {
        Method method = this.compatibleMethod(target.getClass(), name, false, args);
        if (method == null) return false;
        method.invoke(target, args);
        return true;
    }

    /**
     * Scans public methods, inherited ones included, and returns the first whose name,
     * static-ness, parameter count and argument types all fit. getMethods returns methods in no
     * particular order, so when two overloads both fit, which one is picked is not fixed.
     */
    private Method compatibleMethod(Class<?> type, String name, boolean requireStatic, Object[] args) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name)
                    || Modifier.isStatic(method.getModifiers()) != requireStatic) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != args.length) continue;
            boolean compatible = true;
            for (int index = 0; index < parameters.length; index++) {
                if (!compatible(parameters[index], args[index])) {
                    compatible = false;
                    break;
                }
            }
            if (compatible) return method;
        }
        return null;
    }

    /**
     * A null argument matches any reference parameter, and a boxed wrapper matches its own
     * primitive only. For example, an Integer matches int but not long, because no widening is
     * applied.
     */
    private boolean compatible(Class<?> parameter, Object argument) {
        if (argument == null) return !parameter.isPrimitive();
        if (parameter.isInstance(argument)) return true;
        if (!parameter.isPrimitive()) return false;
        return (parameter == boolean.class && argument instanceof Boolean)
                || (parameter == int.class && argument instanceof Integer)
                || (parameter == long.class && argument instanceof Long)
                || (parameter == double.class && argument instanceof Double)
                || (parameter == float.class && argument instanceof Float);
    }

    /**
     * The world is compared by identity first, so distanceSquared only runs for the same world.
     * The positions must be within 0.02 blocks (0.0004 is 0.02 squared) and the yaw within one
     * degree. Pitch is ignored.
     */
    private boolean sameLocation(Location first, Location second) {
        return first.getWorld() == second.getWorld()
                && first.distanceSquared(second) < 0.0004D
                && Math.abs(first.getYaw() - second.getYaw()) < 1.0F;
    }

    /**
     * Strips the dashes from the UUID. For example, 123e4567-e89b-12d3-a456-426614174000 becomes
     * pilhas_pet_123e4567e89b12d3a456426614174000.
     */
    private String name(UUID islandId) {
        return "pilhas_pet_" + islandId.toString().replace("-", "");
    }

    /**
     * Every call marks the hook broken, but only the first logs, and it appends a note that the
     * vanilla name is used instead.
     */
    private void failOnce(String message, Throwable error) {
        this.broken = true;
        if (this.warned) return;
        this.warned = true;
        this.plugin.getLogger().log(Level.WARNING, message + " O nome vanilla sera usado como fallback.", error);
    }
}
