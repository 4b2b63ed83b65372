/*
 * Walks the admin inventory menus by sending console lines of the form "<player> click <slot>" and
 * "<player> say <text>". It checks window titles, chat replies and the target island's state. The
 * tests depend on fixed slots. In the main menu, 10 to 15 open the sub-menus, and 19 to 25
 * teleport, open warps, lock, unlock, clear the reset-limit override, reset and delete. A prompt
 * answered successfully reopens the main menu, but after an invalid value or a cancel the tests
 * reopen it themselves with openAdminMain before going on.
 */
package br.com.bravotia.p_ilhas.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandStatus;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The admin menus of /ilhasadmin menu|editar: admin_main, its sub-menus and their click actions and chat prompts. */
class AdminMenuTest extends AdminSteps {

    /** An op admin (joined on first use) with the admin menu of the owner's island open. */
    private void openAdminMain(String admin, String owner) {
        // The admin is joined as op only the first time, so a test can call this again to reopen
        // the menu without joining the same player twice.
        if (server.call(() -> server.server().getPlayerExact(admin)) == null) {
            join(admin, true);
        }
        typed(admin, "/ilhasadmin editar " + owner);
        // The title check confirms the menu belongs to the intended owner before any slot is
        // clicked.
        assertEquals("Admin: " + owner, title(admin));
    }

    private void click(String player, int slot) {
        server.console(player + " click " + slot);
    }

    /** Answers the open chat prompt and returns the messages that follow. */
    private String answer(String player, String text) {
        int before = server.messages(player).size();
        server.console(player + " say " + text);
        // The message count is taken before the chat line is sent; two ticks then give the prompt
        // time to reply, and only the new messages are returned.
        server.tick(2);
        return since(player, before);
    }

    @Test
    void adminMainOpensForTheTargetAndLeadsToEverySubMenu() {
        island("AmMainOwner");
        openAdminMain("AmMainAdmin", "AmMainOwner");
        String[] titles = {"Admin: ilha de AmMainOwner", "Configuração Administrativa", "Admin: membros de AmMainOwner",
                "Admin: melhorias de AmMainOwner", "Admin: missões de AmMainOwner", "Admin: banco de AmMainOwner"};
        for (int i = 0; i < titles.length; i++) {
            // Slot 10 + i opens the i-th sub-menu; after each one the main menu is reopened with
            // /ilhasadmin menu, which shows the same "Admin: <owner>" window as editar.
            click("AmMainAdmin", 10 + i);
            assertEquals(titles[i], title("AmMainAdmin"));
            typed("AmMainAdmin", "/ilhasadmin menu AmMainOwner");
        }
        click("AmMainAdmin", 12);
        click("AmMainAdmin", 10);
        // In the members sub-menu (slot 12), slot 10 leads one level deeper, to the role menu.
        assertEquals("Cargo de membro", title("AmMainAdmin"));
        // With no target, menu looks for the admin's own island, and this admin has none.
        assertTrue(typed("AmMainAdmin", "/ilhasadmin menu").contains("Você não tem uma ilha."));
        assertTrue(typed("AmMainAdmin", "/ilhasadmin editar AmNobody").contains("Ilha não encontrada."));
        // The console passes the permission check but is refused because the menus need a player.
        assertTrue(console("/ilhasadmin menu AmMainOwner").contains("Somente jogadores podem usar isto."));
    }

