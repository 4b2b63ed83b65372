/*
 * Stores the island market in SQL tables: player accounts, one linked chest per island, orders,
 * and a payment row per order in market_transactions. Each public method first checks the storage
 * service's market thread (loadHistory checks the history thread). If the check fails, the method
 * calls itself again through callMarketConfirmed and returns that result, so the JDBC body runs
 * only after the check passes. Paying for an order takes several calls: reserveSettlement inserts
 * a PREPARING row, and finalizeSettlement then turns it into PAID while saving both accounts and
 * the order in one database transaction. releaseSettlementReservation or resetSettlementForRetry
 * remove a PREPARING row instead, and paymentState reports which stage a row has reached.
 */
package br.com.bravotia.p_ilhas.market;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.util.LocationData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

public final class MarketRepository {

    /**
     * Gives access to the storage service for connections and thread checks, and to the logger
     * used by every failure path.
     */
    private final P_Ilhas plugin;

    public MarketRepository(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads every account row into a map keyed by player UUID. On an SQL error or a malformed
     * UUID, the loop stops and the error is logged, and the method returns the rows already read,
     * which may be none.
     */
    public Map<UUID, MarketAccount> loadAccounts() {
        // Thread guard: off the market thread, the same call is passed through callMarketConfirmed
        // and its result returned, so the query below never runs on the calling thread.
        if (!plugin.getStorageService().isMarketThread()) {
            return plugin.getStorageService().callMarketConfirmed(this::loadAccounts);
        }
        Map<UUID, MarketAccount> accounts = new HashMap<>();
        String sql = "SELECT * FROM market_accounts";
        try (Connection c = plugin.getStorageService().openConnection();
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                // UUID.fromString throws IllegalArgumentException for malformed text, which ends
                // the loop and is caught together with SQLException.
                UUID id = UUID.fromString(rs.getString("player_uuid"));
                accounts.put(id, new MarketAccount(
                    id,
                    rs.getInt("reputation"),
                    rs.getDouble("debt"),
                    rs.getInt("completed_sales"),
                    rs.getInt("completed_purchases"),
                    rs.getInt("defaults_count"),
                    rs.getLong("updated_at")
                ));
            }
        } catch (SQLException | IllegalArgumentException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao carregar contas do mercado", exception);
        }
        return accounts;
    }

