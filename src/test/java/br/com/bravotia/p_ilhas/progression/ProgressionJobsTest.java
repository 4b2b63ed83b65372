/*
 * Exercises island progression on the shared test server: mission deliveries and rewards, upgrades
 * paid from the wallet, abilities, the personal world border and its colours, biome painting,
 * setting flags and their permissions, the island bank and the level ranking. Each test creates
 * its player with Play.withIsland and acts through commands, console item gives and simulated menu
 * clicks. Results are checked through the Play helpers (messages, window titles, slot texts, item
 * counts) and the plugin's services. One test writes mission files under the data folder and
 * deletes them afterwards. Another restarts the server, and the ranking test puts back the level
 * it raises, so later tests sharing the server are unaffected.
 */
package br.com.bravotia.p_ilhas.progression;

import static br.com.bravotia.p_ilhas.progression.Play.count;
import static br.com.bravotia.p_ilhas.progression.Play.island;
import static br.com.bravotia.p_ilhas.progression.Play.said;
import static br.com.bravotia.p_ilhas.progression.Play.slot;
import static br.com.bravotia.p_ilhas.progression.Play.title;
import static br.com.bravotia.p_ilhas.progression.Play.withIsland;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import br.com.bravotia.p_ilhas.TestServer;
import br.com.bravotia.p_ilhas.island.Island;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Area E: missions, upgrades, abilities, border, biome, island settings, bank and rankings. */
class ProgressionJobsTest {

    /**
     * Shared across test classes, so every player name here is unique.
     */
    private final TestServer server = TestServer.shared();

    @Test
    void deliverMissionTakesTheItemsOnlyWhenAllAreThereAndGivesIslandXp() {
        withIsland(server, "Dora");
        server.console("Dora give DIAMOND 3");
        server.command("Dora", "/ilha missoes");
        // Slot 12 of the missions menu opens the Comerciante category.
        server.console("Dora click 12");
        assertEquals("Missões: Comerciante", title(server, "Dora"));
        // With only 3 diamonds the delivery is refused, and none are taken.
        server.console("Dora click 10");
        assertTrue(said(server, "Dora", "mission.deliver_missing"));
        assertEquals(3, count(server, "Dora", Material.DIAMOND));

        // Now 6 diamonds; a successful delivery leaves 1, so it took 5.
        server.console("Dora give DIAMOND 3");
        server.console("Dora click 10");
        assertTrue(said(server, "Dora", "mission.delivered"));
        assertEquals(1, count(server, "Dora", Material.DIAMOND));
        // The delivery grants at least 200 island XP.
        assertTrue(island(server, "Dora").getXp() >= 200);
        assertTrue(slot(server, "Dora", 10).contains("Concluída"), slot(server, "Dora", 10));
        // Sequential per category: the next mission is open now, the one after it still locked.
        assertTrue(slot(server, "Dora", 11).startsWith("Depositante"), slot(server, "Dora", 11));
        assertTrue(slot(server, "Dora", 12).startsWith("Missão bloqueada"), slot(server, "Dora", 12));
    }

