package br.com.bravotia.p_ilhas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import br.com.bravotia.p_ilhas.island.Island;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import standin.Console;
import standin.MemoryEconomy;
import standin.StandInServer;

/**
 * Test fixture, not a test: the stand-in server with P_Ilhas enabled from the compiled classes
 * (target/classes, where plugin.yml lies), through a class loader whose parent is the test
 * class path, so tests see the plug-in's own classes. One server runs at a time in the JVM;
 * after the start it has run one second (20 ticks, so the tasks that startup defers have run),
 * then it only ticks when a test asks. It is stopped (plug-in disabled) when the JVM ends.
 */
public final class TestServer {

    private static TestServer current;

    private final Path folder;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final StandInServer standIn;
    private final Console console;

    private TestServer(Path folder) {
        this.folder = folder;
        this.standIn = new StandInServer(folder.toFile(), new PrintStream(new LineCapture(), true, StandardCharsets.UTF_8), false);
        this.console = new Console(standIn);
    }

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            synchronized (TestServer.class) {
                if (current != null) {
                    current.stop();
                }
            }
        }, "TestServer stop"));
    }

    /** The running server, or a new one on a fresh temporary folder. */
    public static synchronized TestServer shared() {
        return current != null && current.standIn.isRunning() ? current : startFresh();
    }

    /** Stops the running server, if any, and starts one on a fresh temporary folder. */
    public static synchronized TestServer startFresh() {
        try {
            return start(Files.createTempDirectory("p_ilhas-server"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Stops the running server, if any, and starts one on this folder (kept as it is). */
    public static synchronized TestServer start(Path folder) {
        if (current != null) {
            current.stop();
        }
        TestServer server = new TestServer(folder);
        current = server;
        server.standIn.start(pluginClasses(), TestServer.class.getClassLoader());
        server.tick(20);
        return server;
    }

    /** Stops this server and starts a new one on the same folder (for what must survive a restart). */
    public TestServer restart() {
        return start(folder);
    }

    /** Disables the plug-in and stops the server. */
    public void stop() {
        standIn.stop();
    }

    /** The directory with plugin.yml and the plug-in's classes, as found on the test class path. */
    private static File pluginClasses() {
        URL descriptor = TestServer.class.getClassLoader().getResource("plugin.yml");
        if (descriptor == null || !descriptor.getProtocol().equals("file")) {
            throw new IllegalStateException("plugin.yml is not in a classes directory of the test class path: " + descriptor);
        }
        try {
            return new File(descriptor.toURI()).getParentFile();
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
    }

    // ---- the server and the plug-in

    public Path folder() {
        return folder;
    }

    /** plugins/P_Ilhas inside the server folder. */
    public Path dataFolder() {
        return folder.resolve("plugins").resolve("P_Ilhas");
    }

    public Server server() {
        return standIn.getServer();
    }

    public P_Ilhas plugin() {
        return (P_Ilhas) standIn.getPlugin();
    }

    public MemoryEconomy economy() {
        return standIn.getEconomy();
    }

    /** Every line the server printed (log lines and "[name] text" player messages), in order. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    // ---- the main thread

    /** Runs the code on the main thread and waits for it. */
    public void run(Runnable code) {
        standIn.run(code);
    }

    /** Computes on the main thread and returns the result. */
    public <T> T call(Callable<T> code) {
        return standIn.call(code);
    }

    /** Runs n server ticks (the scheduler's sync tasks). */
    public void tick(int n) {
        standIn.tick(n);
    }

    /** Ticks until the condition (checked on the main thread) holds; false if it still fails after maxTicks. */
    public boolean tickUntil(BooleanSupplier condition, int maxTicks) {
        return standIn.tickUntil(condition, maxTicks);
    }

    // ---- players

    public Player join(String name) {
        return join(name, false);
    }

    public Player join(String name, boolean op) {
        return call(() -> standIn.join(name, op));
    }

    public void quit(String name) {
        run(() -> standIn.quit(player(name)));
    }

    /** The online player of that name, or the one who was online before (null if never seen). */
    public Player player(String name) {
        return call(() -> standIn.getPlayer(name));
    }

    /** The island the named player belongs to, or null. */
    public Island island(String name) {
        Player player = player(name);
        return call(() -> plugin().getIslandManager().getIslandByPlayer(player.getUniqueId()).orElse(null));
    }

    /** The player types a command line ("/ilha criar" or "ilha criar"); false if it was not run. */
    public boolean command(String name, String line) {
        return call(() -> standIn.command(player(name), line));
    }

    /** Every message the player was sent, as sent (colour codes kept). */
    public List<String> messages(String name) {
        return player(name).getMessages();
    }

    /** One console line, as typed on the server's console (see standin.Console), e.g. "Steve click 13". */
    public void console(String line) {
        console.execute(line);
    }

    /** Collects the printed lines; each is also written to standard output. */
    private final class LineCapture extends OutputStream {

        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            if (b == '\n') {
                String line = bytes.toString(StandardCharsets.UTF_8).stripTrailing();
                bytes.reset();
                output.add(line);
                System.out.println(line);
            } else {
                bytes.write(b);
            }
        }

        @Override
        public void flush() {
            System.out.flush();
        }
    }
}
