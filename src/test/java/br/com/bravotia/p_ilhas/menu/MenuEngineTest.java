/*
 * Checks the plugin's inventory menus on a test server: back navigation and parent reopening, menu
 * items that cannot be moved, the click rate limit, paging, actions scripted in a menu file, and
 * chat prompts that wait for a typed answer. Each test drives a named player through commands and
 * console lines ("click", "close", "say"). It then checks window titles, slot text, sent message
 * keys and island state through the Play helpers. Every test uses player names of its own, so
 * islands and messages left on the server by one test do not reach another.
 */
package br.com.bravotia.p_ilhas.menu;

import static br.com.bravotia.p_ilhas.progression.Play.island;
import static br.com.bravotia.p_ilhas.progression.Play.said;
import static br.com.bravotia.p_ilhas.progression.Play.slot;
import static br.com.bravotia.p_ilhas.progression.Play.title;
import static br.com.bravotia.p_ilhas.progression.Play.withIsland;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import br.com.bravotia.p_ilhas.TestServer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Area J: menu navigation, scripted menu actions and chat prompts. */
class MenuEngineTest {

    /**
     * One server object serves all the tests of this class. The tests keep apart only by using
     * different player names.
     */
    private final TestServer server = TestServer.shared();

    /**
     * With no plugin window open, the player's view is their own inventory, whose type is
     * CRAFTING. So true means every menu has closed.
     */
    private boolean noWindow(String name) {
        return server.call(() -> server.player(name).getOpenInventory().getType() == InventoryType.CRAFTING);
    }

    @Test
    void backReturnsThroughTheHistoryAndClosingASubmenuReopensItsParent() {
        withIsland(server, "Beto");
        server.command("Beto", "/ilha");
        assertEquals("Menu da Ilha", title(server, "Beto"));
        // Slot 11 of the main menu opens the missions list, and slot 10 there opens one category.
        // That builds a history of two menus.
        server.console("Beto click 11");
        assertEquals("Missões", title(server, "Beto"));
        server.console("Beto click 10");
        assertEquals("Missões: Agricultor", title(server, "Beto"));
        // Slot 49 is BACK. It goes back one step in the history, from the category to the missions
        // list.
        server.console("Beto click 49");
        assertEquals("Missões", title(server, "Beto"));

        // Each close is followed by two ticks before the title is read. The parent is expected to
        // be open after the close has been handled, not at the moment it happens.
        server.tick(1);
        // Closing the missions submenu brings back its parent, the main menu. Closing the main
        // menu, which has no parent, leaves no window open.
        server.console("Beto close");
        server.tick(2);
        assertEquals("Menu da Ilha", title(server, "Beto"));
        server.console("Beto close");
        server.tick(2);
        assertTrue(noWindow("Beto"));
        // Without history, BACK follows back_menu and says so.
        server.command("Beto", "/ilha missoes");
        // The missions menu was opened directly by "/ilha missoes", so there is no history. BACK
        // then opens the configured back_menu and sends menus.back_empty.
        server.console("Beto click 49");
        assertEquals("Menu da Ilha", title(server, "Beto"));
        assertTrue(said(server, "Beto", "menus.back_empty"));
    }

    @Test
    void menuItemsCannotBeTakenShiftClickedOrDragged() {
        withIsland(server, "Caco");
        server.command("Caco", "/ilha");
        // The info item's text is saved before the clicks, so the later check can show it was
        // neither moved nor changed.
        String info = slot(server, "Caco", 4);
        // A plain click on slot 4 and a shift click on slot 11 must both do nothing. The shift
        // click does not even open the missions menu that a plain click on 11 opens.
        server.console("Caco click 4");
        server.console("Caco click 11 shift");
        assertEquals("Menu da Ilha", title(server, "Caco"));
        assertEquals(info, slot(server, "Caco", 4));
        // An empty cursor shows that the click on slot 4 did not pick the item up.
        assertEquals(Material.AIR, server.call(() -> server.player("Caco").getOpenInventory().getCursor().getType()));
        // The drag is built and fired by hand: dirt placed into raw slot 20 of the open menu. The
        // plugin's listener must cancel it.
        InventoryDragEvent drag = server.call(() -> {
            InventoryDragEvent event = new InventoryDragEvent(server.player("Caco").getOpenInventory(), Map.of(20, new ItemStack(Material.DIRT)));
            server.server().getPluginManager().callEvent(event);
            return event;
        });
        assertTrue(drag.isCancelled());
    }

