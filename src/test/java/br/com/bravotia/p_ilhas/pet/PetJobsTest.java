/*
 * Covers each player-facing pet feature from start to end: the pet menu and status, following and
 * hiding, feeding, renaming, appearance menus, skills, expeditions, cosmetics and collection, the
 * starting mob and stale copies, the admin editor, the public API, placeholders and appearance
 * events. Each test gets a new island from PetFixture.island, whose creation spawns the pet and
 * whose owner may click faster than the cooldown. It then drives commands, menu clicks and chat
 * answers, and checks PetService state, the live pet entity found by its pet_island tag, messages
 * and menu slot text. The interact helper at the end is also used by PetRulesTest.
 */
package br.com.bravotia.p_ilhas.pet;

import static br.com.bravotia.p_ilhas.pet.PetFixture.body;
import static br.com.bravotia.p_ilhas.pet.PetFixture.distance;
import static br.com.bravotia.p_ilhas.pet.PetFixture.island;
import static br.com.bravotia.p_ilhas.pet.PetFixture.lastMessage;
import static br.com.bravotia.p_ilhas.pet.PetFixture.moveFromHome;
import static br.com.bravotia.p_ilhas.pet.PetFixture.pets;
import static br.com.bravotia.p_ilhas.pet.PetFixture.state;
import static br.com.bravotia.p_ilhas.progression.Play.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.api.ApiResult;
import br.com.bravotia.p_ilhas.api.PIlhasAPI;
import br.com.bravotia.p_ilhas.api.PetAppearanceSnapshot;
import br.com.bravotia.p_ilhas.api.PetVisualType;
import br.com.bravotia.p_ilhas.event.PetAppearanceChangeEvent;
import br.com.bravotia.p_ilhas.event.PetAppearanceChangedEvent;
import br.com.bravotia.p_ilhas.island.Island;
import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** One test per pet job (area I, and the pet parts of the API, placeholders and events). */
class PetJobsTest {

    @Test
    void petMenuAndStatus() {
        TestServer server = TestServer.shared();
        island(server, "PetMenu", false);
        server.command("PetMenu", "/ilha pet");
        // The title is compared with its § colour codes removed.
        assertEquals("Pet da Ilha", server.call(() -> server.player("PetMenu").getOpenInventory().getTitle()).replaceAll("§.", ""));
        // Slot 4 sends a status line. A new pet is at level 1 and carries the owner's name.
        server.console("PetMenu click 4");
        assertTrue(lastMessage(server, "PetMenu").contains("Pet de PetMenu §7nível §f1"), lastMessage(server, "PetMenu"));
        // An unknown subcommand gets the usage line. A player without an island is refused before
        // any pet menu opens.
        server.command("PetMenu", "/ilha pet xyz");
        assertTrue(lastMessage(server, "PetMenu").contains("/ilha pet [menu|aparencia|status"), lastMessage(server, "PetMenu"));
        server.join("PetHomeless");
        server.command("PetHomeless", "/ilha pet");
        assertTrue(lastMessage(server, "PetHomeless").contains("não tem uma ilha"), lastMessage(server, "PetHomeless"));
    }

