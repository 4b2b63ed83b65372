/*
 * Wraps Vault's Economy provider for player wallets: setup looks up the provider, then withdraw,
 * deposit and balance calls go through it and return false or zero while none is registered.
 * Amounts are checked before they reach Vault, and failed Vault responses are logged with the
 * player's name, or the UUID when the name is blank. The overloads that take an Island ignore it
 * and pass through to the player-only versions.
 */
package br.com.bravotia.p_ilhas.economy;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public class EconomyService {
    private final P_Ilhas plugin;
    /**
     * Null when Vault is not enabled or no Economy provider is registered.
     */
    private Economy vault;

    public EconomyService(P_Ilhas plugin) { this.plugin = plugin; }

    public void setup() {
        // Cleared first so a setup run without Vault leaves no earlier provider in place.
        vault = null;
        if (Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
            if (rsp != null) vault = rsp.getProvider();
        }
        plugin.getLogger().info(vault == null
                ? "Vault nao encontrado. Carteira de jogador desativada ate que Vault esteja disponivel."
                : "Vault encontrado: " + vault.getName());
    }

    public boolean hasVault() { return vault != null; }

    public boolean withdraw(Player player, Island unusedIsland, double amount) {
        return withdrawExact(player, amount);
    }

    /**
     * Debita exatamente o valor informado da carteira pessoal. Falha sem retirar nada
     * se o saldo for insuficiente.
     */
    public boolean withdrawExact(OfflinePlayer player, double amount) {
        // Negative or non-finite amounts fail; zero succeeds without calling Vault, even when
        // Vault is missing.
        if (player == null || !Double.isFinite(amount) || amount < 0D) return false;
        if (amount == 0D) return true;
        if (vault == null) return false;

        double before = balance(player);
        double epsilon = 0.000000001D;
        // The small tolerance lets a balance equal to the amount, up to rounding, pass.
        if (before + epsilon < amount) return false;
        EconomyResponse response = vault.withdrawPlayer(player, amount);
        if (!response.transactionSuccess()) {
            plugin.getLogger().warning("Falha ao retirar " + amount + " da carteira de " + safeName(player) + ": " + response.errorMessage);
        }
        return response.transactionSuccess();
    }

    /**
     * Remove no máximo o solicitado, arredondando para baixo até duas casas, e retorna o valor retirado.
     */
    public double withdrawUpTo(OfflinePlayer player, double requested) {
        if (player == null || vault == null || !Double.isFinite(requested) || requested <= 0D) return 0D;
        // Example: balance 12.349 and request 20 take 12.34; the tolerance stops a stored 0.29
        // that reads as 0.28999… from flooring to 0.28.
        double amount = Math.min(balance(player), requested);
        amount = Math.floor((amount + 0.000000001D) * 100D) / 100D;
        if (amount <= 0D) return 0D;
        EconomyResponse response = vault.withdrawPlayer(player, amount);
        if (!response.transactionSuccess()) {
            plugin.getLogger().warning("Falha ao retirar ate " + amount + " da carteira de " + safeName(player) + ": " + response.errorMessage);
            // Returns 0 on a failed response so callers see nothing was taken.
            return 0D;
        }
        return amount;
    }

    public boolean deposit(Player player, double amount) { return deposit((OfflinePlayer) player, amount); }

    /**
     * Checks amounts the same way as withdrawExact: negative or non-finite fails, zero succeeds
     * without Vault.
     */
    public boolean deposit(OfflinePlayer player, double amount) {
        if (player == null || !Double.isFinite(amount) || amount < 0D) return false;
        if (amount == 0D) return true;
        if (vault == null) return false;
        EconomyResponse response = vault.depositPlayer(player, amount);
        if (!response.transactionSuccess()) {
            plugin.getLogger().warning("Falha ao depositar " + amount + " na carteira de " + safeName(player) + ": " + response.errorMessage);
        }
        return response.transactionSuccess();
    }

    public double balance(Player player, Island unusedIsland) { return balance(player); }

    public double balance(OfflinePlayer player) {
        if (player == null || vault == null) return 0D;
        double balance = vault.getBalance(player);
        // Non-finite balances read as 0 and negative balances clamp to 0, so a player in debt
        // shows 0.
        return Double.isFinite(balance) ? Math.max(0D, balance) : 0D;
    }

    private String safeName(OfflinePlayer player) {
        String name = player.getName();
        // Falls back to the UUID when the name is null or blank.
        return name == null || name.isBlank() ? player.getUniqueId().toString() : name;
    }
}
