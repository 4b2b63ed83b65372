/*
 * Drives member management through the shared test server, using typed chat commands and menu
 * clicks. It then checks the last reply each player received, the in-memory Island and the rows in
 * the plug-in's SQLite tables. Nothing in this class resets players or islands between tests, so
 * each test uses player names that no other test uses. islandWith builds an island and invites and
 * accepts each member in turn. role reads the role column straight from the database, so role
 * assertions prove a change was stored and not just held in memory.
 */
package br.com.bravotia.p_ilhas.island;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import br.com.bravotia.p_ilhas.TestServer;
import org.junit.jupiter.api.Test;

/** Jobs 15-20: inviting, kicking and leaving, roles and their permissions, transfer, coop. */
class MembersTest {

    /**
     * The single server instance returned by TestServer.shared(), reused by every test here and by
     * the other test classes that call it.
     */
    private final TestServer server = TestServer.shared();

    /** The owner's island with the other players joined as members by invite. */
    private Island islandWith(String owner, String... members) {
        // Joins the owner and waits up to 400 ticks for the classic island, failing the test if
        // none appears.
        Island island = Islands.create(server, owner);
        for (String member : members) {
            // Each member joins before being invited, because the invite command looks the name up
            // among players the server knows. An unknown name gets the offline reply instead (see
            // inviteRulesAndDecline).
            Islands.join(server, member);
            server.command(owner, "/ilha convidar " + member);
            server.command(member, "/ilha aceitar");
        }
        return island;
    }

    /**
     * Returns null when the player has no row in island_members. The kick and leave test relies on
     * this to prove the row was deleted.
     */
    private String role(Island island, String name) {
        // Islands.query binds the Island as its id and the UUID as its string form.
        return Islands.query(server, "SELECT role FROM island_members WHERE island_id = ? AND uuid = ?", island, uuid(name));
    }

    private UUID uuid(String name) {
        return server.player(name).getUniqueId();
    }

    @Test
    void inviteThenAcceptJoinsAsMember() {
        // With no member names, islandWith only creates the island. The invite and accept steps
        // are then done by hand so each reply can be checked.
        Island island = islandWith("Host1");
        Islands.join(server, "Guest1");
        server.command("Host1", "/ilha convidar Guest1");
        // Host1 appears twice in the reply: once as the inviter and once as the island's name.
        assertEquals("[P_Ilhas] Host1 convidou você para a ilha Host1. Use /ilha aceitar ou /ilha recusar.", Islands.last(server, "Guest1"));
        server.command("Guest1", "/ilha aceitar");
        assertEquals("[P_Ilhas] Você entrou na ilha Host1.", Islands.last(server, "Guest1"));
        // Equality with the owner's island shows the guest now resolves to the same island.
        assertEquals(island, Islands.of(server, "Guest1"));
        assertEquals("MEMBRO", role(island, "Guest1"));
    }

    @Test
    void inviteRulesAndDecline() {
        // The owner plus two members already fill the island under this server's configuration.
        // The Guest4 invite below depends on that.
        islandWith("Host2", "Guest2", "Guest3");
        server.command("Host2", "/ilha convidar");
        assertEquals("[P_Ilhas] Uso: /ilha convidar <jogador>", Islands.last(server, "Host2"));
        // Ninguem is a name no test has joined, so the lookup finds nobody.
        server.command("Host2", "/ilha convidar Ninguem");
        assertEquals("[P_Ilhas] Jogador offline ou não encontrado.", Islands.last(server, "Host2"));
        Islands.join(server, "Guest4");
        server.command("Host2", "/ilha convidar Guest4");
        assertEquals("[P_Ilhas] A ilha atingiu o limite de membros.", Islands.last(server, "Host2"));
        // Guest3 joined as MEMBRO, and that role may not invite.
        server.command("Guest3", "/ilha convidar Guest4");
        assertEquals("[P_Ilhas] Você não pode convidar jogadores.", Islands.last(server, "Guest3"));
        // A second island, with no members, gives Guest4 a pending invite it can decline.
        Islands.create(server, "Host3");
        server.command("Host3", "/ilha convidar Guest4");
        server.command("Guest4", "/ilha recusar");
        assertEquals("[P_Ilhas] Convite recusado.", Islands.last(server, "Guest4"));
        // After declining, no invite is pending, so accepting fails and Guest4 stays without an
        // island.
        server.command("Guest4", "/ilha aceitar");
        assertEquals("[P_Ilhas] Você não tem convites pendentes.", Islands.last(server, "Guest4"));
        assertNull(Islands.of(server, "Guest4"));
        // Away1 joins and quits so it is a known but offline player.
        Islands.join(server, "Away1");
        server.quit("Away1");
        // The number of messages Away1 has so far. It is compared after the invite to show an
        // offline invitee receives no message.
        int heard = server.messages("Away1").size();
        // Offline invites are switched on for this one command only. The finally block removes the
        // key again, so later tests on the shared server do not inherit it.
        server.run(() -> server.plugin().getConfig().set("members.allow_offline_invites", true));
        try {
            server.command("Host3", "/ilha convidar Away1");
        } finally {
            server.run(() -> server.plugin().getConfig().set("members.allow_offline_invites", null));
        }
        assertEquals("[P_Ilhas] Convite enviado para Away1.", Islands.last(server, "Host3"));
        assertEquals(heard, server.messages("Away1").size());
    }

