// Stand-in for the Vault plug-in: on enable it registers the in-memory economy provider in the services manager.
package standin;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class VaultPlugin extends JavaPlugin {

    private final MemoryEconomy economy = new MemoryEconomy();

    public MemoryEconomy getEconomy() {
        return economy;
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        getLogger().info("[Economy] " + economy.getName() + " registered.");
    }
}