    @Test
    void petFollowsStaysAndHides() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetWalker", false);
        // "ficar" keeps the pet where it is. The player moves 8 and 6 blocks away, and after 40
        // ticks the pet must still be within half a block of where it was.
        server.command("PetWalker", "/ilha pet ficar");
        Location rest = body(server, island).getLocation();
        moveFromHome(server, "PetWalker", island, 8.0D, 6.0D);
        server.tick(40);
        assertTrue(distance(body(server, island), rest) < 0.5D, "the pet stays");
        server.command("PetWalker", "/ilha pet seguir");
        // "seguir" brings the pet to within 3 blocks of the player, allowing up to 200 ticks.
        assertTrue(server.tickUntil(() -> distance(body(server, island), server.player("PetWalker").getLocation()) < 3.0D, 200), "the pet follows");
        // The name line is a DecentHolograms hologram above the pet.
        Hologram nameLine = DHAPI.getHologram("pilhas_pet_" + island.getId().toString().replace("-", ""));
        assertTrue(nameLine.getLines().getFirst().contains("PetWalker"), nameLine.getLines().toString());
        assertTrue(distance(body(server, island), nameLine.getLocation()) < 0.5D);
        // "visual" hides the pet from this player only. The body and the name hologram both become
        // invisible to them, and the state records the player's UUID as hidden.
        server.command("PetWalker", "/ilha pet visual");
        server.tick(5);
        assertFalse(server.call(() -> server.player("PetWalker").canSee(body(server, island))));
        assertTrue(state(server, island).isVisualHidden(server.player("PetWalker").getUniqueId()));
        assertFalse(nameLine.isVisible(server.player("PetWalker")));
    }

    @Test
    void feedingThePetRaisesHunger() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetFeeder", false);
        // Hunger is lowered to 50 and three loaves of bread are placed in hand, so that feeding
        // has room to raise it.
        server.run(() -> {
            state(server, island).setHunger(50);
            server.player("PetFeeder").getInventory().setItemInMainHand(new ItemStack(Material.BREAD, 3));
        });
        // A true result means the click was consumed. Bread adds 15, so hunger goes 50 + 15 = 65.
        // One loaf is used (3 to 2), and the food list shows "bread (+15)".
        assertTrue(interact(server, "PetFeeder", body(server, island)));
        assertEquals(65, state(server, island).hunger());
        assertEquals(1L, state(server, island).foodsEaten());
        assertEquals(2, server.call(() -> server.player("PetFeeder").getInventory().getItemInMainHand().getAmount()));
        server.command("PetFeeder", "/ilha pet alimentos");
        assertTrue(lastMessage(server, "PetFeeder").contains("bread (+15)"), lastMessage(server, "PetFeeder"));
    }

    @Test
    void renamingThePet() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetNamer", false);
        // A name with a space is kept whole.
        server.command("PetNamer", "/ilha pet nome Sir Rex");
        assertEquals("Sir Rex", server.call(() -> pets(server).petName(island)));
        // A 25-character name is over the limit. The message names 24 and the earlier name stays.
        server.command("PetNamer", "/ilha pet nome " + "x".repeat(25));
        assertTrue(lastMessage(server, "PetNamer").contains("24"), lastMessage(server, "PetNamer"));
        assertEquals("Sir Rex", server.call(() -> pets(server).petName(island)));
    }

    @Test
    void changingAppearanceThroughTheMenus() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetStylist", false);
        server.command("PetStylist", "/ilha pet aparencia");
        // In the appearance menu, slot 14 and then slot 11 turn the pet into a wolf.
        server.console("PetStylist click 14");
        server.console("PetStylist click 11");
        assertEquals(EntityType.WOLF, body(server, island).getType());
        server.command("PetStylist", "/ilha pet aparencia");
        // Slot 15 twice leads to the skull prompt. The chat answer becomes the skull's player, and
        // the body is replaced by an armor stand.
        server.console("PetStylist click 15");
        server.console("PetStylist click 15");
        server.console("PetStylist say MHF_Cow");
        server.tick(2);
        PetAppearanceSnapshot skull = server.call(() -> pets(server).appearance(island));
        assertEquals(PetVisualType.SKULL, skull.type());
        assertEquals("MHF_Cow", skull.skullPlayer());
        assertEquals(EntityType.ARMOR_STAND, body(server, island).getType());
        server.command("PetStylist", "/ilha pet aparencia");
        // Slot 16 resets the appearance: it is no longer customized and the body returns to the
        // cat, which is the default here.
        server.console("PetStylist click 16");
        assertFalse(server.call(() -> pets(server).appearance(island)).customized());
        assertEquals(EntityType.CAT, body(server, island).getType());
    }

    @Test
    void upgradingASkill() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetTrainer", false);
        // 250 experience is enough for the first CARE level, bought with slot 10 of the skills
        // menu.
        server.run(() -> pets(server).setExperienceAdmin(island, 250L));
        server.command("PetTrainer", "/ilha pet habilidades");
        server.console("PetTrainer click 10");
        assertEquals(1, state(server, island).skillLevel(PetSkillType.CARE));
        assertTrue(lastMessage(server, "PetTrainer").contains("Cuidado"), lastMessage(server, "PetTrainer"));
    }

    @Test
    void expeditionStartsAndIsClaimed() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetScout", false);
        server.command("PetScout", "/ilha pet expedicoes");
        // Slot 10 starts the first expedition, and the body is gone while the pet is away.
        server.console("PetScout click 10");
        assertTrue(state(server, island).hasActiveExpedition());
        assertNull(body(server, island), "the pet is away");
        // Slot 48 claims. Claimed straight away, it only reports the time left, "10m 00s".
        server.console("PetScout click 48");
        assertTrue(lastMessage(server, "PetScout").contains("10m 00s"), lastMessage(server, "PetScout"));
        // The end time is moved into the past, so the next claim succeeds. It ends the expedition,
        // gives 50 experience, counts one completion, and the body comes back within 100 ticks.
        server.run(() -> state(server, island).setExpeditionEndsAt(System.currentTimeMillis() - 1L));
        server.console("PetScout click 48");
        assertFalse(state(server, island).hasActiveExpedition());
        assertEquals(50L, state(server, island).experience());
        assertEquals(1L, state(server, island).expeditionsCompleted());
        assertTrue(server.tickUntil(() -> body(server, island) != null, 100), "the pet is back");
    }

    @Test
    void cosmeticAndCollectionLookUnlockedByLevel() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetCollector", false);
        server.command("PetCollector", "/ilha pet cosmeticos");
        // At level 1 both cosmetics and the parrot appearance show their unlock rule and a locked
        // state.
        assertEquals("Coracoes | Desbloqueio: nível 3 | Bloqueado.", slot(server, "PetCollector", 10));
        assertEquals("Notas | Desbloqueio: expedições | Bloqueado.", slot(server, "PetCollector", 11));
        server.command("PetCollector", "/ilha pet colecao");
        assertEquals("Papagaio | Tipo: MOB | Desbloqueio: expedições | Bloqueada.", slot(server, "PetCollector", 12));
        // 700 experience unlocks the "coracoes" cosmetic in slot 10 and the fox appearance in slot
        // 10 of the collection.
        server.run(() -> pets(server).setExperienceAdmin(island, 700L));
        server.command("PetCollector", "/ilha pet cosmeticos");
        server.console("PetCollector click 10");
        assertEquals("coracoes", state(server, island).activeCosmetic());
        server.command("PetCollector", "/ilha pet colecao");
        server.console("PetCollector click 10");
        assertEquals(EntityType.FOX, body(server, island).getType());
    }

    @Test
    void newIslandGetsTheStartingMobAndStaleCopiesAreRemoved() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetKeeper", false);
        Entity pet = body(server, island);
        // A new island's pet is of the type set in config under starting_mob.type.
        assertEquals(server.plugin().getConfig().getString("starting_mob.type"), pet.getType().name());
        // A second cat with the same island tag is spawned, and ChunkLoadEvent is fired by hand
        // for the pet's chunk. The copy must be removed and the original body kept.
        Entity stale = server.call(() -> {
            Entity copy = pet.getWorld().spawnEntity(pet.getLocation(), EntityType.CAT);
            copy.getPersistentDataContainer().set(new NamespacedKey(server.plugin(), "pet_island"), PersistentDataType.STRING, island.getId().toString());
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(pet.getLocation().getChunk(), false));
            return copy;
        });
        server.tick(2);
        assertFalse(stale.isValid());
        assertTrue(pet.isValid());
    }

    @Test
    void adminEditsAnIslandPet() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetOwnerA", false);
        // The admin is an operator and gets the click bypass, since the test clicks several times
        // in a row.
        server.join("PetAdmin", true).setPermission("pilhas.antiexploit.bypass", true);
        server.run(() -> state(server, island).setHunger(10));
        server.command("PetAdmin", "/ilhasadmin pet PetOwnerA");
        // Slot 10 asks for an experience value in chat. The answer 700 puts the pet at level 5.
        server.console("PetAdmin click 10");
        server.console("PetAdmin say 700");
        server.tick(2);
        assertEquals(5, server.call(() -> pets(server).level(state(server, island))));
        // Slot 20 fills hunger from 10 to 100 and confirms the save.
        server.console("PetAdmin click 20");
        assertEquals(100, state(server, island).hunger());
        assertTrue(lastMessage(server, "PetAdmin").contains("Alteração salva"), lastMessage(server, "PetAdmin"));
    }

    @Test
    void apiReadsThePet() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetReader", false);
        server.command("PetReader", "/ilha pet nome Bolt");
        // PIlhasAPI.get() is empty when no API is registered, so orElseThrow fails the test in
        // that case.
        PIlhasAPI api = PIlhasAPI.get().orElseThrow();
        assertEquals("Bolt", api.getPet(island.getId()).orElseThrow().name());
        assertEquals("CAT", api.getPetAppearance(island.getId()).orElseThrow().mobType());
        assertEquals(1, api.getPetEvolution(island.getId()).orElseThrow().level());
        // An unknown island id gives an ISLAND_NOT_FOUND result code, not an exception.
        assertEquals("ISLAND_NOT_FOUND", api.getPetResult(UUID.randomUUID()).code());
    }

    @Test
    void apiChangesTheAppearance() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetApiOwner", false);
        PIlhasAPI api = PIlhasAPI.get().orElseThrow();
        // The player-checked call is made and joined inside server.call. The trusted call is made
        // from the test thread; its future is joined only after one tick has run.
        ApiResult<PetAppearanceSnapshot> asOwner = server.call(() -> api.setPetMob(server.player("PetApiOwner"), island.getId(), EntityType.FOX).join());
        assertEquals("FOX", asOwner.value().mobType());
        CompletableFuture<ApiResult<PetAppearanceSnapshot>> trusted = api.setPetMobTrusted(island.getId(), EntityType.ZOMBIE);
        server.tick(1);
        assertTrue(trusted.join().success(), trusted.join().code());
        // ZOMBIE is accepted through the trusted path, although PetRulesTest shows it refused for
        // a player.
        assertEquals(EntityType.ZOMBIE, body(server, island).getType());
    }

    @Test
    void petPlaceholders() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetPapi", false);
        server.run(() -> state(server, island).setHunger(42));
        // Hunger is set to 42 first. The three placeholders then give the default name, 42 and
        // level 1, joined by the literal bars.
        String text = server.call(() -> PlaceholderAPI.setPlaceholders(server.player("PetPapi"), "%pilhas_pet_name%|%pilhas_pet_hunger%|%pilhas_pet_level%"));
        assertEquals("Pet de PetPapi|42|1", text);
    }

    @Test
    void appearanceEventsVetoAndReport() {
        TestServer server = TestServer.shared();
        Island island = island(server, "PetVeto", false);
        List<PetAppearanceChangedEvent> changed = new ArrayList<>();
        // The listener vetoes any change of this island's pet to PIG and records every completed
        // change.
        Listener listener = new Listener() {
            @EventHandler
            public void onChange(PetAppearanceChangeEvent event) {
                if (event.getIslandId().equals(island.getId()) && event.getRequested().mobType().equals("PIG")) event.setCancelled(true);
            }

            @EventHandler
            public void onChanged(PetAppearanceChangedEvent event) {
                if (event.getIslandId().equals(island.getId())) changed.add(event);
            }
        };
        server.run(() -> Bukkit.getPluginManager().registerEvents(listener, server.plugin()));
        try {
            // A vetoed change returns CANCELLED and leaves the cat unchanged. Only the later BEE
            // change raises a changed event, so exactly one is recorded, from CAT to BEE.
            assertEquals("CANCELLED", server.call(() -> pets(server).setMobType(server.player("PetVeto"), island, EntityType.PIG)).code());
            assertEquals("CAT", server.call(() -> pets(server).appearance(island)).mobType());
            assertTrue(server.call(() -> pets(server).setMobType(server.player("PetVeto"), island, EntityType.BEE)).success());
            assertEquals(1, changed.size());
            assertEquals("CAT", changed.get(0).getPrevious().mobType());
            assertEquals("BEE", changed.get(0).getCurrent().mobType());
        } finally {
            // The listener is removed even when an assertion fails, so it does not keep vetoing
            // changes in later tests on the same server.
            server.run(() -> HandlerList.unregisterAll(listener));
        }
    }

    /** A right click of the main hand on the entity; true when the click was consumed. */
    static boolean interact(TestServer server, String name, Entity entity) {
        // The event is fired directly on the main hand. A pet listener signals that it used the
        // click by cancelling it.
        return server.call(() -> {
            PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(server.player(name), entity, EquipmentSlot.HAND);
            Bukkit.getPluginManager().callEvent(event);
            return event.isCancelled();
        });
    }
}
