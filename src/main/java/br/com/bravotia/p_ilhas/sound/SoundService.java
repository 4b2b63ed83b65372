/*
 * Plays sounds taken from the main config and shows the welcome for a newly created island.
 * playConfiguredSound accepts a path that is either a section, with sound, volume, pitch and
 * on/off keys, or a plain string holding a sound name. sendCreationWelcome shows a title and plays
 * the sound from the same creation.welcome section. It then sends the configured message lines, or
 * the island.created language message when the section or its list is missing. Bad sound names and
 * playback failures are logged only in debug mode.
 */
package br.com.bravotia.p_ilhas.sound;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.util.TextUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class SoundService {
    private final P_Ilhas plugin;

    public SoundService(P_Ilhas plugin) { this.plugin = plugin; }

    public void playConfiguredSound(Player player, String path) {
        if (player == null || path == null || path.isBlank()) return;
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(path);
        // A plain string path counts as enabled. Inside a section, sound_enabled takes priority,
        // then enabled, and both default to true.
        boolean enabled = section == null || section.getBoolean("sound_enabled", section.getBoolean("enabled", true));
        if (!enabled) return;
        // Without a section, the value at the path itself is the sound name.
        String rawSound = section == null ? plugin.getConfig().getString(path) : section.getString("sound", "");
        if (rawSound == null || rawSound.isBlank()) return;
        Sound sound;
        try {
            // Upper-casing with Locale.ROOT matches enum constant names whatever the server's
            // default locale is.
            sound = Sound.valueOf(rawSound.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            debug("Som invalido em " + path + ": " + rawSound); return;
        }
        float volume = section == null ? 1F : (float) section.getDouble("volume", 1D);
        float pitch = section == null ? 1F : (float) section.getDouble("pitch", 1D);
        try {
            // Volume is floored at 0 and pitch is clamped to 0..2, so a pitch of 3.5 plays as 2.
            // Runtime failures are caught so the caller carries on.
            player.playSound(player.getLocation(), sound, Math.max(0F, volume), Math.max(0F, Math.min(2F, pitch)));
        } catch (RuntimeException exception) {
            debug("Falha ao reproduzir som em " + path + " para " + player.getName() + ": " + exception.getMessage());
        }
    }

    public void sendCreationWelcome(Player player) {
        if (player == null || !player.isOnline()) return;
        ConfigurationSection welcome = plugin.getConfig().getConfigurationSection("creation.welcome");
        // With no welcome section, only the language message is sent: no title and no sound.
        if (welcome == null) { plugin.getLanguageService().send(player, "island.created"); return; }

        if (welcome.getBoolean("title_enabled", true)) {
            player.sendTitle(
                    TextUtil.color(welcome.getString("title", "&aBem-vindo à sua ilha!")),
                    TextUtil.color(welcome.getString("subtitle", "&fBom jogo!")),
                    welcome.getInt("fade_in", 10), welcome.getInt("stay", 60), welcome.getInt("fade_out", 20)
            );
        }
        playConfiguredSound(player, "creation.welcome");
        List<String> messages = welcome.getStringList("message");
        // An empty message list still sends island.created, after the title and sound.
        if (messages.isEmpty()) { plugin.getLanguageService().send(player, "island.created"); return; }
        for (String message : messages) player.sendMessage(plugin.getLanguageService().format(message, Map.of()));
    }

    private void debug(String message) { if (plugin.getConfig().getBoolean("debug", false)) plugin.getLogger().warning(message); }
}
