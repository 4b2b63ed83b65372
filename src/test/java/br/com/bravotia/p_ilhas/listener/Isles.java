package br.com.bravotia.p_ilhas.listener;

import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.island.Island;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/** Shared setup of the listener tests: an island per owner, and events fired as the server would. */
final class Isles {

    private Isles() {
    }

    static TestServer server() {
        return TestServer.shared();
    }

    /** The owner joins if offline and creates a classic island. */
    static Island create(String owner) {
        TestServer s = server();
        if (s.server().getPlayerExact(owner) == null) s.join(owner);
        s.command(owner, "/ilha criar classic");
        assertTrue(s.tickUntil(() -> s.plugin().getIslandManager().hasIsland(s.player(owner).getUniqueId()), 400), s.messages(owner).toString());
        // Its limit recount may queue behind other islands': the admin cancels it.
        s.console("/ilhasadmin recount cancel " + owner);
        return of(owner);
    }

    static Island of(String name) {
        TestServer s = server();
        return s.call(() -> s.plugin().getIslandManager().getIslandByPlayer(s.player(name).getUniqueId()).orElseThrow());
    }

    /** A block at an offset from the island's centre. */
    static Block block(Island island, int dx, int dy, int dz) {
        Location c = island.getCenter().toLocation();
        return c.getWorld().getBlockAt(c.getBlockX() + dx, c.getBlockY() + dy, c.getBlockZ() + dz);
    }

    static Location at(Island island, double dx, double dy, double dz) {
        return island.getCenter().toLocation().add(dx, dy, dz);
    }

    /** A visitor joins (if offline) and stands on the island. */
    static Player visit(String name, Island island) {
        TestServer s = server();
        if (s.server().getPlayerExact(name) == null) s.join(name);
        s.run(() -> s.player(name).teleport(at(island, 3, 2, 3)));
        return s.player(name);
    }

    /** Fires the event through the plug-in manager on the main thread and returns it. */
    static <E extends Event> E fire(E event) {
        server().run(() -> Bukkit.getPluginManager().callEvent(event));
        return event;
    }

    /** Sets an island setting as the console would. */
    static void setting(String owner, String setting, boolean value) {
        server().console("/ilhasadmin setting " + owner + " " + setting + " " + value);
    }

    /** The player places or breaks a block through the console verbs. */
    static void place(String name, Block block, Material material) {
        server().console(name + " place " + block.getX() + " " + block.getY() + " " + block.getZ() + " " + material);
    }

    static void breakAt(String name, Block block) {
        server().console(name + " break " + block.getX() + " " + block.getY() + " " + block.getZ());
    }

    static EntityDamageByEntityEvent hit(Entity damager, Entity victim) {
        return fire(new EntityDamageByEntityEvent(damager, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 4));
    }

    static boolean said(String name, String text) {
        return server().messages(name).stream().anyMatch(message -> message.contains(text));
    }
}