    @Test
    void quickSecondMenuClickIsDroppedByTheClickRateLimit() throws InterruptedException {
        Player player = withIsland(server, "Dulce");
        // Without the bypass permission, the anti-exploit click cooldown applies to this player.
        player.unsetPermission("pilhas.antiexploit.bypass");
        server.command("Dulce", "/ilha");
        server.console("Dulce click 11");
        // This click comes right after the previous one, inside the cooldown, so it is dropped and
        // the title stays on the missions list.
        server.console("Dulce click 10");
        assertEquals("Missões", title(server, "Dulce"));
        // Sleeping 300 ms of real time outlasts the 250 ms cooldown, so the same click then goes
        // through.
        Thread.sleep(300);
        server.console("Dulce click 10");
        assertEquals("Missões: Agricultor", title(server, "Dulce"));
    }

    @Test
    void mainMenuShowsIslandOrCreateItemAndPagesTurn() {
        // Eli has no island, so slot 4 offers to create one. Fred has an island, so slot 4 shows
        // its name and owner.
        server.join("Eli");
        server.command("Eli", "/ilha");
        assertTrue(slot(server, "Eli", 4).startsWith("Criar ilha"), slot(server, "Eli", 4));
        withIsland(server, "Fred");
        server.command("Fred", "/ilha");
        assertTrue(slot(server, "Fred", 4).startsWith("Fred | Dono: Fred"), slot(server, "Fred", 4));

        // Gil joins as an operator to use the admin menu of Fred's island. Slot 11 opens a paged
        // list: 53 moves to the next page and 45 to the previous one, and the first entry in slot
        // 10 changes with the page.
        server.join("Gil", true);
        server.command("Gil", "/ilhasadmin menu Fred");
        server.console("Gil click 11");
        assertTrue(slot(server, "Gil", 10).startsWith("welcome_message"), slot(server, "Gil", 10));
        server.console("Gil click 53");
        assertTrue(slot(server, "Gil", 10).startsWith("animal_spawn"), slot(server, "Gil", 10));
        server.console("Gil click 45");
        assertTrue(slot(server, "Gil", 10).startsWith("welcome_message"), slot(server, "Gil", 10));
    }