    @Test
    void completedMissionPaysMoneyBankItemsAndRunsItsCommands() throws IOException {
        Player player = withIsland(server, "Rosa");
        // Writes a one-mission category folder under the data folder's missoes directory.
        Path folder = server.dataFolder().resolve("missoes").resolve("t12premio");
        Files.createDirectories(folder);
        // The mission needs 2 DIRT, and its rewards are 100 money, 50 to the island bank, a
        // console command renaming the island, and 2 emeralds.
        Files.writeString(folder.resolve("01_premio.yml"), String.join("\n",
                "mission:",
                "  id: t12_premio",
                "  display_name: 'Prêmio'",
                "  type: DELIVER_ITEM",
                "  target: 'DIRT'",
                "  amount: 1",
                "  required_items: ['DIRT:2']",
                "  rewards:",
                "    money: 100",
                "    island_bank: 50",
                "    commands: ['ilhasadmin nome {player} Ilha de {owner}']",
                "    items: ['EMERALD:2']",
                ""));
        // A second open delivery with the same target, in its own category.
        Path other = server.dataFolder().resolve("missoes").resolve("t12outra");
        Files.createDirectories(other);
        // A second DELIVER_ITEM mission with the same DIRT target, used to show that one delivery
        // completes only the clicked mission.
        Files.writeString(other.resolve("01_outra.yml"), "mission:\n  id: t12_outra\n  type: DELIVER_ITEM\n  target: 'DIRT'\n  amount: 1\n  required_items: ['DIRT:2']\n");
        try {
            // Reloading makes the mission service pick up the new files.
            server.run(() -> server.plugin().getMissionService().reload());
            server.console("Rosa give DIRT 2");
            // Opens the test category directly, since its slot in the main menu is not fixed.
            server.run(() -> server.plugin().getMenuService().openMissionCategory(player, "t12premio"));
            server.console("Rosa click 10");
            assertTrue(said(server, "Rosa", "mission.delivered"));
            // The money reward goes to the player's wallet and the island_bank reward to the
            // island bank.
            assertEquals(100, server.economy().getBalance(player.getUniqueId()), 0.001);
            assertEquals(50, island(server, "Rosa").getBank(), 0.001);
            // {player} and {owner} both resolve to Rosa here, so the command renames the island to
            // "Ilha de Rosa".
            assertEquals("Ilha de Rosa", island(server, "Rosa").getName());
            assertEquals(2, count(server, "Rosa", Material.EMERALD));
            // Both dirt blocks were taken, since required_items asks for 2.
            assertEquals(0, count(server, "Rosa", Material.DIRT));
            // The other mission with the same target is not completed by this delivery.
            assertFalse(server.call(() -> island(server, "Rosa").isMissionCompleted(player.getUniqueId(), server.plugin().getMissionService().get("t12_outra"))));
            server.console("Rosa click 10");
            // A second click pays nothing more: the wallet stays at 100.
            assertEquals(100, server.economy().getBalance(player.getUniqueId()), 0.001);
        } finally {
            // Files are deleted before their folders because Files.delete refuses a non-empty
            // directory; the reload then drops the test missions.
            Files.delete(folder.resolve("01_premio.yml"));
            Files.delete(folder);
            Files.delete(other.resolve("01_outra.yml"));
            Files.delete(other);
            server.run(() -> server.plugin().getMissionService().reload());
        }
    }

    @Test
    void upgradeIsPaidFromTheWalletAndRaisesItsLimit() {
        Player player = withIsland(server, "Edu");
        Island island = island(server, "Edu");
        server.command("Edu", "/ilha upgrade members");
        assertTrue(said(server, "Edu", "economy.no_money"));
        // Without money the member limit stays at 3.
        assertEquals(3, server.call(() -> server.plugin().getUpgradeService().memberLimit(island)));

        // Out of 16,000, level 2 costs 5,000 (11,000 left) and raises the member limit from 3 to
        // 5.
        server.economy().setBalance(player.getUniqueId(), 16_000);
        server.command("Edu", "/ilha upgrade members");
        assertTrue(said(server, "Edu", "upgrade.bought", "upgrade", "Membros", "level", "2"));
        assertEquals(5, server.call(() -> server.plugin().getUpgradeService().memberLimit(island)));
        assertEquals(11_000, server.economy().getBalance(player.getUniqueId()), 0.001);

        server.command("Edu", "/ilha upgrade foguete");
        assertTrue(said(server, "Edu", "upgrade.not_found"));

        server.command("Edu", "/ilha upgrades");
        // Slot 11 of the upgrades menu buys the border upgrade: the island border becomes 100 and
        // 10,000 is charged (11,000 to 1,000).
        server.console("Edu click 11");
        assertEquals(100, island.getBorderSize(), 0.001);
        assertEquals(1_000, server.economy().getBalance(player.getUniqueId()), 0.001);
        assertTrue(slot(server, "Edu", 11).contains("Nível: 2/3"), slot(server, "Edu", 11));
    }

    @Test
    void upgradeAtItsLastLevelIsRefusedAndNotCharged() {
        Player player = withIsland(server, "Fabi");
        server.economy().setBalance(player.getUniqueId(), 20_000);
        server.command("Fabi", "/ilha upgrade hoppers");
        // 20,000 to start, and the first purchase costs 5,000 and reaches the last level. The
        // second is refused, so the wallet stays at 15,000.
        server.command("Fabi", "/ilha upgrade hoppers");
        assertTrue(said(server, "Fabi", "upgrade.max_level"));
        assertEquals(15_000, server.economy().getBalance(player.getUniqueId()), 0.001);
    }

