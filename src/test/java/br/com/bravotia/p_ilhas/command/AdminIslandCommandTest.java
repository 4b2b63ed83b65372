/*
 * Drives /ilhasadmin subcommands from the console and from players against islands the AdminSteps
 * helpers create, and checks both the printed replies and the island state. Island state is read
 * through read and check on the server thread. Commands that clear blocks (delete, reset, area
 * clear) are checked by first placing a stone block inside the island and then polling with
 * tickUntil until it becomes air. The per-test narrowing of the clear settings in AdminSteps keeps
 * those waits short. Every test uses its own player names, so islands left by other tests cannot
 * match.
 */
package br.com.bravotia.p_ilhas.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandRole;
import br.com.bravotia.p_ilhas.island.IslandStatus;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** /ilhasadmin on one island: create, delete, reset, level and XP, upgrades, missions, border, settings, lock, members, area. */
class AdminIslandCommandTest extends AdminSteps {

    /** Puts a stone block inside the player's island and returns where it is. */
    private Location stoneOn(Island island) {
        return server.call(() -> {
            // A fixed offset from the island centre, three out on x and z and five down. The AIR
            // assertions later only hold if this block lies inside the region the clears sweep.
            Location at = island.getCenter().toLocation().add(3, -5, 3);
            at.getBlock().setType(Material.STONE);
            return at;
        });
    }

    private Material typeAt(Location at) {
        return server.call(() -> at.getBlock().getType());
    }

    @Test
    void createMakesAnIslandForAnOnlinePlayerOnly() {
        join("AcNewOwner", false);
        // A successful create prints nothing to the console; the island appears on a later tick,
        // hence the poll for up to 400 ticks.
        assertTrue(console("/ilhasadmin criar AcNewOwner").isEmpty());
        assertTrue(server.tickUntil(() -> of("AcNewOwner") != null, 400));
        assertEquals(IslandStatus.READY, read("AcNewOwner", Island::getStatus));
        // Only an online player can receive an island; an unknown name is refused at once.
        assertTrue(console("/ilhasadmin criar AcNobodyHere").contains("Jogador offline ou não encontrado."));
        assertTrue(console("/ilhasadmin criar").contains("Uso: /ilhasadmin criar <jogador> [schematic]"));
        join("AcBadSchem", false);
        // An unknown schematic is not reported on the console; the error goes to the target
        // player. After 20 ticks that player still has no island.
        console("/ilhasadmin criar AcBadSchem semmodelo");
        server.tick(20);
        assertNull(of("AcBadSchem"));
        assertTrue(String.join("\n", server.messages("AcBadSchem")).contains("Modelo de ilha não encontrado."));
    }

    @Test
    void deleteRemovesTheIslandWithItsBlocks() {
        Island island = island("AcDeleted");
        Location stone = stoneOn(island);
        assertEquals(Material.STONE, typeAt(stone));
        // Deletion runs over many ticks; consoleAwait waits up to 6000 ticks for a printed line
        // starting with the confirmation.
        assertTrue(consoleAwait("/ilhasadmin deletar AcDeleted", "[P_Ilhas] Ilha deletada.", 6000));
        assertNull(of("AcDeleted"));
        assertEquals(Material.AIR, typeAt(stone));
        // A second delete of the same player finds nothing to delete.
        assertTrue(console("/ilhasadmin deletar AcDeleted").contains("Ilha não encontrada."));
    }

    @Test
    void subcommandsNeedTheirOwnNodesAndPlayersTheFlagNode() {
        island("AcKept");
        Player mod = join("AcKeptMod", false);
        server.run(() -> {
            mod.setPermission("pilhas.admin.delete", true);
            mod.setPermission("pilhas.admin.settings", true);
        });
        // The mod holds pilhas.admin.delete, yet forcedelete is refused. Each subcommand checks
        // its own node rather than sharing one.
        assertTrue(typed("AcKeptMod", "/ilhasadmin forcedelete AcKept").contains("Você não tem permissão."));
        assertTrue(typed("AcKeptMod", "/ilhasadmin setlevel AcKept 9").contains("Você não tem permissão."));
        // The refused setlevel left the level at its starting value of 1.
        assertEquals(1, read("AcKept", Island::getLevel));
        // deletar itself is allowed with pilhas.admin.delete, so the missing argument reaches the
        // usage text instead of a denial.
        assertTrue(typed("AcKeptMod", "/ilhasadmin deletar").contains("Uso: /ilhasadmin deletar <jogador>"));
        server.run(() -> mod.setPermission("pilhas.settings", false));
        // Beyond pilhas.admin.settings, changing a flag also needs the player flag node
        // pilhas.settings; without it the exact refusal is sent and pvp stays off.
        assertEquals("[P_Ilhas] Você precisa de pilhas.settings para alterar pvp.", typed("AcKeptMod", "/ilhasadmin setting AcKept pvp true"));
        assertFalse(check("AcKept", island -> island.setting("pvp", false)));
        server.run(() -> mod.setPermission("pilhas.settings", true));
        typed("AcKeptMod", "/ilhasadmin setting AcKept pvp true");
        assertTrue(check("AcKept", island -> island.setting("pvp", false)));
    }

