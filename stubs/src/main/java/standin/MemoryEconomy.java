// Stand-in for an economy plug-in behind Vault: balances per player kept in memory.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;

/**
 * Balances live in a concurrent map by UUID, unknown players reading 0; deposits and withdrawals
 * refuse negative amounts and lock the map so their read and write stay together.
 */
public class MemoryEconomy implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "StandInEconomy";
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return getBalance(player.getUniqueId());
    }

    public double getBalance(UUID player) {
        return balances.getOrDefault(player, 0.0D);
    }

    public void setBalance(UUID player, double amount) {
        balances.put(player, amount);
    }

    /** Refused when the amount is negative or larger than the balance; the balance is then unchanged. */
    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0.0D) {
            return new EconomyResponse(0.0D, getBalance(player), EconomyResponse.ResponseType.FAILURE, "Cannot withdraw negative funds");
        }
        synchronized (balances) {
            double balance = getBalance(player);
            if (balance < amount) {
                return new EconomyResponse(0.0D, balance, EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
            }
            balances.put(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, EconomyResponse.ResponseType.SUCCESS, null);
        }
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0.0D) {
            return new EconomyResponse(0.0D, getBalance(player), EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
        }
        synchronized (balances) {
            double balance = getBalance(player) + amount;
            balances.put(player.getUniqueId(), balance);
            return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
        }
    }
}