    @Test
    void abilityTogglesFromTheMenuAndLockedOrUnknownOnesAreRefused() {
        Player player = withIsland(server, "Gabi");
        server.command("Gabi", "/ilha habilidades");
        // Slot 10 is Coleta Automática, which starts active, so the first click turns it off; the
        // command then turns it back on.
        server.console("Gabi click 10");
        assertTrue(said(server, "Gabi", "abilities.deactivated", "ability", "Coleta Automática"));
        assertFalse(active(player, "auto_pickup"));
        server.command("Gabi", "/ilha habilidades alternar auto_pickup");
        assertTrue(active(player, "auto_pickup"));

        server.command("Gabi", "/ilha habilidades alternar vein_miner");
        // vein_miner stays locked until level 4, and nothing is activated.
        assertTrue(said(server, "Gabi", "abilities.locked", "level", "4"));
        assertFalse(active(player, "vein_miner"));
        server.command("Gabi", "/ilha habilidades alternar voar");
        assertTrue(said(server, "Gabi", "abilities.not_found"));
    }

    private boolean active(Player player, String ability) {
        return server.call(() -> server.plugin().getAbilityService().isActive(player, island(server, player.getName()),
                server.plugin().getAbilityService().definition(ability)));
    }

    @Test
    void borderIsShownWithACooldownAndItsColourChosenFromTheMenu() {
        Player player = withIsland(server, "Hugo");
        // Clears the player's border so the non-null check below can only pass because of /ilha
        // borda.
        server.run(() -> player.setWorldBorder(null));
        server.command("Hugo", "/ilha borda");
        assertTrue(said(server, "Hugo", "border.updated"));
        assertNotNull(server.call(player::getWorldBorder));
        // The border sent to the player is 50 wide.
        assertEquals(50, server.call(() -> player.getWorldBorder().getSize()), 0.001);

        // Asking again right away is refused by the cooldown.
        server.command("Hugo", "/ilha borda");
        assertTrue(said(server, "Hugo", "border.cooldown"));

        server.command("Hugo", "/ilha bordas");
        // Slot 11 of the colours menu selects "verde".
        server.console("Hugo click 11");
        assertTrue(said(server, "Hugo", "border.selected"));
        assertEquals("verde", island(server, "Hugo").getSelectedBorder());
        // The purple border needs a permission the player lacks, so the selection stays verde.
        server.command("Hugo", "/ilha borda selecionar roxa");
        assertTrue(said(server, "Hugo", "border.no_permission"));
        assertEquals("verde", island(server, "Hugo").getSelectedBorder());
    }

    @Test
    void biomeChosenInTheMenuIsSavedAndPaintedOverTheIsland() {
        withIsland(server, "Iara");
        Island island = island(server, "Iara");
        Location center = server.call(() -> island.getCenter().toLocation());
        server.command("Iara", "/ilha biomas");
        // The island's first painting, started when it was made, may still run: then the choice
        // is refused, and it is tried again every 20 ticks.
        int[] ticks = {0};
        assertTrue(server.tickUntil(() -> {
            if (ticks[0]++ % 20 == 0) {
                server.console("Iara click 11");
            }
            return said(server, "Iara", "biome.selected", "biome", "Deserto");
        }, 10_000));
        assertTrue(server.tickUntil(() -> said(server, "Iara", "biome.applied"), 10_000));
        // The island stores the chosen biome per dimension, here for the dimension at the centre.
        assertEquals("desert", server.call(() -> island.getBiomeId(server.plugin().getDimensionService().dimensionAt(center))));
        // The world at the centre, at y 70, is painted as desert.
        assertEquals(Biome.DESERT, server.call(() -> center.getWorld().getBiome(center.getBlockX(), 70, center.getBlockZ())));
        assertTrue(slot(server, "Iara", 11).contains("Bioma atual"), slot(server, "Iara", 11));
    }

    @Test
    void settingFlagFlipsFromItsCategoryMenu() {
        withIsland(server, "Juca");
        server.command("Juca", "/ilha config");
        // Slot 19 opens the Geral settings category, where slot 12 is pvp.
        server.console("Juca click 19");
        assertEquals("Configuração: Geral", title(server, "Juca"));
        server.console("Juca click 12");
        assertTrue(said(server, "Juca", "settings.enabled", "setting", "pvp"));
        assertTrue(island(server, "Juca").setting("pvp", false));
        // The slot's lore now shows the flag as on.
        assertTrue(slot(server, "Juca", 12).contains("Ativado"), slot(server, "Juca", 12));
    }