    @Test
    void resetByAnAdminIgnoresTheQuotaAndRebuildsTheIsland() {
        Island island = island("AcReset");
        join("AcResetAdmin", true);
        // Setting the reset quota to 0 first means the reset below only succeeds if an admin reset
        // ignores the quota.
        console("/ilhasadmin resetlimit AcReset set 0");
        Location stone = stoneOn(island);
        // From the console this line only yields the usage text, so the reset is issued by the op
        // player on the next line.
        assertTrue(console("/ilhasadmin resetar AcReset").contains("Uso: /ilhasadmin resetar <jogador> [schematic]"));
        typed("AcResetAdmin", "/ilhasadmin resetar AcReset");
        // A reset counts as done only when the island is READY again and the stone placed before
        // it has been cleared, within 8000 ticks.
        assertTrue(server.tickUntil(() -> read("AcReset", Island::getStatus) == IslandStatus.READY && typeAt(stone) == Material.AIR, 8000));
    }

    @Test
    void schematicAndResetLimitAreStored() {
        island("AcQuota");
        // A known schematic id is stored on the island; an unknown one is rejected with no change.
        assertTrue(console("/ilhasadmin schematic AcQuota nether").contains("Alteração salva."));
        assertEquals("nether", read("AcQuota", Island::getSchematicId));
        assertTrue(console("/ilhasadmin schematic AcQuota lua").contains("Modelo de ilha não encontrado."));
        console("/ilhasadmin resetlimit AcQuota set 2");
        console("/ilhasadmin resetlimit AcQuota add 3");
        // set 2 then add 3 leaves an override of 2 + 3 = 5.
        assertEquals(5, read("AcQuota", Island::getResetLimitOverride));
        assertTrue(console("/ilhasadmin resetlimit AcQuota info").contains("Override: 5"));
        server.run(() -> of("AcQuota").setResetsUsed(2));
        // reset removes the override entirely (null, not 0) and zeroes the used-reset count of 2
        // set just before.
        console("/ilhasadmin resetlimit AcQuota reset");
        assertNull(read("AcQuota", Island::getResetLimitOverride));
        assertEquals(0, read("AcQuota", Island::getResetsUsed));
        assertTrue(console("/ilhasadmin resetlimit AcQuota set").contains("Uso: /ilhasadmin resetlimit <jogador> set <quantia>"));
        assertTrue(console("/ilhasadmin resetlimit AcQuota dobrar").contains("Uso: /ilhasadmin resetlimit <jogador> <info|set|add|reset> [quantia]"));
    }

    @Test
    void levelAndXpAreSetWithTheLevelDerivedFromXp() {
        island("AcLevels");
        // A fractional level is accepted and stored without its fraction: 5.7 becomes 5.
        console("/ilhasadmin setlevel AcLevels 5.7");
        assertEquals(5, read("AcLevels", Island::getLevel));
        console("/ilhasadmin addxp AcLevels 450");
        assertEquals(450L, read("AcLevels", Island::getXp));
        // The level follows XP, not the earlier setlevel. XP went from 0 to 450, which yields
        // level 3 even though the level had been set to 5.
        assertEquals(3, read("AcLevels", Island::getLevel));
        console("/ilhasadmin setxp AcLevels 2500");
        // setxp replaces the total; 2500 XP yields level 6.
        assertEquals(6, read("AcLevels", Island::getLevel));
        console("/ilhasadmin removexp AcLevels 9000");
        assertEquals(0L, read("AcLevels", Island::getXp));
        // Removing more than the island has stops at 0 XP instead of going negative. The level
        // falls back to 1.
        assertEquals(1, read("AcLevels", Island::getLevel));
        // A negative XP amount and a non-numeric level are both rejected as invalid numbers.
        assertTrue(console("/ilhasadmin setxp AcLevels -5").contains("Número inválido."));
        assertTrue(console("/ilhasadmin setlevel AcLevels muito").contains("Número inválido."));
        assertTrue(console("/ilhasadmin addxp AcLevels").contains("Uso: /ilhasadmin addxp <jogador> <quantia>"));
        assertTrue(console("/ilhasadmin setlevel AcNoIsland 3").contains("Ilha não encontrada."));
    }

