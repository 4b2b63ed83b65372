/*
 * Plays full market flows the way players and the console would: linking a chest, posting buy
 * orders, accepting, collecting, cancelling, paying debt and admin review. Results are then
 * checked through MarketService, the economy and chest contents. IslandPlay creates the islands
 * and ticks the server until the expected reply appears, so asynchronous replies are awaited
 * rather than assumed. Orders are located by the buyer's UUID in openOrders. Once an order is
 * settled or closed, order(id) no longer returns it, which the tests read as a null status.
 */
package br.com.bravotia.p_ilhas.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;

import br.com.bravotia.p_ilhas.island.Island;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class MarketTest {

    /**
     * Wraps the shared test server, so islands and economy balances created here stay visible to
     * later tests; each test therefore uses its own player names.
     */
    private final IslandPlay play = new IslandPlay();

    private MarketService market() {
        // Fetched on every call rather than cached, so each assertion reads the plugin's current
        // service.
        return play.server.plugin().getMarketService();
    }

    private UUID id(String name) {
        return play.server.player(name).getUniqueId();
    }

    /** Island with its starter chest linked to the market. */
    private Island trader(String name) {
        // play.island leaves the player one block above the starter chest looking down, which is
        // why /ilha mercado bau links that chest without any aiming.
        Island island = play.island(name);
        play.expect(name, "/ilha mercado bau", "Baú vinculado ao mercado.");
        return island;
    }

    /** The buyer posts an order and returns its id. */
    private long order(String buyer, String line) {
        play.expect(buyer, "/ilha mercado criar " + line, "criado");
        // A buyer may have several open orders, so the largest id carrying their UUID is taken as
        // the one just posted; orElseThrow fails the test if none exists.
        return market().openOrders().stream().filter(order -> order.buyerId().equals(id(buyer))).mapToLong(MarketOrder::id).max().orElseThrow();
    }

    private void stock(Island island, Material material, int amount) {
        // Items go straight into the starter chest, the chest that trader links to the market.
        play.server.run(() -> play.chest(island).getInventory().addItem(new ItemStack(material, amount)));
    }

    private MarketOrderStatus status(long order) {
        // Null means the order is no longer returned by the service, as after settlement or
        // closing.
        return market().order(order).map(MarketOrder::status).orElse(null);
    }

    @Test
    void job40_marketMenuProfileContractsAndHistory() {
        play.island("Mk40");
        play.server.command("Mk40", "/ilha mercado");
        // menu renders the title, then one line per named item as name followed by " | " and each
        // lore line, so this checks the profile item comes first.
        assertTrue(play.menu("Mk40").startsWith("Mercado\nSeu perfil | Reputação: 0 (mínimo 0)"), play.menu("Mk40"));
        // A balance of 12.5 is shown as "12,50", with a comma as decimal separator and two places.
        play.server.economy().setBalance(id("Mk40"), 12.5);
        play.server.command("Mk40", "/ilha mercado status");
        // The raw messages keep colour codes, hence the expected "§f", "§c" and "§a" prefixes.
        String profile = String.join("\n", play.server.messages("Mk40"));
        assertTrue(profile.contains("Saldo: §f12,50") && profile.contains("Baú vinculado: §cNão") && profile.contains("Acesso: §aLiberado"), profile);
        play.server.command("Mk40", "/ilha mercado contratos");
        assertTrue(play.menu("Mk40").startsWith("Meus contratos\nNenhum contrato ativo."));
        play.server.command("Mk40", "/ilha mercado historico");
        // The history menu appears only after some ticks, so it is awaited for up to 200 ticks
        // instead of read at once.
        play.assertTrue(() -> play.menu("Mk40").startsWith("Histórico do mercado"), 200);
        // vender is not a subcommand, so the reply is the usage line listing the valid ones.
        play.expect("Mk40", "/ilha mercado vender", "/ilha mercado processar | regularizar | status | meus | historico");
    }

    @Test
    void job41_linkProtectAndUnlinkTheChestLookedAt() {
        Island island = play.island("Mk41");
        // From nine blocks up the chest is not found as the looked-at block, so linking is refused
        // until the player is moved back to one block above.
        play.lookAtChest("Mk41", 9);
        play.expect("Mk41", "/ilha mercado bau", "Olhe para um baú da sua ilha.");
        play.lookAtChest("Mk41", 1);
        play.server.command("Mk41", "/ilha mercado");
        // Slot 23 of the market menu performs the same link as /ilha mercado bau.
        play.expectClick("Mk41", 23, "Baú vinculado ao mercado.");
        assertTrue(market().chestLink(island.getId()).isPresent());
        // The chest sits two blocks from the centre on x and z; the console break below targets
        // that column at height 100 and must come back cancelled.
        int x = (int) Math.floor(island.getCenter().x()) + 2;
        int z = (int) Math.floor(island.getCenter().z()) + 2;
        play.expectConsole("Mk41 break " + x + " 100 " + z, "cancelled");
        assertTrue(play.server.messages("Mk41").getLast().contains("Este baú está vinculado ao mercado. Desvincule-o antes."));
        play.expect("Mk41", "/ilha mercado desvincular", "Baú desvinculado.");
        assertTrue(market().chestLink(island.getId()).isEmpty());
        assertFalse(play.server.call(() -> market().isLinkedBlock(play.chest(island).getBlock())));
        // Mk41 now stands over another player's starter chest, which is refused as not being on
        // their own island.
        play.lookAtChest("Mk41", play.island("Mk41n"), 1);
        play.expect("Mk41", "/ilha mercado bau", "O baú precisa estar na sua ilha.");
    }

    @Test
    void job42_postOrdersByMaterialAndFromTheHand() {
        trader("Mk42");
        play.server.join("Mk42w");
        long diamonds = order("Mk42", "DIAMOND 5 100");
        // The watching player receives the broadcast for the new order, with the material
        // lowercased and the price as "100,00".
        assertTrue(String.join("\n", play.server.messages("Mk42w")).contains("Mk42 quer comprar 5x diamond por 100,00"));
        play.server.console("Mk42 give IRON_INGOT 3");
        play.expect("Mk42", "/ilha mercado criarmao 64 32.5", "criado");
        // Two orders from the same buyer exist now, so the hand order is picked by its amount of
        // 64.
        MarketOrder iron = market().openOrders().stream().filter(o -> o.buyerId().equals(id("Mk42")) && o.amount() == 64).findFirst().orElseThrow();
        assertEquals(Material.IRON_INGOT, iron.template().getType());
        assertEquals(32.5, iron.totalPrice());
        assertEquals(MarketOrderStatus.OPEN, status(diamonds));
        play.server.command("Mk42", "/ilha mercado");
        // Slot 22 of the market menu only answers with the criarmao usage line.
        play.expectClick("Mk42", 22, "/ilha mercado criarmao <quantidade> <preço>");
    }

    @Test
    void createOrderRefusesWhatItsRulesForbid() {
        play.server.join("MkNone");
        // The first refusal comes before any other check: a player with no island cannot post.
        play.expect("MkNone", "/ilha mercado criar DIAMOND 5 100", "Você precisa de uma ilha");
        play.island("MkRule");
        play.expect("MkRule", "/ilha mercado criar DIAMOND 5 100", "Vincule um baú");
        play.expect("MkRule", "/ilha mercado bau", "Baú vinculado");
        play.expect("MkRule", "/ilha mercado criar DIAMOND 5", "Uso: /ilha mercado criar <material> <quantidade> <preço>");
        play.expect("MkRule", "/ilha mercado criar PEDRA 5 100", "Item inválido.");
        play.expect("MkRule", "/ilha mercado criarmao 5 100", "Item inválido.");
        play.expect("MkRule", "/ilha mercado criar DIAMOND 0 100", "Quantidade inválida.");
        // Even a well-formed amount like 0.5 is refused as a price.
        play.expect("MkRule", "/ilha mercado criar DIAMOND 5 0.5", "Preço inválido.");
        // Five posts succeed and the sixth is refused, so the per-buyer open-order limit observed
        // here is five.
        for (int n = 0; n < 5; n++) {
            order("MkRule", "DIRT 1 1");
        }
        play.expect("MkRule", "/ilha mercado criar DIRT 1 1", "O comprador atingiu o limite de pedidos.");
    }

    @Test
    void job43_45_acceptedOrderIsCollectedPaidAndDelivered() {
        Island buyer = trader("Mk43b");
        Island seller = trader("Mk43s");
        // The buyer starts with 250 so the 100 price can be fully withdrawn, leaving the 150
        // checked below.
        play.server.economy().setBalance(id("Mk43b"), 250);
        long order = order("Mk43b", "DIAMOND 5 100");
        stock(seller, Material.DIAMOND, 7);
        play.server.command("Mk43s", "/ilha mercado listar");
        int index = market().openOrders().indexOf(market().order(order).orElseThrow());
        // The order list puts 7 orders per row starting at slot 10, with rows 9 slots apart; index
        // 8 maps to 10 + 1*9 + 1 = 20.
        play.click("Mk43s", 10 + index / 7 * 9 + index % 7);
        // One tick lets the detail menu open before its title is read.
        play.server.tick(1);
        assertTrue(play.menu("Mk43s").startsWith("Pedido #" + order));
        play.expectClick("Mk43s", 11, "Você aceitou o pedido #" + order);
        // The seller's sell mission comes after the other missions of its category.
        for (String done : new String[] {"delivery_diamonds", "bank_depositor", "bank_balance"}) {
            play.server.console("/ilhasadmin completarmissao Mk43s " + done);
        }
        // Collecting is what processes the accepted order; the checks after it wait for the order
        // to vanish.
        play.expect("Mk43s", "/ilha mercado coletar", "Seus pedidos foram processados.");
        play.assertTrue(() -> status(order) == null, 400);
        assertEquals(150.0, play.server.economy().getBalance(id("Mk43b")));
        assertEquals(100.0, play.server.economy().getBalance(id("Mk43s")));
        // The buyer's chest receives the 5 diamonds, and the seller's 7 drop to 2.
        assertEquals(5, play.count(buyer, Material.DIAMOND));
        assertEquals(2, play.count(seller, Material.DIAMOND));
        // The settlement adds 1 reputation to the buyer and 5 to the seller, and counts one
        // completed sale for the seller.
        assertEquals(1, market().account(id("Mk43b")).reputation());
        assertEquals(5, market().account(id("Mk43s")).reputation());
        assertEquals(1, market().account(id("Mk43s")).completedSales());
        // The sale counts for the seller's sell missions.
        assertEquals(5, seller.getMissionProgress("seller"));
    }

    @Test
    void acceptRefusesOwnOrdersAndSellersWithoutAChest() {
        trader("MkOwnB");
        play.island("MkOwnS");
        long order = order("MkOwnB", "EMERALD 2 10");
        play.server.command("MkOwnB", "/ilha mercado aceitar " + order);
        // A buyer opening accept on their own order does not get the accept menu.
        assertFalse(play.menu("MkOwnB").contains("Aceitar pedido"));
        play.server.command("MkOwnS", "/ilha mercado aceitar " + order);
        // A seller with no linked chest reaches the menu, but the accept click itself is refused.
        play.expectClick("MkOwnS", 11, "Vincule um baú");
        play.expect("MkOwnS", "/ilha mercado aceitar 999999", "Este pedido não existe mais.");
        // None of the refused attempts changed the order, which is still open.
        assertEquals(MarketOrderStatus.OPEN, status(order));
    }

    @Test
    void job44_cancelOpenOrderAndReturnCollectedItemsToTheSeller() {
        trader("Mk44b");
        Island seller = trader("Mk44s");
        long open = order("Mk44b", "COBBLESTONE 3 5");
        // Before acceptance the seller is not a party to the order, so they cannot close it.
        play.expect("Mk44s", "/ilha mercado cancelar " + open, "Você não participa deste pedido.");
        play.expect("Mk44b", "/ilha mercado cancelar " + open, "Pedido #" + open + " encerrado.");
        assertEquals(null, status(open));
        long order = order("Mk44b", "COBBLESTONE 10 20");
        stock(seller, Material.COBBLESTONE, 4);
        play.server.command("Mk44s", "/ilha mercado aceitar " + order);
        play.click("Mk44s", 11);
        // Only 4 of the 10 cobblestone are stocked; they are taken out of the seller's chest into
        // the contract, which empties the chest.
        play.assertTrue(() -> market().order(order).map(o -> o.collected() == 4).orElse(false), 400);
        assertEquals(0, play.count(seller, Material.COBBLESTONE));
        // Once the order is accepted, only the seller may close it, and the linked chest cannot be
        // unlinked while the contract uses it.
        play.expect("Mk44b", "/ilha mercado cancelar " + order, "Somente o vendedor pode encerrar");
        play.expect("Mk44s", "/ilha mercado desvincular", "O baú está em uso por um contrato.");
        play.expect("Mk44s", "/ilha mercado cancelar " + order, "em encerramento");
        play.assertTrue(() -> status(order) == null, 400);
        // Closing hands the 4 collected items back to the seller's chest.
        assertEquals(4, play.count(seller, Material.COBBLESTONE));
        play.expect("Mk44s", "/ilha mercado cancelar", "Uso: /ilha mercado cancelar <id>");
    }

    @Test
    void job46_shortfallBecomesDebtThatBlocksUntilPaidOff() {
        trader("Mk46b");
        Island seller = trader("Mk46s");
        play.server.economy().setBalance(id("Mk46b"), 30);
        // Reputation is set to 20 so the penalty that comes with the debt can be measured: it ends
        // at 10.
        play.expectConsole("/ilhasadmin mercadopontos definir Mk46b 20", "agora é 20.");
        long order = order("Mk46b", "GOLD_INGOT 2 100");
        stock(seller, Material.GOLD_INGOT, 2);
        play.server.command("Mk46s", "/ilha mercado aceitar " + order);
        play.click("Mk46s", 11);
        play.assertTrue(() -> status(order) == null, 400);
        assertEquals(100.0, play.server.economy().getBalance(id("Mk46s")));
        MarketAccount account = market().account(id("Mk46b"));
        // The price is 100 and the buyer held only 30, so the seller still receives 100 and the 70
        // shortfall is recorded as the buyer's debt.
        assertEquals(70.0, account.debt());
        assertEquals(10, account.reputation());
        // Any debt blocks new orders, and regularizar refuses while the balance cannot cover the
        // debt.
        play.expect("Mk46b", "/ilha mercado criar DIRT 1 5", "Você tem uma dívida no mercado.");
        play.expect("Mk46b", "/ilha mercado regularizar", "Saldo insuficiente");
        play.server.economy().setBalance(id("Mk46b"), 50);
        // pagar takes what the balance allows: 50 of the 70, leaving 20 owed.
        play.expect("Mk46b", "/ilha mercado pagar", "Parte da dívida paga: 50,00.");
        play.server.economy().setBalance(id("Mk46b"), 45);
        play.server.command("Mk46b", "/ilha mercado");
        // Slot 31 pays the remaining 20 from the 45 balance, leaving the 25 checked next;
        // accessFailure is then null, so the block is lifted.
        play.expectClick("Mk46b", 31, "Dívida paga: 20,00.");
        assertEquals(25.0, play.server.economy().getBalance(id("Mk46b")));
        assertEquals(null, market().accessFailure(id("Mk46b")));
        play.expect("Mk46b", "/ilha mercado regularizar", "Você não tem dívidas no mercado.");
    }

    @Test
    void job47_adminReadsAndChangesReputation() {
        play.island("Mk47");
        play.expectConsole("/ilhasadmin mercadopontos ver Mk47", "Mk47: reputação 0, dívida 0,00");
        play.expectConsole("/ilhasadmin mercadopontos dar Mk47 15", "Reputação de Mk47 agora é 15.");
        // Reputation 0 + 15 - 20 gives -5, below the minimum of 0 shown in the profile, so posting
        // is refused.
        play.expectConsole("/ilhasadmin mercadopontos remover Mk47 20", "agora é -5.");
        play.expect("Mk47", "/ilha mercado criar DIRT 1 5", "abaixo do mínimo");
        play.expectConsole("/ilhasadmin mercadopontos definir Mk47 abc", "Pontos inválidos.");
        play.expectConsole("/ilhasadmin mercadopontos definir Mk47", "Uso: /ilhasadmin mercadopontos");
        // set is accepted like definir and sets the value outright.
        play.expectConsole("/ilhasadmin mercadopontos set Mk47 3", "agora é 3.");
        assertEquals(3, market().account(id("Mk47")).reputation());
        play.server.join("Mk47x");
        // The same admin command typed by an ordinary player is refused.
        play.expect("Mk47x", "/ilhasadmin mercadopontos dar Mk47 5", "Você não tem permissão.");
    }

    /** An order whose settlement an earlier run left half done (its PREPARING reservation is still stored): it goes to review. */
    private long orderInReview(String buyer, String seller) throws Exception {
        trader(buyer);
        Island sellerIsland = trader(seller);
        play.server.economy().setBalance(id(buyer), 500);
        long order = order(buyer, "LAPIS_LAZULI 3 100");
        // A PREPARING transaction with 0 withdrawn of 100 is written straight into storage, so the
        // next settlement finds a half-done payment and parks the order in review instead of
        // paying.
        play.server.plugin().getStorageService().callMarketConfirmed(() -> {
            try (Connection c = play.server.plugin().getStorageService().openConnection();
                 PreparedStatement ps = c.prepareStatement("INSERT INTO market_transactions(order_id,buyer_uuid,seller_uuid,total_amount,"
                         + "withdrawn_amount,debt_created,status,created_at) VALUES(?,?,?,100,0,0,'PREPARING',?)")) {
                ps.setLong(1, order);
                ps.setString(2, id(buyer).toString());
                ps.setString(3, id(seller).toString());
                ps.setLong(4, System.currentTimeMillis());
                return ps.executeUpdate();
            }
        });
        stock(sellerIsland, Material.LAPIS_LAZULI, 3);
        play.server.command(seller, "/ilha mercado aceitar " + order);
        play.click(seller, 11);
        play.assertTrue(() -> status(order) == MarketOrderStatus.REVIEW, 400);
        return order;
    }

    @Test
    void job48_adminSettlesAnOrderStuckInPaymentReview() throws Exception {
        long order = orderInReview("Mk48b", "Mk48s");
        // While payment is under review the seller cannot close the order.
        play.expect("Mk48s", "/ilha mercado cancelar " + order, "O pagamento deste pedido está em revisão.");
        play.expectConsole("/ilhasadmin mercadorevisao ver " + order, "Pedido #" + order + " | Em revisão | pagamento: Preparando");
        // Resolving as paid needs the withdrawn amount, so the line without it gets the usage
        // text.
        play.expectConsole("/ilhasadmin mercadorevisao resolver " + order + " pago", "Uso: /ilhasadmin mercadorevisao resolver");
        // Marking 60 of the 100 as withdrawn leaves 40 as the buyer's debt, while the buyer's 500
        // balance is left untouched.
        play.expectConsole("/ilhasadmin mercadorevisao resolver " + order + " pago 60", "resolvida como paga");
        assertEquals(40.0, market().account(id("Mk48b")).debt());
        assertEquals(500.0, play.server.economy().getBalance(id("Mk48b")));
        play.expect("Mk48b", "/ilha mercado coletar", "Você recebeu 3x lapis lazuli do pedido #" + order);
        play.assertTrue(() -> status(order) == null, 400);
        assertEquals(3, play.count(play.islandOf("Mk48b"), Material.LAPIS_LAZULI));
        // After the review is resolved, a retry on the same order is no longer offered.
        play.expectConsole("/ilhasadmin mercadorevisao resolver " + order + " repetir", "não está disponível");
    }

    @Test
    void reviewRetryDropsTheReservationAndSettlesAgain() throws Exception {
        long order = orderInReview("MkRetB", "MkRetS");
        // 101 exceeds the 100 total, so it is refused as a withdrawn amount.
        play.expectConsole("/ilhasadmin mercadorevisao resolver " + order + " pago 101", "Valor retirado inválido.");
        // Retrying drops the stored reservation and settles normally: the buyer pays 500 - 100 =
        // 400, the seller gets 100 and no debt is left.
        play.expectConsole("/ilhasadmin mercadorevisao resolver " + order + " repetir", "Pagamento do pedido #" + order + " será tentado de novo.");
        play.expect("MkRetS", "/ilha mercado coletar", "Você recebeu 100,00 pelo contrato #" + order);
        play.assertTrue(() -> status(order) == null, 400);
        assertEquals(400.0, play.server.economy().getBalance(id("MkRetB")));
        assertEquals(100.0, play.server.economy().getBalance(id("MkRetS")));
        assertEquals(0.0, market().account(id("MkRetB")).debt());
    }
}