    @Test
    void settingRulesDayAndNightExcludeEachOtherAndClosingVisitsEjectsVisitors() {
        withIsland(server, "Kaka");
        Island island = island(server, "Kaka");
        server.command("Kaka", "/ilha config");
        // After these clicks always_night is on and always_day off, so turning on one cleared the
        // other. The player's own time is 18,000 ticks, which is night.
        server.console("Kaka click 24");
        server.console("Kaka click 21");
        server.console("Kaka click 22");
        assertTrue(island.setting("always_night", false));
        assertFalse(island.setting("always_day", false));
        assertEquals(18_000L, server.call(() -> server.player("Kaka").getPlayerTime()));

        server.command("Kaka", "/ilha setvisit");
        Player visitor = server.join("Lia");
        server.command("Lia", "/ilha visitar Kaka");
        // Lia stands on the island after visiting.
        assertTrue(server.call(() -> island.contains(visitor.getLocation())));
        server.command("Kaka", "/ilha config");
        // Slot 21 and then slot 10 close the island to visits, which also moves Lia off the
        // island.
        server.console("Kaka click 21");
        server.console("Kaka click 10");
        assertFalse(island.isPublicIsland());
        assertFalse(server.call(() -> island.contains(visitor.getLocation())));
    }

    @Test
    void settingFlagNeedsTheFlagPermission() {
        Player player = withIsland(server, "Malu");
        server.command("Malu", "/ilha config");
        server.console("Malu click 19");
        // The permission is removed after the menu opens, so only the flag click is checked
        // against it.
        player.setPermission("pilhas.settings", false);
        server.console("Malu click 12");
        assertTrue(said(server, "Malu", "settings.flag_no_permission", "setting", "pvp", "permission", "pilhas.settings"));
        // The refused click leaves pvp off.
        assertFalse(island(server, "Malu").setting("pvp", false));
    }

    @Test
    void choicesAndBankBalanceSurviveARestart() {
        Player player = withIsland(server, "Luan");
        server.economy().setBalance(player.getUniqueId(), 1_000);
        // auto_pickup starts active, so this toggle turns it off. Then the red border is chosen,
        // 300 is deposited, and slots 19 and 14 turn on fly_on_island.
        server.command("Luan", "/ilha habilidades alternar auto_pickup");
        server.command("Luan", "/ilha borda selecionar vermelha");
        server.command("Luan", "/ilha depositar 300");
        server.command("Luan", "/ilha config");
        server.console("Luan click 19");
        server.console("Luan click 14");

        // The restart returns a new server object, which is used for every read below.
        TestServer restarted = server.restart();
        Player again = restarted.join("Luan");
        Island island = island(restarted, "Luan");
        assertEquals("vermelha", island.getSelectedBorder());
        assertEquals(300, island.getBank(), 0.001);
        assertTrue(island.setting("fly_on_island", false));
        // The toggled-off state of auto_pickup was kept across the restart.
        assertFalse(restarted.call(() -> restarted.plugin().getAbilityService().isActive(again, island,
                restarted.plugin().getAbilityService().definition("auto_pickup"))));
    }

    @Test
    void bankMovesMoneyBetweenWalletAndIsland() {
        Player player = withIsland(server, "Nina");
        Island island = island(server, "Nina");
        server.economy().setBalance(player.getUniqueId(), 5_000);
        // 5,000 minus 1,500 deposited plus 200 withdrawn leaves 3,700 in the wallet and 1,300 in
        // the bank.
        server.command("Nina", "/ilha depositar 1500");
        assertTrue(said(server, "Nina", "bank.deposit", "value", "1.500,00"));
        server.command("Nina", "/ilha sacar 200");
        assertTrue(said(server, "Nina", "bank.withdraw", "value", "200,00"));
        assertEquals(1_300, island.getBank(), 0.001);
        assertEquals(3_700, server.economy().getBalance(player.getUniqueId()), 0.001);
    }

    @Test
    void bankRefusesBadAmountsMissingMoneyAndTheLimitAndWithdrawsAtMostTheBalance() {
        Player player = withIsland(server, "Otto");
        Island island = island(server, "Otto");
        server.economy().setBalance(player.getUniqueId(), 2_000_000);
        // A non-numeric amount is refused before any money moves.
        server.command("Otto", "/ilha depositar dez");
        assertTrue(said(server, "Otto", "bank.invalid_amount"));
        server.command("Otto", "/ilha depositar");
        assertTrue(said(server, "Otto", "general.use", "usage", "/ilha depositar <valor|all>"));
        // 1,500,000 is over the bank limit even though the wallet holds 2,000,000.
        server.command("Otto", "/ilha depositar 1500000");
        assertTrue(said(server, "Otto", "bank.limit"));
        server.economy().setBalance(player.getUniqueId(), 100);
        // 500 is more than the 100 in the wallet; the bank stays at 0.
        server.command("Otto", "/ilha depositar 500");
        assertTrue(said(server, "Otto", "economy.no_money"));
        assertEquals(0, island.getBank(), 0.001);

        server.economy().setBalance(player.getUniqueId(), 1_000);
        server.command("Otto", "/ilha depositar 500");
        // Withdrawing 9,999 from a 500 balance takes only the 500, so the bank is back to 0 and
        // the wallet to 1,000.
        server.command("Otto", "/ilha sacar 9999");
        assertEquals(0, island.getBank(), 0.001);
        assertEquals(1_000, server.economy().getBalance(player.getUniqueId()), 0.001);
    }

