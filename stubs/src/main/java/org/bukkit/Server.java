// Stand-in for the Paper API: the server state (worlds, players, plug-ins, services, scheduler, commands).
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginLogger;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private static final String NAME = "P_Ilhas-StandIn";
    private static final String VERSION = "1.21.4-R0.1-SNAPSHOT";

    private final File worldContainer;
    private final PrintStream out;
    private final Logger logger;
    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, Player> onlinePlayers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, OfflinePlayer> offlinePlayers = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final PluginManager pluginManager;
    private final ServicesManager servicesManager;
    private final BukkitScheduler scheduler;
    private final ConsoleCommandSender console;
    private final Deque<Long> tickStarts = new ArrayDeque<>();
    private final long[] tickDurations = new long[100];
    private long tickCount;
    private volatile Thread mainThread;

    public Server(File worldContainer) {
        this(worldContainer, System.out);
    }

    public Server(File worldContainer, PrintStream out) {
        this.worldContainer = worldContainer;
        this.out = out;
        this.logger = new PluginLogger("Minecraft", null, this);
        this.pluginManager = new PluginManager(this);
        this.servicesManager = new ServicesManager();
        this.scheduler = new BukkitScheduler(this);
        this.console = new ConsoleCommandSender(this);
        this.mainThread = Thread.currentThread();
    }

    // ---- output

    /** Prints one line of server output. */
    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    /** Prints what a player was sent, as "[name] text", without colour codes. */
    public void logPlayerMessage(Player player, String message) {
        print("[" + player.getName() + "] " + stripColors(message));
    }

    public static String stripColors(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("(?i)[§&][0-9a-fk-orx]", "");
    }

    public Logger getLogger() {
        return logger;
    }

    public String getName() {
        return NAME;
    }

    public String getVersion() {
        return VERSION + " (MC: 1.21.4)";
    }

    public String getBukkitVersion() {
        return VERSION;
    }

    // ---- main thread and ticks

    public void setMainThread(Thread thread) {
        this.mainThread = thread;
    }

    public Thread getMainThread() {
        return mainThread;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** One server tick: runs the due sync tasks and records the tick's start and duration. */
    public void tick() {
        long start = System.nanoTime();
        synchronized (tickStarts) {
            tickStarts.addLast(start);
            while (tickStarts.size() > 20 * 60 * 15 + 1) {
                tickStarts.removeFirst();
            }
        }
        scheduler.tick();
        long duration = System.nanoTime() - start;
        synchronized (tickDurations) {
            tickDurations[(int) (tickCount % tickDurations.length)] = duration;
            tickCount++;
        }
    }

    /** Ticks per second over the last 1, 5 and 15 minutes, at most 20. */
    public double[] getTPS() {
        long now = System.nanoTime();
        double[] result = new double[3];
        long[] windows = {60L, 300L, 900L};
        synchronized (tickStarts) {
            for (int i = 0; i < windows.length; i++) {
                long windowStart = now - windows[i] * 1_000_000_000L;
                long first = -1L;
                int count = 0;
                for (long start : tickStarts) {
                    if (start >= windowStart) {
                        if (first < 0L) {
                            first = start;
                        }
                        count++;
                    }
                }
                if (count < 2) {
                    result[i] = 20.0D;
                    continue;
                }
                double seconds = (now - first) / 1_000_000_000.0D;
                result[i] = seconds <= 0.0D ? 20.0D : Math.min(20.0D, (count - 1) / seconds);
            }
        }
        return result;
    }

    /** Average duration of the last 100 ticks in milliseconds. */
    public double getAverageTickTime() {
        synchronized (tickDurations) {
            int count = (int) Math.min(tickCount, tickDurations.length);
            if (count == 0) {
                return 0.0D;
            }
            long total = 0L;
            for (int i = 0; i < count; i++) {
                total += tickDurations[i];
            }
            return total / (double) count / 1_000_000.0D;
        }
    }

    // ---- worlds

    public File getWorldContainer() {
        return worldContainer;
    }

    public World getWorld(String name) {
        if (name == null) {
            return null;
        }
        synchronized (worlds) {
            World world = worlds.get(name);
            if (world != null) {
                return world;
            }
            for (World candidate : worlds.values()) {
                if (candidate.getName().equalsIgnoreCase(name)) {
                    return candidate;
                }
            }
            return null;
        }
    }

    public World getWorld(UUID uid) {
        synchronized (worlds) {
            for (World world : worlds.values()) {
                if (world.getUID().equals(uid)) {
                    return world;
                }
            }
        }
        return null;
    }

    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    public void addWorld(World world) {
        worlds.put(world.getName(), world);
    }

    /** Returns the loaded world of that name or creates it from the creator's settings. */
    public World createWorld(WorldCreator creator) {
        synchronized (worlds) {
            World existing = getWorld(creator.name());
            if (existing != null) {
                return existing;
            }
            World world = new World(creator.name(), creator.environment(), creator.generator(), creator.seed());
            addWorld(world);
            return world;
        }
    }

    public boolean unloadWorld(World world, boolean save) {
        if (world == null) {
            return false;
        }
        synchronized (worlds) {
            if (!world.getPlayers().isEmpty()) {
                return false;
            }
            return worlds.remove(world.getName(), world);
        }
    }

    public boolean unloadWorld(String name, boolean save) {
        return unloadWorld(getWorld(name), save);
    }

    public WorldBorder createWorldBorder() {
        return new WorldBorder();
    }

    // ---- players

    public Collection<Player> getOnlinePlayers() {
        synchronized (onlinePlayers) {
            return Collections.unmodifiableList(new ArrayList<>(onlinePlayers.values()));
        }
    }

    public void addPlayer(Player player) {
        onlinePlayers.put(player.getUniqueId(), player);
        offlinePlayers.put(player.getUniqueId(), player);
    }

    /** The player goes offline; as on a real server, only a plain record (name, id, op, played before) stays. */
    public void removePlayer(Player player) {
        onlinePlayers.remove(player.getUniqueId());
        OfflinePlayer record = new OfflinePlayer.Known(player.getName(), player.getUniqueId(), true);
        record.setOp(player.isOp());
        addOfflinePlayer(record);
    }

    /** Records a player who has played here before but is not online. */
    public void addOfflinePlayer(OfflinePlayer player) {
        offlinePlayers.put(player.getUniqueId(), player);
    }

    public Player getPlayer(UUID uuid) {
        return uuid == null ? null : onlinePlayers.get(uuid);
    }

    /** The online player whose name is this one, or else the only one whose name starts with it. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int bestDelta = Integer.MAX_VALUE;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int delta = player.getName().length() - lower.length();
                if (delta < bestDelta) {
                    found = player;
                    bestDelta = delta;
                }
            }
        }
        return found;
    }

    public Player getPlayerExact(String name) {
        if (name == null) {
            return null;
        }
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player online = getPlayer(uuid);
        if (online != null) {
            return online;
        }
        OfflinePlayer known = offlinePlayers.get(uuid);
        return known != null ? known : OfflinePlayer.of(null, uuid);
    }

    /** The known player of that name, or else an unknown one with the offline-mode UUID of the name. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (OfflinePlayer known : offlinePlayers.values()) {
            if (known.getName() != null && known.getName().equalsIgnoreCase(name)) {
                return known;
            }
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return OfflinePlayer.of(name, uuid);
    }

    public Entity getEntity(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        Player player = getPlayer(uuid);
        if (player != null) {
            return player;
        }
        for (World world : getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (uuid.equals(entity.getUniqueId())) {
                    return entity;
                }
            }
        }
        return null;
    }

    /** A profile with this id and/or name (at least one of them); its textures are set by the caller. */
    public PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        return new PlayerProfile(uniqueId, name);
    }

    // ---- inventories

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    // ---- plug-ins, services, scheduler

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    // ---- commands

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * Registers a command under "prefix:label" for its name and aliases, and under the bare labels
     * where no other command holds them.
     */
    public void registerCommand(String fallbackPrefix, Command command) {
        List<String> labels = new ArrayList<>();
        labels.add(command.getName());
        labels.addAll(command.getAliases());
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        for (String label : labels) {
            String lower = label.toLowerCase(Locale.ROOT).trim();
            commands.put(prefix + ":" + lower, command);
            commands.putIfAbsent(lower, command);
        }
    }

    public void unregisterCommand(Command command) {
        commands.values().removeIf(registered -> registered == command);
    }

    public Command getCommand(String label) {
        return label == null ? null : commands.get(label.toLowerCase(Locale.ROOT));
    }

    public PluginCommand getPluginCommand(String name) {
        return getCommand(name) instanceof PluginCommand command ? command : null;
    }

    /** Runs a command line (no leading slash); false when no command has that label. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        String label = parts.length == 0 ? "" : parts[0];
        Command command = getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        try {
            command.execute(sender, label, args);
            return true;
        } catch (CommandException exception) {
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, exception.getMessage(), exception.getCause() == null ? exception : exception.getCause());
            return false;
        }
    }

    /** Tab completion for a command line being typed (no leading slash), as the client asks for it. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        int space = line.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            String lower = line.toLowerCase(Locale.ROOT);
            for (Map.Entry<String, Command> entry : commands.entrySet()) {
                if (entry.getKey().startsWith(lower) && entry.getValue().testPermissionSilent(sender)) {
                    labels.add(entry.getKey());
                }
            }
            Collections.sort(labels);
            return labels;
        }
        String label = line.substring(0, space);
        Command command = getCommand(label);
        if (command == null) {
            return Collections.emptyList();
        }
        String[] args = line.substring(space + 1).split(" ", -1);
        return command.tabComplete(sender, label, args);
    }

    // ---- shutdown

    /** Disables every plug-in and stops the scheduler's worker pool. */
    public void shutdown() {
        pluginManager.disablePlugins();
        scheduler.shutdown();
    }
}