    /**
     * Builds one link per island, keyed by island_id, so a repeated island_id would keep only the
     * last row read. Failures are logged and the links read so far are returned.
     */
    public Map<UUID, MarketChestLink> loadChestLinks() {
        if (!plugin.getStorageService().isMarketThread()) {
            return plugin.getStorageService().callMarketConfirmed(this::loadChestLinks);
        }
        Map<UUID, MarketChestLink> links = new HashMap<>();
        String sql = "SELECT * FROM market_chests";
        try (Connection c = plugin.getStorageService().openConnection();
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                UUID islandId = UUID.fromString(rs.getString("island_id"));
                UUID linkedBy = UUID.fromString(rs.getString("linked_by"));
                links.put(islandId, new MarketChestLink(
                    islandId,
                    linkedBy,
                    new LocationData(rs.getString("world"), rs.getInt("x"), rs.getInt("y"), rs.getInt("z"), 0f, 0f),
                    rs.getLong("updated_at")
                ));
            }
        } catch (SQLException | IllegalArgumentException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao carregar baus do mercado", exception);
        }
        return links;
    }

    /**
     * Loads only orders whose status appears in the IN list, keyed by order id. Rows with any
     * other status stay in the table and are reached only through loadHistory.
     */
    public Map<Long, MarketOrder> loadOrders() {
        if (!plugin.getStorageService().isMarketThread()) {
            return plugin.getStorageService().callMarketConfirmed(this::loadOrders);
        }
        Map<Long, MarketOrder> orders = new HashMap<>();
        String sql = "SELECT * FROM market_orders WHERE status IN ('OPEN','ACTIVE','READY','CANCELLING','REVIEW','PAID')";
        try (Connection c = plugin.getStorageService().openConnection();
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                // readOrder can throw IllegalArgumentException for a bad UUID or an unknown status
                // name, and this ends loading the same way an SQL error does.
                MarketOrder order = readOrder(rs);
                orders.put(order.id(), order);
            }
        } catch (SQLException | IllegalArgumentException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao carregar contratos do mercado", exception);
        }
        return orders;
    }

    /**
     * Inserts the order without its id, so the database assigns one. Returns that generated key,
     * or -1 when the insert fails or the driver returns no key.
     */
    public long insertOrder(MarketOrder order) {
        if (!plugin.getStorageService().isMarketThread()) {
            return plugin.getStorageService().callMarketConfirmed(() -> insertOrder(order));
        }
        String sql = "INSERT INTO market_orders(buyer_uuid,buyer_island_id,buyer_name,seller_uuid,seller_island_id,seller_name,item_data,item_label,amount,collected,delivered,returned,total_price,status,created_at,updated_at,completed_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try (Connection c = plugin.getStorageService().openConnection();
             PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // With includeId false, the binding matches the seventeen INSERT placeholders exactly.
            fillOrder(ps, order, false);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // -1 serves as the "no id" result for callers, as in the catch below.
                return keys.next() ? keys.getLong(1) : -1L;
            }
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao criar contrato do mercado", exception);
            return -1L;
        }
    }

    /**
     * Rewrites every column of the order row matched by id in its own connection. Returns true
     * only when exactly one row changed, so an unknown id gives false without an exception.
     */
    public boolean updateOrder(MarketOrder order) {
        if (!plugin.getStorageService().isMarketThread()) {
            return plugin.getStorageService().callMarketConfirmed(() -> updateOrder(order));
        }
        String sql = "UPDATE market_orders SET buyer_uuid=?,buyer_island_id=?,buyer_name=?,seller_uuid=?,seller_island_id=?,seller_name=?,item_data=?,item_label=?,amount=?,collected=?,delivered=?,returned=?,total_price=?,status=?,created_at=?,updated_at=?,completed_at=? WHERE id=?";
        try (Connection c = plugin.getStorageService().openConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            fillOrder(ps, order, false);
            // Parameter 18 is the WHERE id, placed right after the seventeen column values bound
            // by fillOrder.
            ps.setLong(18, order.id());
            return ps.executeUpdate() == 1;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao atualizar contrato " + order.id(), exception);
            return false;
        }
    }

    /**
     * The binding order must match the column order in both the INSERT and the UPDATE statements.
     * With includeId false, seventeen values are bound, so the last one lands at index 17 and the UPDATE
     * puts the WHERE id at 18.
     */
    private void fillOrder(PreparedStatement ps, MarketOrder order, boolean includeId) throws SQLException {
        int i = 1;
        if (includeId) ps.setLong(i++, order.id());
        ps.setString(i++, order.buyerId().toString());
        ps.setString(i++, order.buyerIslandId().toString());
        ps.setString(i++, order.buyerName());
        // Seller fields may be null for an order with no seller, and are stored as SQL NULL.
        // readOrder turns a null or blank value back into null.
        if (order.sellerId() == null) ps.setNull(i++, Types.VARCHAR); else ps.setString(i++, order.sellerId().toString());
        if (order.sellerIslandId() == null) ps.setNull(i++, Types.VARCHAR); else ps.setString(i++, order.sellerIslandId().toString());
        if (order.sellerName() == null) ps.setNull(i++, Types.VARCHAR); else ps.setString(i++, order.sellerName());
        ps.setString(i++, order.itemData());
        ps.setString(i++, order.itemLabel());
        ps.setInt(i++, order.amount());
        ps.setInt(i++, order.collected());
        ps.setInt(i++, order.delivered());
        ps.setInt(i++, order.returned());
        ps.setDouble(i++, order.totalPrice());
        // The status is stored as the enum constant name, which readOrder parses back with
        // valueOf.
        ps.setString(i++, order.status().name());
        ps.setLong(i++, order.createdAt());
        ps.setLong(i++, order.updatedAt());
        // This is the last parameter, so the index is not incremented.
        ps.setLong(i, order.completedAt());
    }

    /**
     * Works as an upsert: it tries an UPDATE by player UUID first and falls back to an INSERT when
     * no row matched. An exception during the UPDATE returns false without attempting the insert.
     * The two statements use separate connections, so they are not one transaction.
     */
    public boolean saveAccount(MarketAccount account) {
        if (!plugin.getStorageService().isMarketThread()) {
            return plugin.getStorageService().callMarketConfirmed(() -> saveAccount(account));
        }
        String update = "UPDATE market_accounts SET reputation=?,debt=?,completed_sales=?,completed_purchases=?,defaults_count=?,updated_at=? WHERE player_uuid=?";
        try (Connection c = plugin.getStorageService().openConnection();
             PreparedStatement ps = c.prepareStatement(update)) {
            fillAccountUpdate(ps, account);
            // Any count other than one, including zero for a new player, falls through to the
            // insert below.
            if (ps.executeUpdate() == 1) return true;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao atualizar conta do mercado", exception);
            return false;
        }
        String insert = "INSERT INTO market_accounts(player_uuid,reputation,debt,completed_sales,completed_purchases,defaults_count,updated_at) VALUES(?,?,?,?,?,?,?)";
        try (Connection c = plugin.getStorageService().openConnection();
             PreparedStatement ps = c.prepareStatement(insert)) {
            ps.setString(1, account.playerId().toString());
            ps.setInt(2, account.reputation());
            ps.setDouble(3, account.debt());
            ps.setInt(4, account.completedSales());
            ps.setInt(5, account.completedPurchases());
            ps.setInt(6, account.defaultsCount());
            ps.setLong(7, account.updatedAt());
            return ps.executeUpdate() == 1;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao inserir conta do mercado", exception);
            return false;
        }
    }

    /**
     * Upserts the chest link keyed by island_id in the same way as saveAccount, with the UPDATE
     * first and the INSERT when no row matched.
     */
    public boolean saveChestLink(MarketChestLink link) {
        if (!plugin.getStorageService().isMarketThread()) {
            return plugin.getStorageService().callMarketConfirmed(() -> saveChestLink(link));
        }
        String update = "UPDATE market_chests SET linked_by=?,world=?,x=?,y=?,z=?,updated_at=? WHERE island_id=?";
        try (Connection c = plugin.getStorageService().openConnection();
             PreparedStatement ps = c.prepareStatement(update)) {
            ps.setString(1, link.linkedBy().toString());
            ps.setString(2, link.location().world());
            // Math.floor runs before the cast so negative coordinates map to the block containing
            // them. For example, x = -0.5 floors to -1, while a plain int cast would give 0.
            ps.setInt(3, (int) Math.floor(link.location().x()));
            ps.setInt(4, (int) Math.floor(link.location().y()));
            ps.setInt(5, (int) Math.floor(link.location().z()));
            ps.setLong(6, link.updatedAt());
            ps.setString(7, link.islandId().toString());
            if (ps.executeUpdate() == 1) return true;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao atualizar bau do mercado", exception);
            return false;
        }
        String insert = "INSERT INTO market_chests(island_id,linked_by,world,x,y,z,updated_at) VALUES(?,?,?,?,?,?,?)";
        try (Connection c = plugin.getStorageService().openConnection();
             PreparedStatement ps = c.prepareStatement(insert)) {
            ps.setString(1, link.islandId().toString());
            ps.setString(2, link.linkedBy().toString());
            ps.setString(3, link.location().world());
            ps.setInt(4, (int) Math.floor(link.location().x()));
            ps.setInt(5, (int) Math.floor(link.location().y()));
            ps.setInt(6, (int) Math.floor(link.location().z()));
            ps.setLong(7, link.updatedAt());
            return ps.executeUpdate() == 1;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao inserir bau do mercado", exception);
            return false;
        }
    }

    /**
     * Returns true even when no row existed for the island. false means only that an SQL error
     * occurred.
     */
    public boolean deleteChestLink(UUID islandId) {
        if (!plugin.getStorageService().isMarketThread()) {
            return plugin.getStorageService().callMarketConfirmed(() -> deleteChestLink(islandId));
        }
        try (Connection c = plugin.getStorageService().openConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM market_chests WHERE island_id=?")) {
            ps.setString(1, islandId.toString());
            ps.executeUpdate();
            return true;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao remover bau do mercado", exception);
            return false;
        }
    }

    /**
     * Records the start of a payment as a PREPARING row with the full price and zero withdrawn and
     * zero debt. finalizeSettlement and the two removal methods act only on a row in this state. A
     * failure is logged as a warning and returns false.
     */
    public boolean reserveSettlement(MarketOrder order, long timestamp) {
        if (!plugin.getStorageService().isMarketThread()) {
            return plugin.getStorageService().callMarketConfirmed(() -> reserveSettlement(order, timestamp));
        }
        String sql = "INSERT INTO market_transactions(order_id,buyer_uuid,seller_uuid,total_amount,withdrawn_amount,debt_created,status,created_at) VALUES(?,?,?,?,?,?,?,?)";
        try (Connection c = plugin.getStorageService().openConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, order.id());
            ps.setString(2, order.buyerId().toString());
            // The order must have a seller here. A null sellerId raises NullPointerException,
            // which the SQLException catch does not handle.
            ps.setString(3, order.sellerId().toString());
            ps.setDouble(4, order.totalPrice());
            ps.setDouble(5, 0D);
            ps.setDouble(6, 0D);
            ps.setString(7, "PREPARING");
            ps.setLong(8, timestamp);
            return ps.executeUpdate() == 1;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "Nao foi possivel reservar a liquidacao do contrato " + order.id(), exception);
            return false;
        }
    }

    /**
     * Completes a reserved payment in one database transaction: it marks the PREPARING row PAID
     * with the withdrawn and debt amounts, saves buyer and seller, and writes the order. It
     * commits only if every step succeeds and otherwise rolls back and returns false.
     */
    public boolean finalizeSettlement(MarketOrder order, MarketAccount buyer,
                                      MarketAccount seller, double withdrawn, double debt) {
        if (!plugin.getStorageService().isMarketThread()) {
            return plugin.getStorageService().callMarketConfirmed(() -> finalizeSettlement(order, buyer, seller, withdrawn, debt));
        }
        // The status='PREPARING' condition means a second call for the same order matches zero
        // rows once the row is PAID. That raises the exception below and rolls back, so an order
        // is not settled twice.
        String transactionSql = "UPDATE market_transactions SET withdrawn_amount=?,debt_created=?,status='PAID' WHERE order_id=? AND status='PREPARING'";
        try (Connection c = plugin.getStorageService().openConnection()) {
            // Turning off auto-commit groups the transaction update, both account saves and the
            // order update into one unit that is committed or rolled back together.
            c.setAutoCommit(false);
            try {
                try (PreparedStatement ps = c.prepareStatement(transactionSql)) {
                    ps.setDouble(1, withdrawn);
                    ps.setDouble(2, debt);
                    ps.setLong(3, order.id());
                    if (ps.executeUpdate() != 1) throw new SQLException("Reserva de pagamento ausente ou em estado inesperado.");
                }
                // These calls use the connection-bound private overloads so the writes join this
                // transaction. The public saveAccount would open its own connection and commit
                // independently.
                saveAccount(c, buyer);
                saveAccount(c, seller);
                // An order update that matches no row is turned into an exception so the payment
                // and account changes roll back with it.
                if (!updateOrder(c, order)) throw new SQLException("Contrato do mercado nao foi atualizado.");
                c.commit();
                return true;
            } catch (SQLException exception) {
                // A failed rollback is attached as suppressed to the original exception, so the
                // original cause is still the one logged.
                try { c.rollback(); } catch (SQLException rollbackException) { exception.addSuppressed(rollbackException); }
                // Rethrown so the outer catch logs it once and returns false.
                throw exception;
            }
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao finalizar liquidacao atomica do contrato " + order.id(), exception);
            return false;
        }
    }

    /**
     * Deletes the reservation only while it is still PREPARING. A PAID row is left in place and
     * the method returns false, as it does when no row exists.
     */
    public boolean releaseSettlementReservation(long orderId) {
        if (!plugin.getStorageService().isMarketThread()) {
            return plugin.getStorageService().callMarketConfirmed(() -> releaseSettlementReservation(orderId));
        }
        try (Connection c = plugin.getStorageService().openConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM market_transactions WHERE order_id=? AND status='PREPARING'")) {
            ps.setLong(1, orderId);
            return ps.executeUpdate() == 1;
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao liberar reserva de liquidacao do contrato " + orderId, exception);
            return false;
        }
    }

    /**
     * In one database transaction, deletes the PREPARING reservation and writes the given order
     * state, leaving the order free to be reserved again. When no PREPARING row exists, nothing is
     * written and the method returns false.
     */
    public boolean resetSettlementForRetry(MarketOrder order) {
        if (!plugin.getStorageService().isMarketThread()) {
            return plugin.getStorageService().callMarketConfirmed(() -> resetSettlementForRetry(order));
        }
        String deleteSql = "DELETE FROM market_transactions WHERE order_id=? AND status='PREPARING'";
        try (Connection c = plugin.getStorageService().openConnection()) {
            c.setAutoCommit(false);
            try {
                try (PreparedStatement ps = c.prepareStatement(deleteSql)) {
                    ps.setLong(1, order.id());
                    // Requiring exactly one deleted row stops a retry from overwriting an order
                    // whose payment is already PAID or was never reserved.
                    if (ps.executeUpdate() != 1) throw new SQLException("Reserva PREPARING ausente para nova tentativa.");
                }
                if (!updateOrder(c, order)) throw new SQLException("Contrato do mercado nao foi devolvido para READY.");
                c.commit();
                return true;
            } catch (SQLException exception) {
                try { c.rollback(); } catch (SQLException rollbackException) { exception.addSuppressed(rollbackException); }
                throw exception;
            }
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao preparar nova tentativa do contrato " + order.id(), exception);
            return false;
        }
    }

    /**
     * Same statement as the public updateOrder, but on the caller's connection and without
     * committing, so it can take part in a surrounding transaction. Callers turn a false result
     * into an exception to force a rollback.
     */
    private boolean updateOrder(Connection c, MarketOrder order) throws SQLException {
        String sql = "UPDATE market_orders SET buyer_uuid=?,buyer_island_id=?,buyer_name=?,seller_uuid=?,seller_island_id=?,seller_name=?,item_data=?,item_label=?,amount=?,collected=?,delivered=?,returned=?,total_price=?,status=?,created_at=?,updated_at=?,completed_at=? WHERE id=?";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            fillOrder(ps, order, false);
            ps.setLong(18, order.id());
            return ps.executeUpdate() == 1;
        }
    }

    /**
     * Transactional form of the account upsert. A failed insert throws instead of returning false,
     * so the enclosing transaction rolls back.
     */
    private void saveAccount(Connection c, MarketAccount account) throws SQLException {
        String update = "UPDATE market_accounts SET reputation=?,debt=?,completed_sales=?,completed_purchases=?,defaults_count=?,updated_at=? WHERE player_uuid=?";
        try (PreparedStatement ps = c.prepareStatement(update)) {
            fillAccountUpdate(ps, account);
            if (ps.executeUpdate() == 1) return;
        }
        String insert = "INSERT INTO market_accounts(player_uuid,reputation,debt,completed_sales,completed_purchases,defaults_count,updated_at) VALUES(?,?,?,?,?,?,?)";
        try (PreparedStatement ps = c.prepareStatement(insert)) {
            ps.setString(1, account.playerId().toString());
            ps.setInt(2, account.reputation());
            ps.setDouble(3, account.debt());
            ps.setInt(4, account.completedSales());
            ps.setInt(5, account.completedPurchases());
            ps.setInt(6, account.defaultsCount());
            ps.setLong(7, account.updatedAt());
            // The thrown exception propagates to the caller's rollback handler.
            if (ps.executeUpdate() != 1) throw new SQLException("Conta do mercado nao foi inserida.");
        }
    }

    /**
     * Binds values in the UPDATE column order with player_uuid last at index 7 for the WHERE
     * clause. The INSERT puts player_uuid first, so it binds its values separately.
     */
    private void fillAccountUpdate(PreparedStatement ps, MarketAccount account) throws SQLException {
        ps.setInt(1, account.reputation());
        ps.setDouble(2, account.debt());
        ps.setInt(3, account.completedSales());
        ps.setInt(4, account.completedPurchases());
        ps.setInt(5, account.defaultsCount());
        ps.setLong(6, account.updatedAt());
        ps.setString(7, account.playerId().toString());
    }

    /**
     * Reads the payment row for an order. It returns NONE when no row exists and PAID when the
     * status equals PAID ignoring case. Any other status, including null, returns PREPARING, and
     * an SQL error returns ERROR. Only the first row returned is examined.
     */
    public MarketPaymentState paymentState(long orderId) {
        if (!plugin.getStorageService().isMarketThread()) {
            return plugin.getStorageService().callMarketConfirmed(() -> paymentState(orderId));
        }
        try (Connection c = plugin.getStorageService().openConnection();
             PreparedStatement ps = c.prepareStatement("SELECT status FROM market_transactions WHERE order_id=?")) {
            ps.setLong(1, orderId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return MarketPaymentState.NONE;
                String status = rs.getString("status");
                if (status != null && status.equalsIgnoreCase("PAID")) return MarketPaymentState.PAID;
                return MarketPaymentState.PREPARING;
            }
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao consultar pagamento do contrato " + orderId, exception);
            return MarketPaymentState.ERROR;
        }
    }

    /**
     * Returns the player's orders as buyer or seller, newest update first, in every status rather
     * than only the status list used by loadOrders. It runs on the history thread, and on failure
     * it logs and returns the orders read so far.
     */
    public List<MarketOrder> loadHistory(UUID playerId, int limit) {
        if (!plugin.getStorageService().isHistoryThread()) {
            return plugin.getStorageService().callHistoryConfirmed(() -> loadHistory(playerId, limit));
        }
        List<MarketOrder> orders = new ArrayList<>();
        // The limit is clamped to the range 1 to 100 before it is added to the SQL text. A limit
        // of 0 becomes 1, 500 becomes 100, and 20 stays 20.
        String sql = "SELECT * FROM market_orders WHERE buyer_uuid=? OR seller_uuid=? ORDER BY updated_at DESC LIMIT " + Math.max(1, Math.min(100, limit));
        try (Connection c = plugin.getStorageService().openConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) orders.add(readOrder(rs));
            }
        } catch (SQLException | IllegalArgumentException exception) {
            plugin.getLogger().log(Level.SEVERE, "Falha ao consultar historico do mercado", exception);
        }
        return orders;
    }

    /**
     * Maps the current row to a MarketOrder. Null or blank seller ids become null. Buyer ids and
     * the status must parse, or IllegalArgumentException propagates to the callers' catch blocks.
     * seller_name is passed through as stored.
     */
    private MarketOrder readOrder(ResultSet rs) throws SQLException {
        String sellerId = rs.getString("seller_uuid");
        String sellerIsland = rs.getString("seller_island_id");
        return new MarketOrder(
            rs.getLong("id"),
            UUID.fromString(rs.getString("buyer_uuid")),
            UUID.fromString(rs.getString("buyer_island_id")),
            rs.getString("buyer_name"),
            sellerId == null || sellerId.isBlank() ? null : UUID.fromString(sellerId),
            sellerIsland == null || sellerIsland.isBlank() ? null : UUID.fromString(sellerIsland),
            rs.getString("seller_name"),
            rs.getString("item_data"),
            rs.getString("item_label"),
            rs.getInt("amount"),
            rs.getInt("collected"),
            rs.getInt("delivered"),
            rs.getInt("returned"),
            rs.getDouble("total_price"),
            MarketOrderStatus.valueOf(rs.getString("status")),
            rs.getLong("created_at"),
            rs.getLong("updated_at"),
            rs.getLong("completed_at")
        );
    }

}