    @Test
    void plainMemberMayDepositButNotWithdrawBuyUpgradesOrChangeSettings() {
        withIsland(server, "Sofia");
        Player member = server.join("Teo");
        member.setPermission("pilhas.antiexploit.bypass", true);
        server.command("Sofia", "/ilha convidar Teo");
        server.command("Teo", "/ilha aceitar");
        Island island = island(server, "Sofia");
        // Invite and accept made Teo a member.
        assertTrue(island.isMember(member.getUniqueId()));
        server.economy().setBalance(member.getUniqueId(), 20_000);

        // The deposit goes through (bank 100, wallet 19,900), while the withdrawal and the upgrade
        // are each refused with island.no_permission_island, hence the count of 2.
        server.command("Teo", "/ilha depositar 100");
        server.command("Teo", "/ilha sacar 50");
        server.command("Teo", "/ilha upgrade members");
        String refused = server.plugin().getLanguageService().get("island.no_permission_island");
        assertEquals(2, server.messages("Teo").stream().filter(refused::equals).count());
        assertEquals(100, island.getBank(), 0.001);
        assertEquals(19_900, server.economy().getBalance(member.getUniqueId()), 0.001);

        server.command("Teo", "/ilha config");
        server.console("Teo click 19");
        // A plain member's flag click is refused, and pvp stays off.
        server.console("Teo click 12");
        assertTrue(said(server, "Teo", "settings.no_permission"));
        assertFalse(island.setting("pvp", false));
    }

    @Test
    void bankMenuShowsTheBalanceAndTheHistory() {
        Player player = withIsland(server, "Pietra");
        server.economy().setBalance(player.getUniqueId(), 1_000);
        server.command("Pietra", "/ilha depositar 800");
        server.command("Pietra", "/ilha sacar 300");
        server.command("Pietra", "/ilha banco");
        // 800 deposited minus 300 withdrawn leaves 500, shown in slot 4.
        assertTrue(slot(server, "Pietra", 4).startsWith("Saldo: 500,00"), slot(server, "Pietra", 4));
        server.console("Pietra click 11");
        assertTrue(said(server, "Pietra", "bank.deposit_prompt"));
        // The bank menu is opened again before the history click.
        server.command("Pietra", "/ilha banco");
        server.console("Pietra click 13");
        assertEquals("Histórico do banco", title(server, "Pietra"));
        // The history lists the newest entry first: the withdrawal in slot 10, the deposit in slot
        // 11, and slot 12 empty with only two entries.
        assertTrue(slot(server, "Pietra", 10).startsWith("WITHDRAW | Valor: 300,00"), slot(server, "Pietra", 10));
        assertTrue(slot(server, "Pietra", 11).startsWith("DEPOSIT | Valor: 800,00"), slot(server, "Pietra", 11));
        assertEquals("", slot(server, "Pietra", 12));
    }

    @Test
    void rankingListsIslandsByLevelAndSwitchesCategory() {
        withIsland(server, "Quim");
        // Level 90,000 puts Quim above the other islands on the shared server, so it is #1.
        server.console("/ilhasadmin setlevel Quim 90000");
        try {
            // Rebuilds the cached top before the menu is opened.
            server.console("/ilhasadmin top");
            server.command("Quim", "/ilha top");
            assertEquals("Top: Top Nível", title(server, "Quim"));
            assertTrue(slot(server, "Quim", 10).startsWith("#1 Quim"), slot(server, "Quim", 10));
            assertTrue(slot(server, "Quim", 10).contains("Nível: 90000"), slot(server, "Quim", 10));
            // Slot 48 switches the ranking to the bank category.
            server.console("Quim click 48");
            assertEquals("Top: Top Banco", title(server, "Quim"));
        } finally {
            // Other rankings in the shared server must not find this island on top.
            server.console("/ilhasadmin setlevel Quim 1");
            server.console("/ilhasadmin top");
        }
    }
}