    @Test
    void scriptedActionsRunCommandsMessagesAndSoundsWithPlaceholders() throws IOException {
        Player player = withIsland(server, "Hana");
        server.join("Ivo");
        // A menu file is written into the plugin's menus folder. Each item holds one action type
        // or one permission rule, in slots 0 to 8.
        Path menu = server.dataFolder().resolve("menus").resolve("t12_acoes.yml");
        Files.writeString(menu, String.join("\n",
                "title: '&8Ações'",
                "size: 27",
                "items:",
                "  msg: {material: PAPER, slot: 0, actions: ['MESSAGE:&aOlá {player}']}",
                "  cmd: {material: PAPER, slot: 1, actions: ['COMMAND:ilha afk']}",
                "  console: {material: PAPER, slot: 2, actions: ['CONSOLE:ilhasadmin setlevel {player} 4']}",
                "  op: {material: PAPER, slot: 3, actions: ['OP_COMMAND:ilhasadmin setlevel {player} 6']}",
                "  all: {material: PAPER, slot: 4, actions: ['BROADCAST:&eAviso de {player}']}",
                "  sound: {material: PAPER, slot: 5, actions: ['SOUND:ENTITY_PLAYER_LEVELUP:0.5:2']}",
                "  badsound: {material: PAPER, slot: 6, actions: ['SOUND:nao_existe']}",
                "  locked: {material: PAPER, slot: 7, click_permission: t12.clique, actions: ['MESSAGE:segredo']}",
                "  hidden: {material: PAPER, slot: 8, view_permission: t12.ver, actions: ['MESSAGE:segredo']}",
                ""));
        // Slot 8 is left out of the clicks: its item is hidden from Hana, so only its empty slot
        // is checked.
        int[] slots = {0, 1, 2, 3, 4, 5, 6, 7};
        for (int slot : slots) {
            // The menu is opened again before each click, so every click lands on this menu
            // whatever the previous action did to the open window.
            server.run(() -> server.plugin().getMenuService().openMenu("t12_acoes", player, Map.of(), 0));
            server.console("Hana click " + slot);
        }
        // {player} becomes the clicker's name and the & colour code becomes §.
        assertTrue(server.messages("Hana").contains("§aOlá Hana"));
        assertTrue(said(server, "Hana", "afk.status", "status", "false", "time", "0"));
        // Level 6 shows that both the CONSOLE (4) and OP_COMMAND (6) actions ran, in slot order,
        // with the later one winning. OP_COMMAND must also leave the player without op.
        assertEquals(6, island(server, "Hana").getLevel());
        assertFalse(player.isOp());
        assertTrue(server.output().contains("[P_Ilhas] Alteração salva."));
        assertTrue(server.messages("Ivo").contains("§eAviso de Hana"));
        // "SOUND:name:volume:pitch" is split into the sound, volume 0.5 and pitch 2.
        assertTrue(player.getPlayedSounds().stream().anyMatch(s -> s.sound() == Sound.ENTITY_PLAYER_LEVELUP && s.volume() == 0.5F && s.pitch() == 2F));
        // An unknown sound name is reported to the clicker as sounds.invalid, with the name filled
        // in.
        assertTrue(said(server, "Hana", "sounds.invalid", "sound", "nao_existe"));
        // Without t12.clique, the click on slot 7 runs nothing. Without t12.ver, slot 8 is left
        // empty.
        assertFalse(server.messages("Hana").contains("segredo"));
        assertEquals("", slot(server, "Hana", 8));
    }

    @Test
    void chatPromptTakesTheAnswerOffChatAndCancelAbortsIt() {
        withIsland(server, "Juno");
        server.join("Kika", true);
        // Slot 10 of the admin menu and then slot 11 lead to the island-level prompt. The window
        // closes while the prompt waits for chat.
        server.command("Kika", "/ilhasadmin menu Juno");
        server.console("Kika click 10");
        server.console("Kika click 11");
        assertTrue(said(server, "Kika", "admin.prompt_level"));
        assertTrue(noWindow("Kika"));
        // "abc" is not a number, so it is refused with admin.invalid_number. Being a prompt
        // answer, it is not passed on as chat to Juno.
        server.console("Kika say abc");
        server.tick(2);
        assertTrue(said(server, "Kika", "admin.invalid_number"));
        assertFalse(server.messages("Juno").stream().anyMatch(m -> m.contains("abc")));

        server.command("Kika", "/ilhasadmin menu Juno");
        server.console("Kika click 10");
        server.console("Kika click 11");
        // CANCELAR ends the prompt without changing anything.
        server.console("Kika say CANCELAR");
        assertTrue(said(server, "Kika", "admin.prompt_cancelled"));

        server.command("Kika", "/ilhasadmin menu Juno");
        server.console("Kika click 10");
        server.console("Kika click 11");
        // A valid number sets the level, sends admin.updated and reopens the admin menu of Juno.
        server.console("Kika say 12");
        server.tick(2);
        assertTrue(said(server, "Kika", "admin.updated"));
        assertEquals(12, island(server, "Juno").getLevel());
        assertEquals("Admin: Juno", title(server, "Kika"));

        // After an answer the prompt is gone: the next line is ordinary chat and the level stays
        // 12.
        server.console("Kika say 13");
        assertTrue(server.messages("Juno").contains("<Kika> 13"));
        assertEquals(12, island(server, "Juno").getLevel());
    }
}
