/*
 * Keeps in-memory call counts and timing figures for each normalized operation name. It also
 * writes these, together with server, memory and plugin-component figures, to a YAML report from
 * an async scheduler task. Callers either open a Timer and close it, which passes the elapsed
 * nanoseconds to recordNanos, or call increment for plain counts. Metrics sit in a concurrent map
 * of adder-based records, so recording from many threads needs no lock. start must run for
 * periodic snapshots; summaryLines gives a short text view listing the five metrics with the
 * largest maximum.
 */
package br.com.bravotia.p_ilhas.diagnostics;

import br.com.bravotia.p_ilhas.P_Ilhas;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;

/**
 * Coleta métricas operacionais leves sem executar operações bloqueantes no
 * tick principal.
 */
public final class PerformanceService {
    private final P_Ilhas plugin;
    private final Map<String, Metric> metrics = new ConcurrentHashMap<>();
    /**
     * Time in epoch millis of the last slow-operation warning, keyed by the name exactly as passed
     * to recordNanos, not the normalized one; this limits warnings to one per 30 seconds per name.
     */
    private final Map<String, Long> warningCooldown = new ConcurrentHashMap<>();
    private BukkitTask snapshotTask;
    /**
     * Volatile because start writes it on the main thread while the async snapshot task reads it
     * for uptime.
     */
    private volatile long startedAt = System.currentTimeMillis();