    @Test
    void levelXpAndBorderPromptsTakeTheValueFromChat() {
        island("AmPromptOwner");
        openAdminMain("AmPromptAdmin", "AmPromptOwner");
        click("AmPromptAdmin", 10);
        int before = server.messages("AmPromptAdmin").size();
        // Slot 10 opens the island sub-menu; slot 11 there closes into a chat prompt for the new
        // level.
        click("AmPromptAdmin", 11);
        assertEquals("[P_Ilhas] Digite no chat o novo nível ou cancelar.", since("AmPromptAdmin", before));
        // A decimal answer is stored without its fraction (7.9 becomes 7), and success reopens the
        // main menu.
        assertEquals("[P_Ilhas] Alteração salva.", answer("AmPromptAdmin", "7.9"));
        assertEquals(7, read("AmPromptOwner", Island::getLevel));
        assertEquals("Admin: AmPromptOwner", title("AmPromptAdmin"));
        click("AmPromptAdmin", 10);
        click("AmPromptAdmin", 13);
        // A negative XP value is rejected. The menu is not reopened, so the next step opens it
        // again.
        assertEquals("[P_Ilhas] Número inválido.", answer("AmPromptAdmin", "-20"));
        openAdminMain("AmPromptAdmin", "AmPromptOwner");
        click("AmPromptAdmin", 10);
        click("AmPromptAdmin", 13);
        // The cancel word is matched regardless of case.
        assertEquals("[P_Ilhas] Entrada cancelada.", answer("AmPromptAdmin", "CANCELAR"));
        openAdminMain("AmPromptAdmin", "AmPromptOwner");
        click("AmPromptAdmin", 10);
        click("AmPromptAdmin", 13);
        answer("AmPromptAdmin", "900");
        // After the saved XP the main menu is open again, so the test clicks straight on without
        // reopening it.
        assertEquals(900L, read("AmPromptOwner", Island::getXp));
        click("AmPromptAdmin", 10);
        click("AmPromptAdmin", 15);
        answer("AmPromptAdmin", "4");
        // The border prompt applies the same floor as setborder: 4 becomes 10.
        assertEquals(10, read("AmPromptOwner", Island::getBorderSize));
    }

    @Test
    void clicksNeedTheMatchingAdminNode() {
        island("AmNodesOwner");
        Player mod = join("AmNodesMod", false);
        server.run(() -> {
            mod.setPermission("pilhas.admin.menu", true);
            mod.setPermission("pilhas.admin.level", true);
        });
        typed("AmNodesMod", "/ilhasadmin menu AmNodesOwner");
        assertEquals("Admin: AmNodesOwner", title("AmNodesMod"));
        int before = server.messages("AmNodesMod").size();
        // Without the lock node, the lock click is refused and the island stays unlocked.
        click("AmNodesMod", 21);
        assertEquals("[P_Ilhas] Você não tem permissão.", since("AmNodesMod", before));
        assertFalse(check("AmNodesOwner", Island::isLocked));
        click("AmNodesMod", 10);
        before = server.messages("AmNodesMod").size();
        // The level prompt at slot 11 of the island sub-menu is refused for this mod as well, and
        // no prompt opens.
        click("AmNodesMod", 11);
        assertEquals("[P_Ilhas] Você não tem permissão.", since("AmNodesMod", before));
    }

    @Test
    void upgradeMissionAndSettingClicksChangeTheIsland() {
        island("AmEditsOwner");
        openAdminMain("AmEditsAdmin", "AmEditsOwner");
        click("AmEditsAdmin", 13);
        click("AmEditsAdmin", 10);
        // In the upgrades sub-menu (slot 13), slot 10 raises members by one level, from 1 to 2.
        assertEquals(2, read("AmEditsOwner", island -> island.getUpgradeLevel("members")));
        typed("AmEditsAdmin", "/ilhasadmin menu AmEditsOwner");
        click("AmEditsAdmin", 14);
        click("AmEditsAdmin", 10);
        assertEquals("Admin: Agricultor", title("AmEditsAdmin"));
        // The mission detail view opened from the missions sub-menu toggles completion: the first
        // click at slot 10 completes plant_farmer, the second undoes it.
        click("AmEditsAdmin", 10);
        assertTrue(check("AmEditsOwner", island -> island.isMissionCompleted("plant_farmer")));
        click("AmEditsAdmin", 10);
        assertFalse(check("AmEditsOwner", island -> island.isMissionCompleted("plant_farmer")));
        typed("AmEditsAdmin", "/ilhasadmin settings AmEditsOwner");
        click("AmEditsAdmin", 12);
        // The settings window opened by command flips pvp with slot 12.
        assertTrue(check("AmEditsOwner", island -> island.setting("pvp", false)));
    }