    @Test
    void kickRemovesAMemberAndLeaveRemovesOneself() {
        Island island = islandWith("Host4", "Guest5", "Guest6");
        // Guest5, a plain member, tries to kick a fellow member and is refused by the role check.
        server.command("Guest5", "/ilha expulsar Guest6");
        assertEquals("[P_Ilhas] Seu cargo não permite isso nesta ilha.", Islands.last(server, "Guest5"));
        server.command("Host4", "/ilha expulsar Guest5");
        assertEquals("[P_Ilhas] Guest5 foi expulso da ilha.", Islands.last(server, "Host4"));
        // The kick clears both the in-memory membership and the database row.
        assertNull(Islands.of(server, "Guest5"));
        assertNull(role(island, "Guest5"));
        server.command("Guest6", "/ilha sair");
        assertEquals("[P_Ilhas] Você saiu da ilha.", Islands.last(server, "Guest6"));
        assertNull(role(island, "Guest6"));
        // The owner cannot leave; ownership has to be transferred first.
        server.command("Host4", "/ilha sair");
        assertEquals("[P_Ilhas] O dono não pode sair da ilha. Transfira ou delete a ilha.", Islands.last(server, "Host4"));
    }

    @Test
    void changeRoleByCommandAndRankRules() {
        Island island = islandWith("Host5", "Guest7", "Guest8");
        server.command("Host5", "/ilha cargo Guest7 GERENTE");
        assertEquals("[P_Ilhas] Cargo de Guest7 alterado para GERENTE.", Islands.last(server, "Host5"));
        assertEquals("GERENTE", role(island, "Guest7"));
        // DONO is rejected as a target role; ownership moves through /ilha transferir instead (see
        // transferOwnershipNeedsConfirmation).
        server.command("Host5", "/ilha cargo Guest7 DONO");
        assertEquals("[P_Ilhas] Cargo inválido.", Islands.last(server, "Host5"));
        // Raises Guest7 to CO_DONO without checking the reply. The next two commands test the rank
        // rules from that position.
        server.command("Host5", "/ilha cargo Guest7 CO_DONO");
        // Guest7, now CO_DONO, gets past the role-permission check but is refused for this target
        // and rank. That reply differs from the one a plain member gets just below.
        server.command("Guest7", "/ilha cargo Guest8 CO_DONO");
        assertEquals("[P_Ilhas] Você não pode gerenciar este membro.", Islands.last(server, "Guest7"));
        server.command("Guest8", "/ilha cargo Guest7 MEMBRO");
        assertEquals("[P_Ilhas] Seu cargo não permite isso nesta ilha.", Islands.last(server, "Guest8"));
        // Neither refused change reached the database.
        assertEquals("CO_DONO", role(island, "Guest7"));
        assertEquals("MEMBRO", role(island, "Guest8"));
    }

    @Test
    void changeRoleAndRolePermissionFromTheMenus() {
        Island island = islandWith("Host6", "Guest9");
        server.command("Host6", "/ilha membros");
        // In the members menu, clicking the item named Guest9 opens its view, and the GERENTE item
        // there sets the role.
        Islands.click(server, "Host6", "Guest9");
        Islands.click(server, "Host6", "GERENTE");
        assertEquals("GERENTE", role(island, "Guest9"));
        // Guest9 goes home first, because creating a warp requires standing on the island (see
        // warpNameLocationAndLimitRules).
        server.command("Guest9", "/ilha home");
        server.command("Guest9", "/ilha setwarp mina");
        assertTrue(island.getWarps().containsKey("mina"));
        server.command("Host6", "/ilha membros");
        Islands.click(server, "Host6", "Guest9");
        // Opens the permission toggles for the member's current role and switches SET_WARP off for
        // GERENTE on this island.
        Islands.click(server, "Host6", "Permissões do cargo atual");
        Islands.click(server, "Host6", "SET_WARP");
        assertEquals("[P_Ilhas] SET_WARP desativada para GERENTE.", Islands.last(server, "Host6"));
        // The override is stored in island_role_permissions as the text 0.
        assertEquals("0", Islands.query(server, "SELECT value FROM island_role_permissions WHERE island_id = ? AND role = 'GERENTE' AND permission = 'SET_WARP'",
                island));
        // With the permission off, the same member is refused and no warp is created.
        server.command("Guest9", "/ilha setwarp loja");
        assertEquals("[P_Ilhas] Seu cargo não permite isso nesta ilha.", Islands.last(server, "Guest9"));
        assertFalse(island.getWarps().containsKey("loja"));
    }

