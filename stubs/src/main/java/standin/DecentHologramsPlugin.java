// Stand-in for the DecentHolograms plug-in: present and enabled, its API (DHAPI) served by the same class loader.
package standin;

import org.bukkit.plugin.java.JavaPlugin;

public class DecentHologramsPlugin extends JavaPlugin {
}