    @Test
    void bankPromptsAddRemoveAndSetTheBalance() {
        island("AmBankOwner");
        openAdminMain("AmBankAdmin", "AmBankOwner");
        click("AmBankAdmin", 15);
        // The bank sub-menu is slot 15 of the main menu; its prompts sit at slots 47, 48 and 50.
        click("AmBankAdmin", 48);
        assertEquals("[P_Ilhas] Alteração salva.", answer("AmBankAdmin", "250"));
        assertEquals(250.0, read("AmBankOwner", Island::getBank));
        assertEquals("Admin: banco de AmBankOwner", title("AmBankAdmin"));
        click("AmBankAdmin", 50);
        answer("AmBankAdmin", "1000");
        // Taking 1000 from a balance of 250 leaves 0, not a negative balance.
        assertEquals(0.0, read("AmBankOwner", Island::getBank));
        click("AmBankAdmin", 47);
        // Non-numeric money is rejected with its own message, and the test reopens the menus
        // before the next prompt.
        assertEquals("[P_Ilhas] Valor inválido.", answer("AmBankAdmin", "dez"));
        openAdminMain("AmBankAdmin", "AmBankOwner");
        click("AmBankAdmin", 15);
        click("AmBankAdmin", 47);
        answer("AmBankAdmin", "42");
        assertEquals(42.0, read("AmBankOwner", Island::getBank));
    }

    @Test
    void lockUnlockResetLimitTeleportAndWarpsClicks() {
        Island island = island("AmClicksOwner");
        // Gives the island a warp before the warps menu at slot 20 is opened.
        server.command("AmClicksOwner", "/ilha setwarp porto");
        // An override of 4 is set first so that clearing it at slot 23 shows as null.
        console("/ilhasadmin resetlimit AmClicksOwner set 4");
        openAdminMain("AmClicksAdmin", "AmClicksOwner");
        click("AmClicksAdmin", 21);
        assertEquals(IslandStatus.LOCKED, read("AmClicksOwner", Island::getStatus));
        click("AmClicksAdmin", 22);
        assertEquals(IslandStatus.READY, read("AmClicksOwner", Island::getStatus));
        click("AmClicksAdmin", 23);
        assertNull(read("AmClicksOwner", Island::getResetLimitOverride));
        click("AmClicksAdmin", 20);
        assertEquals("Warps da ilha", title("AmClicksAdmin"));
        typed("AmClicksAdmin", "/ilhasadmin menu AmClicksOwner");
        click("AmClicksAdmin", 19);
        // Slot 19 teleports the admin into the target island.
        assertTrue(server.call(() -> island.contains(server.player("AmClicksAdmin").getLocation())));
    }

    @Test
    void resetAndDeleteClicksActOnTheTarget() {
        island("AmGoneOwner");
        openAdminMain("AmGoneAdmin", "AmGoneOwner");
        click("AmGoneAdmin", 24);
        // The reset click returns with the island RESETTING; it is READY again within 8000 ticks.
        assertEquals(IslandStatus.RESETTING, read("AmGoneOwner", Island::getStatus));
        assertTrue(server.tickUntil(() -> of("AmGoneOwner").getStatus() == IslandStatus.READY, 8000));
        openAdminMain("AmGoneAdmin", "AmGoneOwner");
        click("AmGoneAdmin", 25);
        // Searches every message the admin has received, from index 0, for the delete
        // confirmation.
        assertTrue(server.tickUntil(() -> since("AmGoneAdmin", 0).contains("Ilha deletada."), 6000));
        assertNull(of("AmGoneOwner"));
    }
}
