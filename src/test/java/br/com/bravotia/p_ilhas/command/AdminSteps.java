package br.com.bravotia.p_ilhas.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.island.Island;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Shared steps of the admin tests (not a test): islands made by the console, console lines and their output, admins. */
abstract class AdminSteps {

    protected final TestServer server = TestServer.shared();
    private final Map<String, Object> savedConfig = new HashMap<>();

    /** Island clears (delete, reset, area) scan y 40 to 160 only, 65536 blocks a tick, so they take few ticks; the config is put back after each test. */
    @BeforeEach
    void narrowClears() {
        Map<String, Object> narrow = Map.of("island.clear_full_world_height", false, "island.clear_min_y", 40, "island.clear_max_y", 160,
                "island.clear_blocks_per_tick", 65536, "performance.max-blocks-per-tick", 65536);
        server.run(() -> narrow.forEach((key, value) -> {
            savedConfig.put(key, server.plugin().getConfig().get(key));
            server.plugin().getConfig().set(key, value);
        }));
    }

    @AfterEach
    void restoreClears() {
        server.run(() -> savedConfig.forEach((key, value) -> server.plugin().getConfig().set(key, value)));
    }

    /** Joins the player and has the console create the classic island for them. */
    Island island(String name) {
        join(name, false);
        console("/ilhasadmin criar " + name);
        assertTrue(server.tickUntil(() -> of(name) != null, 400), name + " got no island: " + server.messages(name));
        return of(name);
    }

    /** Joins the player (op or not) with the action-guard cooldowns bypassed. */
    Player join(String name, boolean op) {
        Player player = server.join(name, op);
        server.run(() -> player.setPermission("pilhas.antiexploit.bypass", true));
        return player;
    }

    /** The island the player belongs to, or null. */
    Island of(String name) {
        return server.island(name);
    }

    /** Reads a value of the player's island on the main thread. */
    Object read(String name, Function<Island, Object> value) {
        return server.call(() -> value.apply(of(name)));
    }

    /** Tests the player's island on the main thread. */
    boolean check(String name, Predicate<Island> test) {
        return server.call(() -> test.test(of(name)));
    }

    /** Runs one console line and returns what the server printed meanwhile, as one text. */
    String console(String line) {
        int before = server.output().size();
        server.console(line);
        List<String> output = server.output();
        return String.join("\n", output.subList(before, output.size()));
    }

    /** Ticks until the server prints a line starting with the text after the console line, which is run first; false if not within maxTicks. */
    boolean consoleAwait(String line, String printed, int maxTicks) {
        int before = server.output().size();
        server.console(line);
        return server.tickUntil(() -> server.output().subList(before, server.output().size()).stream().anyMatch(out -> out.startsWith(printed)), maxTicks);
    }

    /** The player types the command; returns the messages it got meanwhile, colour codes removed, as one text. */
    String typed(String name, String line) {
        int before = server.messages(name).size();
        server.command(name, line);
        return since(name, before);
    }

    /** The player's messages from index before on, colour codes removed, as one text. */
    String since(String name, int before) {
        List<String> messages = server.messages(name);
        return String.join("\n", messages.subList(before, messages.size())).replaceAll("§.", "");
    }

    /** The title of the player's open window, colour codes removed. */
    String title(String name) {
        return server.call(() -> server.player(name).getOpenInventory().getTitle()).replaceAll("§.", "");
    }
}
