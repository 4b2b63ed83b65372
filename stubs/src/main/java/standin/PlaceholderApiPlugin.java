// Stand-in for the PlaceholderAPI plug-in: its expansions are dropped when it is disabled.
package standin;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderApiPlugin extends JavaPlugin {

    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll();
    }
}
