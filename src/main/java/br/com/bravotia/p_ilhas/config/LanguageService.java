/*
 * Loads the message file chosen by the language setting in the main config and turns message paths
 * into colored text with {name} placeholders filled in. reload must run before get, render or
 * format, since they read the loaded file and prefix. A missing path yields a visible fallback
 * message naming the path.
 */
package br.com.bravotia.p_ilhas.config;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.util.TextUtil;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

public class LanguageService {
    private final P_Ilhas plugin;
    private YamlConfiguration lang;
    private String prefix;

    public LanguageService(P_Ilhas plugin) { this.plugin = plugin; }

    public void reload() {
        // The code is lower-cased, so a setting of PT_BR loads idiomas/pt_br.yml.
        String selected = plugin.getConfigService().main().getString("language", "pt_br").toLowerCase();
        lang = plugin.getConfigService().get("idiomas/" + selected + ".yml");
        prefix = lang.getString("prefix", "&b[P_Ilhas] &r");
    }

    public String get(String path) { return render(path, Map.of()); }
    public String render(String path, Map<String, String> placeholders) {
        return format(lang.getString(path, "&cMensagem nao encontrada: " + path), placeholders);
    }
    public boolean has(String path) { return lang != null && lang.contains(path); }

    public String format(String raw, Map<String, String> placeholders) {
        if (raw == null) raw = "";
        // Copying lets {prefix} be added even when callers pass an immutable Map.of(), and it
        // overrides any caller key named prefix. Null values become empty text.
        Map<String, String> all = new HashMap<>(placeholders);
        all.put("prefix", prefix);
        for (var entry : all.entrySet()) raw = raw.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
        return TextUtil.color(raw);
    }

    public void send(CommandSender sender, String path) { sender.sendMessage(get(path)); }
    public void send(CommandSender sender, String path, Map<String, String> placeholders) { sender.sendMessage(render(path, placeholders)); }
}