    public PerformanceService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Cancels any earlier task first, so calling start again on reload does not stack two
        // snapshot timers.
        stop();
        startedAt = System.currentTimeMillis();
        if (!plugin.getConfig().getBoolean("maintenance.metrics.enabled", true)) {
            return;
        }
        // The interval is clamped to at least 30 seconds and converted at 20 ticks per second; the
        // default 300 s gives 6000 ticks, and the first snapshot comes one full interval after
        // start.
        long intervalSeconds = Math.max(30L, plugin.getConfig().getLong("maintenance.metrics.snapshot_interval_seconds", 300L));
        snapshotTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
                plugin,
                this::writeSnapshotSafely,
                intervalSeconds * 20L,
                intervalSeconds * 20L);
    }

    public void stop() {
        if (snapshotTask != null) {
            snapshotTask.cancel();
            snapshotTask = null;
        }
    }

    /**
     * The start time is taken now, but nothing is recorded until the returned Timer is closed.
     */
    public Timer timer(String name) {
        return new Timer(this, normalize(name), System.nanoTime());
    }

    public void recordNanos(String name, long nanos) {
        // Integer division drops sub-microsecond parts, and negative input is clamped to 0; for
        // example 2_500_700 ns is stored as 2500 µs.
        long micros = Math.max(0L, nanos / 1_000L);
        Metric metric = metrics.computeIfAbsent(normalize(name), ignored -> new Metric());
        metric.count.increment();
        metric.totalMicros.add(micros);
        // The accumulator starts at 0 and keeps the largest value seen.
        metric.maxMicros.accumulate(micros);
        if (plugin.getConfig().getBoolean("debug-performance.enabled", false)) {
            long warnMs = Math.max(1L, plugin.getConfig().getLong("debug-performance.warn-operation-over-ms", 50L));
            // Whole milliseconds from the raw nanos, so 49_999_999 ns gives 49 ms and stays under
            // the default 50 ms threshold.
            long elapsedMs = nanos / 1_000_000L;
            long now = System.currentTimeMillis();
            // A name with no earlier warning uses 0 as its last time, so its first slow call
            // always warns.
            if (elapsedMs >= warnMs && now - warningCooldown.getOrDefault(name, 0L) >= 30_000L) {
                warningCooldown.put(name, now);
                plugin.getLogger().warning("Operacao " + normalize(name) + " levou " + elapsedMs + " ms. O aviso possui cooldown anti-spam.");
            }
        }
    }

    /**
     * Only the count grows, so a counter-only metric reports total, average and max as 0 in
     * snapshots.
     */
    public void increment(String name) {
        Metric metric = metrics.computeIfAbsent(normalize(name), ignored -> new Metric());
        metric.count.increment();
    }

    public void writeSnapshotSafely() {
        try {
            writeSnapshot();
        } catch (Throwable throwable) {
            if (plugin.getErrorReportService() != null) {
                plugin.getErrorReportService().report("performance-snapshot", throwable);
            }
        }
    }

    /**
     * Synchronized so that overlapping calls (timer plus manual) do not write the same temporary
     * file at once; the report is saved to the hidden temp file and then moved over the target, so
     * readers see either the old report or the new one.
     */
    public synchronized File writeSnapshot() throws Exception {
        File directory = new File(plugin.getDataFolder(), "reports/performance");
        Files.createDirectories(directory.toPath());
        File target = new File(directory, "performance-latest.yml");
        File temporary = new File(directory, ".performance-latest.tmp");
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("generated_at", Instant.now().toString());
        yaml.set("uptime_seconds", Math.max(0L, (System.currentTimeMillis() - startedAt) / 1000L));
        yaml.set("server.online_players", Bukkit.getOnlinePlayers().size());
        yaml.set("server.loaded_worlds", Bukkit.getWorlds().size());
        yaml.set("server.tps.1m", safeTps(0));
        yaml.set("server.tps.5m", safeTps(1));
        yaml.set("server.tps.15m", safeTps(2));
        yaml.set("server.mspt.average", safeMspt());
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free, shown in MiB with integer division.
        yaml.set("memory.used_mb", (runtime.totalMemory() - runtime.freeMemory()) / 1024L / 1024L);
        yaml.set("memory.max_mb", runtime.maxMemory() / 1024L / 1024L);
        yaml.set("jvm.threads", java.lang.management.ManagementFactory.getThreadMXBean().getThreadCount());
        // Each plugin component is null-checked and reported as 0 when absent, for example during
        // startup or shutdown.
        yaml.set("plugin.islands", plugin.getIslandManager() == null ? 0 : plugin.getIslandManager().getIslands().size());
        yaml.set("plugin.schema_version", plugin.getStorageService() == null ? 0 : plugin.getStorageService().getSchemaVersion());
        yaml.set("plugin.active_operations", plugin.getOperationJournalService() == null ? 0 : plugin.getOperationJournalService().activeCount());
        yaml.set("plugin.session_errors", plugin.getErrorReportService() == null ? 0 : plugin.getErrorReportService().sessionErrors());
        yaml.set("plugin.chunk_queue.queued", plugin.getChunkOperationService() == null ? 0 : plugin.getChunkOperationService().queuedOperations());
        yaml.set("plugin.chunk_queue.in_flight", plugin.getChunkOperationService() == null ? 0 : plugin.getChunkOperationService().inFlightOperations());
        yaml.set("plugin.pets.active", plugin.getPetService() == null ? 0 : plugin.getPetService().activeVisualCount());
        yaml.set("plugin.pets.paused", plugin.getPetService() == null ? 0 : plugin.getPetService().pausedPetCount());
        for (Map.Entry<String, Metric> entry : metrics.entrySet()) {
            Metric metric = entry.getValue();
            long count = metric.count.sum();
            long total = metric.totalMicros.sum();
            String root = "timers." + entry.getKey();
            yaml.set(root + ".count", count);
            // Stored micros are shown as decimal milliseconds; count 4 with total 10_000 µs gives
            // total_ms 10.0 and average_ms 2.5.
            yaml.set(root + ".total_ms", total / 1000.0D);
            yaml.set(root + ".average_ms", count == 0L ? 0.0D : (total / 1000.0D) / count);
            yaml.set(root + ".max_ms", metric.maxMicros.get() / 1000.0D);
        }
        yaml.save(temporary);
        try {
            // Tries an atomic replace first; if that throws for any reason, it retries as a plain
            // replacing move.
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    public List<String> summaryLines() {
        List<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.US, "TPS: %.2f / MSPT: %.2f", safeTps(0), safeMspt()));
        lines.add("Ilhas: " + (plugin.getIslandManager() == null ? 0 : plugin.getIslandManager().getIslands().size()) + " | Jogadores: " + Bukkit.getOnlinePlayers().size());
        lines.add("Schema DB: " + (plugin.getStorageService() == null ? 0 : plugin.getStorageService().getSchemaVersion()) + " | Operacoes: " + (plugin.getOperationJournalService() == null ? 0 : plugin.getOperationJournalService().activeCount()));
        // Sorted by largest maximum duration, descending, and cut to the top five.
        metrics.entrySet().stream()
                .sorted(Comparator.<Map.Entry<String, Metric>>comparingLong(e -> e.getValue().maxMicros.get()).reversed())
                .limit(5)
                .forEach(entry -> {
                    Metric metric = entry.getValue();
                    long count = metric.count.sum();
                    double average = count == 0L ? 0.0D : (metric.totalMicros.sum() / 1000.0D) / count;
                    lines.add(String.format(Locale.US, "%s: n=%d media=%.2fms max=%.2fms", entry.getKey(), count, average, metric.maxMicros.get() / 1000.0D));
                });
        return lines;
    }

    /**
     * Clamps TPS to the range 0–20 and caps the index at the last array element; any throwable,
     * including an empty array or a linkage error, yields 0.
     */
    private double safeTps(int index) {
        try {
            double[] tps = Bukkit.getTPS();
            return Math.min(20.0D, Math.max(0.0D, tps[Math.min(index, tps.length - 1)]));
        } catch (Throwable ignored) {
            return 0.0D;
        }
    }

    private double safeMspt() {
        try {
            return Bukkit.getAverageTickTime();
        } catch (Throwable ignored) {
            return 0.0D;
        }
    }

    /**
     * Null or blank names map to "unknown"; others are lowercased with Locale.ROOT and every
     * character outside a-z, 0-9, underscore, dot and hyphen becomes an underscore, so "Island
     * Save:Paste" becomes "island_save_paste". Dots are kept, so a name like "a.b" nests as
     * timers.a.b in the YAML.
     */
    private static String normalize(String value) {
        if (value == null || value.isBlank()) {
            return "unknown";
        }
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    /**
     * Per-name totals built from adders and an accumulator, so concurrent updates need no lock;
     * the three fields are updated separately, so a snapshot may see them slightly out of step.
     */
    private static final class Metric {
        private final LongAdder count = new LongAdder();
        private final LongAdder totalMicros = new LongAdder();
        private final LongAccumulator maxMicros = new LongAccumulator(Long::max, 0L);
    }

    /**
     * Records elapsed time once when closed, so it fits try-with-resources; the closed flag is not
     * synchronized, so one Timer is meant for a single thread.
     */
    public static final class Timer implements AutoCloseable {
        private final PerformanceService service;
        private final String name;
        private final long started;
        private boolean closed;

        private Timer(PerformanceService service, String name, long started) {
            this.service = service;
            this.name = name;
            this.started = started;
        }

        @Override
        public void close() {
            // Repeated close calls record only the first elapsed time.
            if (!closed) {
                closed = true;
                service.recordNanos(name, System.nanoTime() - started);
            }
        }
    }
}