    @Test
    void transferOwnershipNeedsConfirmation() {
        Island island = islandWith("Host7", "Guest10");
        // Confirming before any transfer was requested finds nothing pending.
        server.command("Host7", "/ilha transferir confirmar");
        assertEquals("[P_Ilhas] Nenhuma transferência pendente.", Islands.last(server, "Host7"));
        // Estranho never joined and is not a member of the island.
        server.command("Host7", "/ilha transferir Estranho");
        assertEquals("[P_Ilhas] Membro não encontrado.", Islands.last(server, "Host7"));
        // The request alone changes nothing: Host7 stays owner until the transfer is confirmed.
        server.command("Host7", "/ilha transferir Guest10");
        assertEquals(uuid("Host7"), island.getOwner());
        server.command("Host7", "/ilha transferir confirmar");
        assertEquals("[P_Ilhas] A ilha foi transferida.", Islands.last(server, "Host7"));
        // After confirmation, the in-memory owner, the islands.owner column and both roles all
        // change. The new owner becomes DONO and the old owner drops to CO_DONO.
        assertEquals(uuid("Guest10"), island.getOwner());
        assertEquals(uuid("Guest10").toString(), Islands.query(server, "SELECT owner FROM islands WHERE id = ?", island));
        assertEquals("DONO", role(island, "Guest10"));
        assertEquals("CO_DONO", role(island, "Host7"));
        // Host7 is no longer owner, so the owner-only delete is refused.
        server.command("Host7", "/ilha deletar confirmar");
        assertEquals("[P_Ilhas] Somente o dono da ilha pode fazer isso.", Islands.last(server, "Host7"));
    }

    @Test
    void grantListAndRevokeCoop() {
        // Guest11 is made a member so the coop command can be tried both on a member and by a
        // member.
        Island island = islandWith("Host8", "Guest11");
        Islands.join(server, "Coop1");
        server.command("Host8", "/ilha coop Coop1");
        assertEquals("[P_Ilhas] Coop1 agora é coop da sua ilha.", Islands.last(server, "Host8"));
        // The reply names the island and then its owner, which are both Host8 here.
        assertEquals("[P_Ilhas] Você agora é coop da ilha Host8 de Host8.", Islands.last(server, "Coop1"));
        // Checks the coop service directly, not only the reply.
        assertTrue(server.plugin().getCoopService().isCoop(island, uuid("Coop1")));
        server.command("Host8", "/ilha coops");
        assertEquals("[P_Ilhas] Coops: Coop1", Islands.last(server, "Host8"));
        server.command("Host8", "/ilha coop Guest11");
        assertEquals("[P_Ilhas] Este jogador já é membro da ilha.", Islands.last(server, "Host8"));
        // A plain member is refused; only the owner manages coops.
        server.command("Guest11", "/ilha coop Coop1");
        assertEquals("[P_Ilhas] Somente o dono pode gerenciar coops.", Islands.last(server, "Guest11"));
        server.command("Host8", "/ilha descoop Coop1");
        assertEquals("[P_Ilhas] Coop1 não é mais coop.", Islands.last(server, "Host8"));
        server.command("Host8", "/ilha coops");
        // With no coops left, the list prints a dash.
        assertEquals("[P_Ilhas] Coops: -", Islands.last(server, "Host8"));
    }

    @Test
    void coopEndsWhenTheGranterQuitsAndTheCoopIsSentOff() {
        Island island = islandWith("Host9");
        Islands.join(server, "Coop2");
        server.command("Host9", "/ilha coop Coop2");
        // Coop2 is placed at the island home, so leaving the island can be observed afterwards.
        server.run(() -> server.player("Coop2").teleport(island.getHome().toLocation()));
        assertTrue(server.call(() -> island.contains(server.player("Coop2").getLocation())));
        // The granter quitting ends the coop, sends Coop2 a message and moves it off the island.
        server.quit("Host9");
        assertFalse(server.plugin().getCoopService().isCoop(island, uuid("Coop2")));
        assertEquals("[P_Ilhas] O dono da ilha saiu; seu acesso coop terminou.", Islands.last(server, "Coop2"));
        assertFalse(server.call(() -> island.contains(server.player("Coop2").getLocation())));
    }
}