    @Test
    void upgradesAreSetClampedAndReset() {
        island("AcUpgrades");
        console("/ilhasadmin setupgrade AcUpgrades members 9");
        // Asking for level 9 stores 3, the highest the members upgrade allows here.
        assertEquals(3, read("AcUpgrades", island -> island.getUpgradeLevel("members")));
        console("/ilhasadmin setupgrade AcUpgrades border 2");
        // The border upgrade changes the border size as well; level 2 gives a size of 100.
        assertEquals(100, read("AcUpgrades", Island::getBorderSize));
        console("/ilhasadmin resetupgrade AcUpgrades members");
        assertEquals(1, read("AcUpgrades", island -> island.getUpgradeLevel("members")));
        console("/ilhasadmin resetupgrades AcUpgrades");
        // resetupgrades puts every upgrade back to level 1, including border.
        assertEquals(1, read("AcUpgrades", island -> island.getUpgradeLevel("border")));
        assertTrue(console("/ilhasadmin setupgrade AcUpgrades asas 2").contains("Melhoria não encontrada."));
    }

    @Test
    void missionsAreCompletedProgressedAndReset() {
        island("AcMissions");
        console("/ilhasadmin progressoMissao AcMissions plant_farmer 5");
        assertEquals(5L, read("AcMissions", island -> island.getMissionProgress("plant_farmer")));
        assertFalse(check("AcMissions", island -> island.isMissionCompleted("plant_farmer")));
        console("/ilhasadmin progressoMissao AcMissions plant_farmer 80");
        // Setting progress to 80 stores 16 and marks the mission completed. Progress is capped at
        // 16, the point at which it counts as done.
        assertEquals(16L, read("AcMissions", island -> island.getMissionProgress("plant_farmer")));
        assertTrue(check("AcMissions", island -> island.isMissionCompleted("plant_farmer")));
        console("/ilhasadmin resetarMissao AcMissions plant_farmer");
        assertFalse(check("AcMissions", island -> island.isMissionCompleted("plant_farmer")));
        // The accented subcommand name is accepted as well as completarMissao, which the last line
        // uses.
        console("/ilhasadmin completarMissão AcMissions plant_farmer");
        assertTrue(check("AcMissions", island -> island.isMissionCompleted("plant_farmer")));
        console("/ilhasadmin resetarMissoes AcMissions");
        assertTrue(check("AcMissions", island -> island.getCompletedMissions().isEmpty()));
        assertTrue(console("/ilhasadmin completarMissao AcMissions voar").contains("Missão não encontrada."));
    }

    @Test
    void borderStyleAndSizeAreSaved() {
        island("AcBorder");
        // darborda stores the border style by id; setborda with an unknown id is refused.
        console("/ilhasadmin darborda AcBorder verde");
        assertEquals("verde", read("AcBorder", Island::getSelectedBorder));
        assertTrue(console("/ilhasadmin setborda AcBorder roxa").contains("Borda não encontrada."));
        console("/ilhasadmin setborder AcBorder 80");
        assertEquals(80, read("AcBorder", Island::getBorderSize));
        console("/ilhasadmin setborder AcBorder 3");
        // A size below the floor is raised: asking for 3 gives 10.
        assertEquals(10, read("AcBorder", Island::getBorderSize));
    }

