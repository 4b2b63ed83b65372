/*
 * Throttles chunk loads through the server main thread. load answers at once for chunks already
 * loaded. Otherwise it merges requests for the same world and chunk into one shared future and
 * queues a request. A timer running every tick drains that queue within a count and time budget,
 * calls the asynchronous chunk API, and completes each future back on the main thread. Futures
 * time out after a configured period and then leave the in-flight map. shutdown stops the timer
 * and fails everything queued or in flight.
 */
package br.com.bravotia.p_ilhas.performance;

import br.com.bravotia.p_ilhas.P_Ilhas;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitTask;

public final class ChunkOperationService {

    private final P_Ilhas plugin;
    /**
     * ArrayDeque is not thread-safe, so every access to it is synchronized on the queue itself.
     */
    private final Queue<Request> pending = new ArrayDeque<>();
    private final Map<Key, CompletableFuture<Chunk>> inFlight = new ConcurrentHashMap<>();
    private BukkitTask task;
    private volatile boolean accepting = true;

    public ChunkOperationService(P_Ilhas plugin) {
        this.plugin = plugin;
        start();
    }

    public CompletableFuture<Chunk> load(World world, int x, int z, boolean generate) {
        // Refusals come back as an already failed future rather than a thrown exception.
        if (!accepting || !plugin.isEnabled() || world == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Servico de chunks indisponivel."));
        }
        if (world.isChunkLoaded(x, z)) {
            return CompletableFuture.completedFuture(world.getChunkAt(x, z));
        }

        Key key = new Key(world.getUID(), x, z);
        // computeIfAbsent makes a second load for the same chunk share the first future, so only
        // one request is queued and the later generate flag is ignored.
        return inFlight.computeIfAbsent(key, ignored -> {
            CompletableFuture<Chunk> result = new CompletableFuture<>();
            synchronized (pending) {
                pending.offer(new Request(key, world, generate, result));
            }
            int timeoutSeconds = bounded("performance.operation-timeout-seconds", 120, 5, 600);
            // The timeout is clamped to 5..600 seconds, 120 by default. remove(key, result) drops
            // the entry only if the map still holds this exact future, whether it completed
            // normally, failed or timed out.
            result.orTimeout(timeoutSeconds, TimeUnit.SECONDS).whenComplete((chunk, error) -> inFlight.remove(key, result));
            return result;
        });
    }

    public int queuedOperations() {
        synchronized (pending) {
            return pending.size();
        }
    }

    public int inFlightOperations() {
        return inFlight.size();
    }

    private void start() {
        // The first run comes after a delay of 1 tick, and it then runs once per tick.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    private void tick() {
        if (!accepting || !plugin.isEnabled()) return;
        int maxChunks = bounded("performance.max-chunks-per-tick", 1, 1, 16);
        // With the defaults of 1 chunk and 2 ms, each tick starts at most one load and stops after
        // 2,000,000 ns.
        long budgetNanos = bounded("performance.max-main-thread-time-ms", 2, 1, 25) * 1_000_000L;
        long started = System.nanoTime();
        int processed = 0;

        while (processed < maxChunks && System.nanoTime() - started < budgetNanos) {
            Request request;
            synchronized (pending) {
                request = pending.poll();
            }
            // An empty queue ends this tick's work.
            if (request == null) return;
            // The check compares world object identity, so a world that was unloaded, or replaced
            // by a new instance with the same UID, fails the request. That request still counts
            // toward the per-tick limit.
            if (Bukkit.getWorld(request.key.worldId()) != request.world || !plugin.isEnabled()) {
                request.result.completeExceptionally(new IllegalStateException("O mundo foi descarregado."));
                processed++;
                continue;
            }
            try {
                request.world.getChunkAtAsync(request.key.x(), request.key.z(), request.generate)
                        .whenComplete((chunk, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
                            if (!plugin.isEnabled() || !accepting) {
                                request.result.completeExceptionally(new IllegalStateException("Plugin desabilitado."));
                            } else if (error != null) {
                                request.result.completeExceptionally(error);
                            } else {
                                request.result.complete(chunk);
                            }
                        }));
            } catch (Throwable error) {
                // If the chunk API throws synchronously, that error fails the caller's future
                // instead of escaping the timer.
                request.result.completeExceptionally(error);
            }
            processed++;
        }
    }

    public void shutdown() {
        accepting = false;
        if (task != null) {
            task.cancel();
            task = null;
        }
        IllegalStateException error = new IllegalStateException("Plugin desabilitado.");
        synchronized (pending) {
            Request request;
            while ((request = pending.poll()) != null) {
                request.result.completeExceptionally(error);
            }
        }
        // Failing these futures also triggers their own removal callbacks. Clearing afterwards
        // empties the map either way.
        inFlight.values().forEach(future -> future.completeExceptionally(error));
        inFlight.clear();
    }

    private int bounded(String path, int fallback, int min, int max) {
        // A config value outside the range is clamped, so 40 chunks per tick becomes 16.
        return Math.max(min, Math.min(max, plugin.getConfig().getInt(path, fallback)));
    }

    private record Key(UUID worldId, int x, int z) {
    }

    private record Request(Key key, World world, boolean generate, CompletableFuture<Chunk> result) {
    }
}
