/*
 * Keeps each island's shared bank balance, credits it with periodic yield, and moves money between
 * a player's Vault wallet and that bank. Every setting field is filled only by reload from
 * bank.yml, so reload must run before the other methods. Deposits and withdrawals record a
 * financial operation through the storage service, move it through PREPARED, EXTERNAL_APPLIED or
 * DB_COMMITTED, then COMMITTED, ROLLED_BACK or RECOVERY_REQUIRED, and put the in-memory island
 * fields back whenever a save fails. Balance changes run inside a synchronized block on the
 * island's id object, and yield cycles are moved onto the server main thread.
 */
package br.com.bravotia.p_ilhas.economy;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;
import br.com.bravotia.p_ilhas.island.IslandPermission;
import br.com.bravotia.p_ilhas.mission.MissionType;
import br.com.bravotia.p_ilhas.storage.FinancialOperationState;
import br.com.bravotia.p_ilhas.util.NumberUtil;
import br.com.bravotia.p_ilhas.util.TextUtil;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class BankService {
    private final P_Ilhas plugin;
    private boolean enabled;
    private boolean useVault;
    /**
     * Used as the limit when the upgrade service gives no usable limit; otherwise combined with
     * the upgrade limit as limitMode chooses.
     */
    private double defaultLimit;
    private boolean yieldEnabled;
    private double dailyPercent;
    /**
     * Shortest gap between two yields on one island, in milliseconds; reload never sets it below
     * one minute.
     */
    private long cycleMillis;
    private double minBalance;
    /**
     * How long a never-yielded island must exist, or how long since its last yield, before yield
     * is paid.
     */
    private long minimumAgeMillis;
    /**
     * Cap on gross yield per cycle; zero removes the cap, since applyYield only applies it when
     * positive.
     */
    private double maxYieldPerCycle;
    /**
     * When true, yield is computed on the current balance; when false, on the smaller of the
     * stored snapshot and the balance, and yield does not move the snapshot.
     */
    private boolean compound;
    private boolean taxesEnabled;
    private double taxOnYieldPercent;
    private double taxOnWithdrawPercent;
    private double fixedWithdrawFee;
    /**
     * Read by bankLimit; any value other than the two named modes behaves as MAX_OF_BOTH.
     */
    private String limitMode;

    public BankService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads each setting with a default. Money and percent values go through nonNegative, and
     * durations are converted from minutes to milliseconds.
     */
    public void reload() {
        YamlConfiguration c = plugin.getConfigService().get("bank.yml");
        enabled = c.getBoolean("bank.enabled", true);
        useVault = c.getBoolean("bank.use_vault", true);
        defaultLimit = nonNegative(c.getDouble("bank.limits.default_limit", 1_000_000D), 1_000_000D, "bank.limits.default_limit");
        yieldEnabled = c.getBoolean("bank.yield.enabled", true);
        dailyPercent = nonNegative(c.getDouble("bank.yield.daily_percent", 0.08D), 0.08D, "bank.yield.daily_percent");
        // Example: cycle_minutes 0 gives max(60,000, 0) = 60,000 ms, so the cycle is never shorter
        // than one minute.
        cycleMillis = Math.max(60_000L, c.getLong("bank.yield.cycle_minutes", 60L) * 60_000L);
        minBalance = nonNegative(c.getDouble("bank.yield.require_min_balance", 1_000D), 1_000D, "bank.yield.require_min_balance");
        // A negative minimum age becomes zero, so no waiting after creation.
        minimumAgeMillis = Math.max(0L, c.getLong("bank.yield.minimum_age_minutes", 10L) * 60_000L);
        maxYieldPerCycle = nonNegative(c.getDouble("bank.yield.max_yield_per_cycle", 50_000D), 50_000D, "bank.yield.max_yield_per_cycle");
        compound = c.getBoolean("bank.yield.compound", true);
        taxesEnabled = c.getBoolean("bank.taxes.enabled", true);
        taxOnYieldPercent = nonNegative(c.getDouble("bank.taxes.tax_on_yield_percent", 15D), 15D, "bank.taxes.tax_on_yield_percent");
        taxOnWithdrawPercent = nonNegative(c.getDouble("bank.taxes.tax_on_withdraw_percent", 0D), 0D, "bank.taxes.tax_on_withdraw_percent");
        fixedWithdrawFee = nonNegative(c.getDouble("bank.taxes.fixed_withdraw_fee", 0D), 0D, "bank.taxes.fixed_withdraw_fee");
        // Upper-casing lets the switch in bankLimit match the mode in any letter case.
        limitMode = c.getString("bank.limits.limit_mode", "MAX_OF_BOTH").toUpperCase(Locale.ROOT);
    }

    /**
     * Keeps the value only when it is finite and at least zero; NaN, infinities and negatives are
     * logged with the key and replaced by the fallback.
     */
    private double nonNegative(double value, double fallback, String path) {
        if (Double.isFinite(value) && value >= 0D) return value;
        plugin.getLogger().warning("Valor invalido em bank.yml (" + path + "): " + value + ". Usando " + fallback + ".");
        return fallback;
    }

    public boolean isEnabled() { return enabled; }
    /**
     * One server tick is 50 ms, with a floor of 20 ticks; a 60-minute cycle gives 3,600,000 / 50 =
     * 72,000 ticks.
     */
    public long getCycleTicks() { return Math.max(20L, cycleMillis / 50L); }

    /**
     * Called off the main thread, it reschedules itself as a main-thread task and returns, so the
     * island loop only runs on the main thread.
     */
    public void runYieldCycle() {
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, this::runYieldCycle);
            return;
        }
        if (!enabled || !yieldEnabled) return;
        long now = System.currentTimeMillis();
        for (Island island : plugin.getIslandManager().getIslands()) {
            // Skipped islands keep their lastBankYieldAt untouched, so they become due as soon as
            // they are ready and reach the minimum balance.
            if (!island.isReady() || island.getBank() < minBalance) continue;
            // A lastBankYieldAt of zero or less means the island has never been paid, so its age
            // counts from creation.
            long reference = island.getLastBankYieldAt() <= 0L ? island.getCreatedAt() : island.getLastBankYieldAt();
            if (now - reference < minimumAgeMillis) continue;
            // Example with a 60-minute cycle and 10-minute minimum age: a new island is first paid
            // 10 minutes after creation, then at most once per 60 minutes, since after a yield
            // both checks apply.
            if (island.getLastBankYieldAt() > 0L && now - island.getLastBankYieldAt() < cycleMillis) continue;
            applyYield(island, now);
        }
    }

    /**
     * Computes gross yield, takes yield tax, and saves balance, totals, time and snapshot together
     * with a YIELD transaction; if the save fails, all five fields return to the values copied at
     * the start.
     */
    private void applyYield(Island island, long now) {
        synchronized (island.getId()) {
            double before = island.getBank();
            long previousYieldAt = island.getLastBankYieldAt();
            double previousTotalYield = island.getTotalBankYield();
            double previousTotalTax = island.getTotalBankTax();
            double previousSnapshot = island.getLastBalanceSnapshot();
            // Without compounding, the base is the smaller of the last snapshot and the current
            // balance.
            double base = compound ? before : Math.min(previousSnapshot, before);
            // A zero or non-finite base, such as a non-compound island whose snapshot is 0, still
            // stamps the time and snapshot so the island waits a full cycle; the snapshot becomes
            // the balance (at least 0), so the next non-compound cycle can use it.
            if (!NumberUtil.isFinite(base) || base <= 0D) {
                island.setLastBankYieldAt(now);
                island.setLastBalanceSnapshot(Math.max(0D, before));
                // If this save fails, time and snapshot revert so the island is tried again next
                // cycle.
                if (!plugin.getIslandManager().saveIslandCritical(island)) {
                    island.setLastBankYieldAt(previousYieldAt);
                    island.setLastBalanceSnapshot(previousSnapshot);
                }
                return;
            }
            // A 60-minute cycle gives 24 cycles a day; cycles longer than a day clamp to 1, so
            // each pays one day's rate.
            double cyclesPerDay = Math.max(1D, 86_400_000D / cycleMillis);
            // Example: base 100,000 at 0.08% a day over 24 cycles gives 100,000 × 0.0008 / 24 ≈
            // 3.33 gross.
            double gross = base * (dailyPercent / 100D) / cyclesPerDay;
            if (maxYieldPerCycle > 0D) gross = Math.min(gross, maxYieldPerCycle);
            // A gross that is not positive, such as with a zero rate, is handled like an empty
            // base: time and snapshot advance with no payment.
            if (!NumberUtil.isPositive(gross)) {
                island.setLastBankYieldAt(now);
                island.setLastBalanceSnapshot(before);
                if (!plugin.getIslandManager().saveIslandCritical(island)) {
                    island.setLastBankYieldAt(previousYieldAt);
                    island.setLastBalanceSnapshot(previousSnapshot);
                }
                return;
            }
            // Continuing the example with 15% tax: tax 0.50, net ≈ 2.83 added to the bank; the tax
            // goes into the island's total tax.
            double tax = taxesEnabled ? gross * (taxOnYieldPercent / 100D) : 0D;
            double net = Math.max(0D, gross - tax);
            island.setBank(before + net);
            island.setTotalBankYield(previousTotalYield + net);
            island.setTotalBankTax(previousTotalTax + tax);
            island.setLastBankYieldAt(now);
            // Without compounding the snapshot stays, so paid yield does not earn yield; deposits
            // and admin updates reset the snapshot to the new balance.
            island.setLastBalanceSnapshot(compound ? island.getBank() : previousSnapshot);
            if (!plugin.getStorageService().saveIslandAndBankTransactionSync(island, null, "YIELD", net, tax, before, island.getBank(), "Automatic yield")) {
                island.setBank(before); island.setTotalBankYield(previousTotalYield); island.setTotalBankTax(previousTotalTax);
                island.setLastBankYieldAt(previousYieldAt); island.setLastBalanceSnapshot(previousSnapshot);
            }
        }
    }

    /**
     * Moves money from wallet to bank in this order: permission, Vault availability, limit check,
     * prepare operation, Vault debit, mark EXTERNAL_APPLIED, then commit island and transaction as
     * COMMITTED. Any failure after the debit refunds the player and records ROLLED_BACK, or
     * RECOVERY_REQUIRED if the refund fails. Returns true only after the commit.
     */
    public boolean deposit(Player player, Island island, double amount) {
        if (!enabled || player == null || island == null || !NumberUtil.isPositive(amount)) return false;
        // Either the specific BANK_DEPOSIT permission or the general BANK permission allows a
        // deposit.
        if (!plugin.getIslandManager().can(player, island, IslandPermission.BANK_DEPOSIT) && !plugin.getIslandManager().can(player, island, IslandPermission.BANK)) {
            plugin.getLanguageService().send(player, "island.no_permission_island");
            return false;
        }
        if (!manualTransactionsAvailable(player)) return false;
        synchronized (island.getId()) {
            // Checked inside the lock so concurrent deposits see each other's balance; example:
            // limit 1,000,000 and bank 990,000 refuse a 20,000 deposit.
            if (island.getBank() + amount > bankLimit(island)) {
                plugin.getLanguageService().send(player, "bank.limit");
                return false;
            }
            double before = island.getBank();
            UUID operationId = UUID.randomUUID();
            // The operation is recorded before the wallet is touched, so every wallet debit has a
            // record to move to a later state.
            if (!plugin.getStorageService().prepareFinancialOperation(operationId, island.getId(), player.getUniqueId(), "DEPOSIT", amount, before, before + amount, "Player deposit")) {
                plugin.getLanguageService().send(player, "bank.transaction_failed");
                return false;
            }
            if (plugin.getEconomyService().balance(player, island) < amount
                    || !plugin.getEconomyService().withdraw(player, island, amount)) {
                plugin.getStorageService().transitionFinancialOperation(operationId, FinancialOperationState.PREPARED, FinancialOperationState.ROLLED_BACK, "Vault nao retirou o valor do jogador.");
                plugin.getLanguageService().send(player, "economy.no_money");
                return false;
            }
            // If this mark cannot be saved, the debited amount is refunded before the island
            // balance is touched.
            if (!plugin.getStorageService().transitionFinancialOperation(operationId, FinancialOperationState.PREPARED, FinancialOperationState.EXTERNAL_APPLIED, "Valor retirado do Vault; aguardando commit atomico no banco da ilha.")) {
                boolean refunded = plugin.getEconomyService().deposit(player, amount);
                plugin.getStorageService().transitionFinancialOperation(operationId, null, refunded ? FinancialOperationState.ROLLED_BACK : FinancialOperationState.RECOVERY_REQUIRED, refunded ? "Vault estornado porque a confirmacao EXTERNAL_APPLIED falhou." : "Confirmacao EXTERNAL_APPLIED e estorno Vault falharam.");
                plugin.getLanguageService().send(player, "bank.transaction_failed");
                return false;
            }
            double previousSnapshot = island.getLastBalanceSnapshot();
            island.setBank(before + amount);
            // The snapshot moves to the new balance, so a non-compound yield base includes the
            // deposit.
            island.setLastBalanceSnapshot(island.getBank());
            boolean saved = plugin.getStorageService().saveIslandAndBankTransactionSync(operationId, FinancialOperationState.COMMITTED, island, player.getUniqueId(), "DEPOSIT", amount, 0D, before, island.getBank(), "Player deposit");
            if (!saved) {
                island.setBank(before);
                island.setLastBalanceSnapshot(previousSnapshot);
                boolean refunded = plugin.getEconomyService().deposit(player, amount);
                plugin.getStorageService().transitionFinancialOperation(operationId, null, refunded ? FinancialOperationState.ROLLED_BACK : FinancialOperationState.RECOVERY_REQUIRED, refunded ? "Vault estornado apos falha SQL." : "Estorno Vault falhou apos falha SQL.");
                if (!refunded) {
                    plugin.getLogger().severe("Falha critica: nao foi possivel estornar " + amount + " para " + player.getName() + " apos falha no deposito da ilha " + island.getId());
                }
                plugin.getLanguageService().send(player, "bank.transaction_failed");
                return false;
            }
        }
        // Mission progress and the message run only after a successful commit, outside the lock;
        // balance progress uses the balance truncated to a whole number.
        plugin.getMissionService().progress(player, island, MissionType.BANK_DEPOSIT, "BANK_DEPOSIT", Math.round(amount));
        plugin.getMissionService().progress(player, island, MissionType.BANK_BALANCE, "BANK_BALANCE", (long) island.getBank());
        plugin.getLanguageService().send(player, "bank.deposit", Map.of("value", TextUtil.money(amount)));
        return true;
    }

    /**
     * Withdrawal reverses the deposit order: the island debit is committed as DB_COMMITTED before
     * Vault pays the player, and COMMITTED is recorded only after payment.
     */
    public boolean withdraw(Player player, Island island, double requestedAmount) {
        if (!enabled || player == null || island == null || !NumberUtil.isPositive(requestedAmount)) return false;
        if (!plugin.getIslandManager().can(player, island, IslandPermission.BANK_WITHDRAW) && !plugin.getIslandManager().can(player, island, IslandPermission.BANK)) {
            plugin.getLanguageService().send(player, "island.no_permission_island");
            return false;
        }
        if (!manualTransactionsAvailable(player)) return false;
        synchronized (island.getId()) {
        // A request at or above the balance becomes a withdraw-all, sized so that amount plus
        // taxes fits the balance.
        double amount = requestedAmount >= island.getBank() ? amountForWithdrawAll(island) : requestedAmount;
        if (!NumberUtil.isPositive(amount)) {
            plugin.getLanguageService().send(player, "bank.no_money");
            return false;
        }
        // Example: amount 1,000, 2% tax and fee 5 take 1,025 from the bank while the player
        // receives 1,000.
        double tax = taxesEnabled ? amount * (taxOnWithdrawPercent / 100D) : 0D;
        double fee = taxesEnabled ? fixedWithdrawFee : 0D;
        double total = amount + tax + fee;
        // The tiny tolerance lets a withdraw-all, whose total matches the balance up to rounding,
        // pass.
        if (!NumberUtil.isFinite(total) || island.getBank() + 0.000000001D < total) {
            plugin.getLanguageService().send(player, "bank.no_money");
            return false;
        }

            double before = island.getBank();
            double previousTotalTax = island.getTotalBankTax();
            double previousSnapshot = island.getLastBalanceSnapshot();
            double after = before - total;
            UUID operationId = UUID.randomUUID();
            if (!plugin.getStorageService().prepareFinancialOperation(operationId, island.getId(), player.getUniqueId(), "WITHDRAW", amount, before, after, "Saque preparado; pagamento Vault pendente.")) {
                plugin.getLanguageService().send(player, "bank.transaction_failed");
                return false;
            }
            // The island fields change before the save because the save writes them; they are
            // restored if it fails.
            island.setBank(after);
            island.setTotalBankTax(previousTotalTax + tax + fee);
            island.setLastBalanceSnapshot(after);
            if (!plugin.getStorageService().saveIslandAndBankTransactionSync(operationId, FinancialOperationState.DB_COMMITTED, island, player.getUniqueId(), "WITHDRAW", amount, tax + fee, before, after, "Player withdraw; Vault payout pending")) {
                island.setBank(before); island.setTotalBankTax(previousTotalTax); island.setLastBalanceSnapshot(previousSnapshot);
                plugin.getStorageService().transitionFinancialOperation(operationId, null, FinancialOperationState.ROLLED_BACK, "Commit SQL do saque falhou antes do pagamento Vault.");
                plugin.getLanguageService().send(player, "bank.transaction_failed");
                return false;
            }

            // If Vault cannot pay, fields are restored and a WITHDRAW_ROLLBACK transaction from
            // after back to before is saved; if that save also fails, the operation becomes
            // RECOVERY_REQUIRED and the island is locked and saved.
            if (!plugin.getEconomyService().deposit(player, amount)) {
                island.setBank(before);
                island.setTotalBankTax(previousTotalTax);
                island.setLastBalanceSnapshot(previousSnapshot);
                boolean rollbackSaved = plugin.getStorageService().saveIslandAndBankTransactionSync(
                        island, player.getUniqueId(), "WITHDRAW_ROLLBACK", amount, tax + fee, after, before,
                        "Automatic rollback after Vault deposit failure"
                );
                if (!rollbackSaved) {
                    plugin.getStorageService().transitionFinancialOperation(operationId, null, FinancialOperationState.RECOVERY_REQUIRED, "Pagamento Vault e rollback SQL falharam; ilha bloqueada.");
                    island.setLocked(true);
                    plugin.getIslandManager().saveIslandCritical(island);
                    plugin.getLogger().severe("Falha critica: saque nao entregue e rollback nao persistido para a ilha "
                            + island.getId() + ". A ilha foi bloqueada.");
                } else {
                    plugin.getStorageService().transitionFinancialOperation(operationId, null, FinancialOperationState.ROLLED_BACK, "Pagamento Vault falhou e saldo da ilha foi restaurado.");
                }
                plugin.getLanguageService().send(player, "bank.transaction_failed");
                return false;
            }
            // Here the player is already paid, so a failed final mark is logged and set to
            // RECOVERY_REQUIRED, but the method still returns true.
            if (!plugin.getStorageService().transitionFinancialOperation(operationId, FinancialOperationState.DB_COMMITTED, FinancialOperationState.COMMITTED, "Pagamento Vault confirmado.")) {
                plugin.getLogger().severe("Saque " + operationId + " foi pago no Vault, mas a confirmacao final falhou; operacao exige revisao.");
                plugin.getStorageService().transitionFinancialOperation(operationId, null, FinancialOperationState.RECOVERY_REQUIRED, "Vault pago; confirmacao final nao persistida.");
            }

            plugin.getLanguageService().send(player, "bank.withdraw", Map.of("value", TextUtil.money(amount)));
            return true;
        }
    }

    /**
     * Aplica operação administrativa de saldo e a persiste de forma síncrona.
     * Se a escrita falhar, o saldo anterior da ilha é restaurado.
     */
    public boolean setBalance(CommandSender sender, Island island, double balance, String type) {
        // Negative or non-finite balances are refused. The transaction records the absolute
        // change, so 500 set to 200 records 300 with before 500 and after 200; type, upper-cased,
        // becomes the transaction type, and the snapshot is reset to the new balance.
        if (island == null || !NumberUtil.isFinite(balance) || balance < 0D) return false;
        synchronized (island.getId()) {
            double before = island.getBank();
            double previousSnapshot = island.getLastBalanceSnapshot();
            island.setBank(balance);
            island.setLastBalanceSnapshot(balance);
            if (!plugin.getStorageService().saveIslandAndBankTransactionSync(island, null, type.toUpperCase(Locale.ROOT), Math.abs(balance - before), 0D, before, balance, "Admin bank update")) {
                island.setBank(before);
                island.setLastBalanceSnapshot(previousSnapshot);
                return false;
            }
            return true;
        }
    }

    /**
     * An upgrade limit of zero or less, or Integer.MAX_VALUE, falls back to defaultLimit. Example
     * with default 1,000,000 and upgrade 500,000: DEFAULT_PLUS_UPGRADE gives 1,500,000,
     * UPGRADE_REPLACES_DEFAULT gives 500,000, anything else gives 1,000,000.
     */
    public double bankLimit(Island island) {
        int upgradeLimit = plugin.getUpgradeService().bankLimit(island);
        if (upgradeLimit == Integer.MAX_VALUE || upgradeLimit <= 0) return defaultLimit;

        return switch (limitMode) {
            case "DEFAULT_PLUS_UPGRADE" -> defaultLimit + upgradeLimit;
            case "UPGRADE_REPLACES_DEFAULT" -> upgradeLimit;
            default -> Math.max(defaultLimit, upgradeLimit);
        };
    }

    public long nextYieldAt(Island island) {
        // Uses the same rules as runYieldCycle: the first yield waits only the minimum age.
        if (island.getLastBankYieldAt() <= 0L) return island.getCreatedAt() + minimumAgeMillis;
        // After a first yield, the larger of cycle and minimum age matches both waits in
        // runYieldCycle; balance and readiness are not checked here, so the time can pass without
        // a payment.
        return island.getLastBankYieldAt() + Math.max(cycleMillis, minimumAgeMillis);
    }

    public String formattedNextYield(Island island) {
        // Clamped at zero, so an overdue yield shows as no wait.
        return TextUtil.durationMillis(Math.max(0L, nextYieldAt(island) - System.currentTimeMillis()));
    }

    /**
     * This is the configured daily percent, not the smaller per-cycle rate.
     */
    public double interestRatePercent() { return dailyPercent; }

    /**
     * Solves amount + amount × tax% + fee = bank for amount. Example: bank 1,025, 2% tax, fee 5
     * gives (1,025 − 5) / 1.02 = 1,000. Without taxes the whole balance is used; a fee at or above
     * the balance gives 0, so withdraw reports no money.
     */
    private double amountForWithdrawAll(Island island) {
        if (!taxesEnabled) return island.getBank();
        double multiplier = 1D + (taxOnWithdrawPercent / 100D);
        if (multiplier <= 0D) return Math.max(0D, island.getBank() - fixedWithdrawFee);
        return Math.max(0D, (island.getBank() - fixedWithdrawFee) / multiplier);
    }

    public boolean usesVault() { return useVault; }
    /**
     * Gives the same answer as the private check but sends no message, for callers that only need
     * to know.
     */
    public boolean manualTransactionsAvailable() { return useVault && plugin.getEconomyService().hasVault(); }

    /**
     * Sends a message naming which condition failed: manual transactions turned off in config, or
     * no Vault provider.
     */
    private boolean manualTransactionsAvailable(CommandSender sender) {
        if (!useVault) {
            plugin.getLanguageService().send(sender, "bank.manual_disabled");
            return false;
        }
        if (!plugin.getEconomyService().hasVault()) {
            plugin.getLanguageService().send(sender, "bank.vault_required");
            return false;
        }
        return true;
    }
}
