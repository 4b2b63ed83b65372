package br.com.bravotia.p_ilhas.pet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.island.Island;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;

/** Shared setup of the pet tests: a player with a new island, and the island's pet body. */
final class PetFixture {

    private PetFixture() {
    }

    /**
     * The player joins and creates an island; its pet is spawned by the creation. The player may
     * click menus faster than the anti-exploit click cooldown (250 ms of real time).
     */
    static Island island(TestServer server, String name, boolean op) {
        server.join(name, op).setPermission("pilhas.antiexploit.bypass", true);
        server.command(name, "/ilha criar classic");
        assertTrue(server.tickUntil(() -> islandOf(server, name) != null, 400), name + " has no island");
        server.tick(5);
        return islandOf(server, name);
    }

    static Island islandOf(TestServer server, String name) {
        return server.island(name);
    }

    static PetService pets(TestServer server) {
        return server.plugin().getPetService();
    }

    static PetState state(TestServer server, Island island) {
        return server.call(() -> pets(server).state(island));
    }

    /** The live pet entity of the island, in any world, or null. */
    static Entity body(TestServer server, Island island) {
        NamespacedKey key = new NamespacedKey(server.plugin(), "pet_island");
        return server.call(() -> Bukkit.getWorlds().stream().flatMap(world -> world.getEntities().stream())
                .filter(entity -> entity.isValid() && island.getId().toString().equals(entity.getPersistentDataContainer().get(key, PersistentDataType.STRING)))
                .findFirst().orElse(null));
    }

    /** Moves the player by dx, dz blocks from the island home. */
    static void moveFromHome(TestServer server, String name, Island island, double dx, double dz) {
        server.run(() -> server.player(name).teleport(island.getHome().toLocation().add(dx, 0.0D, dz)));
    }

    static double distance(Entity entity, Location location) {
        return Math.hypot(entity.getLocation().getX() - location.getX(), entity.getLocation().getZ() - location.getZ());
    }

    static String lastMessage(TestServer server, String name) {
        var messages = server.messages(name);
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }
}