    @Test
    void settingsAndNameAreSavedWithTheirPairedFlags() {
        island("AcSettings");
        console("/ilhasadmin setting AcSettings pvp true");
        assertTrue(check("AcSettings", island -> island.setting("pvp", false)));
        console("/ilhasadmin setting AcSettings always_day true");
        console("/ilhasadmin setting AcSettings always_night true");
        // always_day and always_night are exclusive: turning night on switched day off.
        assertFalse(check("AcSettings", island -> island.setting("always_day", true)));
        console("/ilhasadmin setting AcSettings visitors false");
        // visitors is paired with public_island: setting it false also clears that setting and
        // isPublicIsland.
        assertFalse(check("AcSettings", Island::isPublicIsland));
        assertFalse(check("AcSettings", island -> island.setting("public_island", true)));
        assertTrue(console("/ilhasadmin settings AcSettings").contains("- pvp: true"));
        console("/ilhasadmin nome AcSettings Ilha Azul");
        // The name argument keeps its spaces, so two words become one name.
        assertEquals("Ilha Azul", read("AcSettings", Island::getName));
        assertTrue(console("/ilhasadmin nome AcSettings").contains("Uso: /ilhasadmin nome <jogador> <nome>"));
    }

    @Test
    void lockEjectsVisitorsAndUnlockMakesTheIslandReady() {
        Island island = island("AcLocked");
        Player visitor = join("AcLockVisitor", false);
        server.run(() -> visitor.teleport(island.getHome().toLocation()));
        console("/ilhasadmin lock AcLocked");
        assertEquals(IslandStatus.LOCKED, read("AcLocked", Island::getStatus));
        // Locking moves visitors out; the visitor placed at the home is no longer inside the
        // island.
        assertFalse(server.call(() -> island.contains(visitor.getLocation())));
        console("/ilhasadmin unlock AcLocked");
        assertEquals(IslandStatus.READY, read("AcLocked", Island::getStatus));
        // unlock sets the status back to READY and clears the locked flag.
        assertFalse(check("AcLocked", Island::isLocked));
    }

    @Test
    void membersAreAddedGivenRolesRemovedAndOwnershipTransferred() {
        island("AcCrewOwner");
        Player mate = join("AcCrewMate", false);
        // The owner role cannot be granted through addmembro.
        assertTrue(console("/ilhasadmin addmembro AcCrewOwner AcCrewMate DONO").contains("Cargo inválido."));
        console("/ilhasadmin addmembro AcCrewOwner AcCrewMate MEMBRO");
        assertEquals(IslandRole.MEMBRO, read("AcCrewOwner", island -> island.getRole(mate.getUniqueId())));
        console("/ilhasadmin setcargo AcCrewOwner AcCrewMate CO_DONO");
        assertEquals(IslandRole.CO_DONO, read("AcCrewOwner", island -> island.getRole(mate.getUniqueId())));
        // The owner is not treated as a removable member.
        assertTrue(console("/ilhasadmin removemembro AcCrewOwner AcCrewOwner").contains("Membro não encontrado."));
        // The owner's own role cannot be changed, and it is still DONO afterwards.
        assertTrue(console("/ilhasadmin setcargo AcCrewOwner AcCrewOwner MEMBRO").contains("Cargo inválido."));
        assertEquals(IslandRole.DONO, read("AcCrewOwner", island -> island.getRole(island.getOwner())));
        console("/ilhasadmin transferir AcCrewOwner AcCrewMate");
        // After the transfer, the mate's island is the same one and the mate is its owner.
        assertEquals(mate.getUniqueId(), read("AcCrewMate", Island::getOwner));
        console("/ilhasadmin removemembro AcCrewMate AcCrewOwner");
        // Removing the former owner leaves that player with no island at all.
        assertNull(of("AcCrewOwner"));
    }

    @Test
    void clearAreaWipesTheBlocksAndLeavesTheIslandReady() {
        Island island = island("AcCleared");
        Location stone = stoneOn(island);
        // Only output printed after this point is searched, so a confirmation left by an earlier
        // test cannot match.
        int before = server.output().size();
        console("/ilhasadmin limpararea AcCleared");
        // The island is already RESETTING when the command returns; the clear itself runs on later
        // ticks.
        assertEquals(IslandStatus.RESETTING, read("AcCleared", Island::getStatus));
        assertTrue(server.tickUntil(() -> server.output().subList(before, server.output().size()).contains("[P_Ilhas] Alteração salva."), 6000));
        assertEquals(Material.AIR, typeAt(stone));
        // Once the clear is saved, the stone is gone and the status is back to READY.
        assertEquals(IslandStatus.READY, read("AcCleared", Island::getStatus));
    }
}
