// Stand-in server: a server folder, the default world, the plug-ins loaded as Paper loads them, and the main thread that ticks.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One run of the server on a folder. The main thread runs the ticks (20 a second when ticking by
 * itself, or only when asked, as tests do) and every job handed to it with run/call.
 */
public class StandInServer {

    private static final long TICK_NANOS = 50_000_000L;

    private final File folder;
    private final PrintStream out;
    private final boolean ticking;
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final List<Player> knownPlayers = new ArrayList<>();
    private final ExecutorService chatThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Async Chat Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread mainThread;
    private volatile boolean running;
    private Server server;
    private URLClassLoader pluginClassLoader;
    private JavaPlugin plugin;
    private VaultPlugin vault;
    private Runnable afterTick;

    /** ticking: the main thread ticks 20 times a second by itself; otherwise only tick(n) advances it. */
    public StandInServer(File folder, PrintStream out, boolean ticking) {
        this.folder = folder;
        this.out = out;
        this.ticking = ticking;
        this.mainThread = new Thread(this::loop, "Server thread");
    }

    // ---- starting and stopping

    /**
     * Starts the main thread and, on it, makes the server folder, the world "world" and the
     * plug-ins: the stand-ins of Vault, PlaceholderAPI and DecentHolograms, then the plug-in whose
     * plugin.yml and classes are at pluginFile (a jar or a classes directory), loaded in its own
     * class loader under parent. The plug-ins are enabled, each after those it (soft)depends on.
     */
    public void start(File pluginFile, ClassLoader parent) {
        running = true;
        mainThread.start();
        call(() -> {
            long started = System.nanoTime();
            File pluginsFolder = new File(folder, "plugins");
            if (!pluginsFolder.isDirectory() && !pluginsFolder.mkdirs()) {
                throw new IOException("Cannot create " + pluginsFolder);
            }
            server = new Server(folder, out);
            server.setMainThread(Thread.currentThread());
            Bukkit.setServer(server);
            server.print("Starting stand-in server " + server.getVersion() + " in " + folder.getAbsolutePath());
            World world = new World("world", World.Environment.NORMAL, null);
            server.addWorld(world);
            vault = (VaultPlugin) addStandIn(new VaultPlugin(), "Vault", "1.7.3", pluginsFolder);
            addStandIn(new PlaceholderApiPlugin(), "PlaceholderAPI", "2.11.6", pluginsFolder);
            addStandIn(new DecentHologramsPlugin(), "DecentHolograms", "2.8.12", pluginsFolder);
            pluginClassLoader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, parent);
            try {
                plugin = server.getPluginManager().loadPlugin(pluginFile, pluginClassLoader, pluginsFolder);
            } catch (InvalidDescriptionException exception) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + pluginFile + "' in folder '" + pluginsFolder + "'", exception);
            }
            for (Plugin loaded : server.getPluginManager().getPlugins()) {
                enableWithDependencies(loaded, new HashSet<>());
            }
            server.print(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - started) / 1e9));
            return null;
        });
    }

    /** A plug-in of this server (a stand-in) with the description that its plugin.yml would have. */
    private JavaPlugin addStandIn(JavaPlugin standIn, String name, String version, File pluginsFolder) throws InvalidDescriptionException {
        String yaml = "name: " + name + "\nversion: " + version + "\nmain: " + standIn.getClass().getName() + "\n";
        PluginDescriptionFile description = new PluginDescriptionFile(new StringReader(yaml));
        File file = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        standIn.init(server, description, new File(pluginsFolder, name), file, StandInServer.class.getClassLoader());
        server.getPluginManager().addPlugin(standIn);
        return standIn;
    }

    private void enableWithDependencies(Plugin target, Set<String> visiting) {
        if (target.isEnabled() || !visiting.add(target.getName())) {
            return;
        }
        PluginManager manager = server.getPluginManager();
        List<String> before = new ArrayList<>(target.getDescription().getDepend());
        before.addAll(target.getDescription().getSoftDepend());
        for (String name : before) {
            Plugin dependency = manager.getPlugin(name);
            if (dependency != null) {
                enableWithDependencies(dependency, visiting);
            }
        }
        manager.enablePlugin(target);
    }

    /**
     * Disables the plug-ins (the last enabled first) and stops the scheduler on the main thread,
     * which then ends; called from another thread, this waits for that end.
     */
    public void stop() {
        if (!running) {
            return;
        }
        run(() -> {
            server.print("Stopping server");
            server.shutdown();
            for (Player player : server.getOnlinePlayers()) {
                server.removePlayer(player);
            }
            running = false;
        });
        if (Thread.currentThread() != mainThread) {
            awaitStopped();
        }
    }

    /** Waits for the main thread to end, then releases the plug-in's class loader and the chat thread. */
    public void awaitStopped() {
        try {
            mainThread.join();
            if (pluginClassLoader != null) {
                pluginClassLoader.close();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (IOException exception) {
            out.println("Could not close the plug-in's class loader: " + exception);
        }
        chatThread.shutdown();
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isTicking() {
        return ticking;
    }

    // ---- the main thread

    private void loop() {
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (running) {
            try {
                Runnable job;
                if (ticking) {
                    long wait = nextTick - System.nanoTime();
                    job = wait > 0L ? jobs.poll(wait, TimeUnit.NANOSECONDS) : jobs.poll();
                } else {
                    job = jobs.take();
                }
                if (job != null) {
                    job.run();
                }
                if (ticking && running && server != null && System.nanoTime() >= nextTick) {
                    tickOnce();
                    nextTick += TICK_NANOS;
                    if (System.nanoTime() - nextTick > 20 * TICK_NANOS) {
                        nextTick = System.nanoTime() + TICK_NANOS;
                    }
                }
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    private void tickOnce() {
        try {
            server.tick();
        } catch (RuntimeException exception) {
            server.getLogger().log(Level.SEVERE, "Exception while ticking the server", exception);
        }
        if (afterTick != null) {
            afterTick.run();
        }
    }

    /** Runs once on the main thread after each tick (the console reads its lines there). */
    void setAfterTick(Runnable afterTick) {
        this.afterTick = afterTick;
    }

    /** Runs the code on the main thread and waits for it; an exception it throws is thrown here. */
    public void run(Runnable code) {
        call(() -> {
            code.run();
            return null;
        });
    }

    /** Computes on the main thread and waits for the result. */
    public <T> T call(Callable<T> code) {
        if (Thread.currentThread() == mainThread) {
            try {
                return code.call();
            } catch (RuntimeException exception) {
                throw exception;
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
        if (!running) {
            throw new IllegalStateException("The server is not running");
        }
        FutureTask<T> task = new FutureTask<>(code);
        jobs.add(task);
        try {
            return task.get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        } catch (ExecutionException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (exception.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(exception.getCause());
        }
    }

    /** Runs n ticks on the main thread, one after another. */
    public void tick(int n) {
        run(() -> {
            for (int i = 0; i < n; i++) {
                tickOnce();
            }
        });
    }

    /**
     * Ticks (one tick each millisecond or so, so that async work can go on) until the condition,
     * checked on the main thread, holds; false when it still fails after maxTicks.
     */
    public boolean tickUntil(BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            if (call(condition::getAsBoolean)) {
                return true;
            }
            tick(1);
            try {
                Thread.sleep(1L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return call(condition::getAsBoolean);
    }

    // ---- players (to be called on the main thread)

    /** A player joins: online from now on, at the world's spawn when new, and PlayerJoinEvent is fired. */
    public Player join(String name, boolean op) {
        if (server.getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        Player player = null;
        for (Player known : knownPlayers) {
            if (known.getName().equalsIgnoreCase(name)) {
                player = known;
            }
        }
        if (player == null) {
            player = new Player(name, offlineUuid(name));
            player.setLocation(server.getWorlds().get(0).getSpawnLocation());
            knownPlayers.add(player);
        }
        player.setOp(op);
        server.addPlayer(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, "§e" + name + " joined the game");
        server.getPluginManager().callEvent(event);
        if (event.getJoinMessage() != null) {
            server.print(Server.stripColors(event.getJoinMessage()));
        }
        player.setPlayedBefore(true);
        return player;
    }

    /** A player leaves: PlayerQuitEvent, the open window is closed and the player is offline. */
    public void quit(Player player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, "§e" + player.getName() + " left the game");
        server.getPluginManager().callEvent(event);
        player.closeInventory();
        server.removePlayer(player);
        if (event.getQuitMessage() != null) {
            server.print(Server.stripColors(event.getQuitMessage()));
        }
    }

    /** The player types a command line (with or without the slash): PlayerCommandPreprocessEvent, then dispatch. */
    public boolean command(Player player, String line) {
        String message = line.startsWith("/") ? line : "/" + line;
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        server.print(player.getName() + " issued server command: " + event.getMessage());
        return server.dispatchCommand(player, event.getMessage().substring(1));
    }

    /**
     * The player chats: AsyncPlayerChatEvent on the chat thread (not the main one); unless it is
     * cancelled, the message goes to its recipients. Callable from any thread.
     */
    public Future<?> chat(Player player, String text) {
        return chatThread.submit(() -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text, new HashSet<>(server.getOnlinePlayers()));
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            String line = "<" + player.getDisplayName() + "> " + event.getMessage();
            server.print(Server.stripColors(line));
            for (Player recipient : event.getRecipients()) {
                recipient.sendMessage(line);
            }
        });
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- what a test or the console reads

    public File getFolder() {
        return folder;
    }

    public Server getServer() {
        return server;
    }

    /** The plug-in loaded from pluginFile (null when it could not be loaded). */
    public JavaPlugin getPlugin() {
        return plugin;
    }

    public MemoryEconomy getEconomy() {
        return vault.getEconomy();
    }

    /** The online player of that name, or the one who was online before. */
    public Player getPlayer(String name) {
        Player online = server.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (Player known : knownPlayers) {
            if (known.getName().equalsIgnoreCase(name)) {
                return known;
            }
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }
}
