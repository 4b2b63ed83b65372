/*
 * Holds at most one pending chat prompt per player. request stores a handler with a 60-second
 * deadline, closes the player's inventory and sends the prompt text. handleChat then consumes the
 * player's next chat message. The session is removed on expiry, on cancel and on normal use, so
 * each handler runs at most once, and the call is handed to TaskUtil.sync.
 */
package br.com.bravotia.p_ilhas.input;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.util.TaskUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;

public class ChatPromptService {

    private final P_Ilhas plugin;
    private final Map<UUID, PromptSession> sessions = new ConcurrentHashMap<>();

    public ChatPromptService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    public void request(Player player, String promptMessage, BiConsumer<Player, String> handler) {
        if (player == null || handler == null) {
            return;
        }
        // A new request replaces any pending session for the same player; the deadline is the
        // current time plus 60000 ms.
        this.sessions.put(player.getUniqueId(), new PromptSession(System.currentTimeMillis() + 60_000L, handler));
        player.closeInventory();
        player.sendMessage(promptMessage);
    }

    public boolean hasPrompt(Player player) {
        return player != null && this.sessions.containsKey(player.getUniqueId());
    }

    public boolean handleChat(Player player, String message) {
        if (player == null) {
            return false;
        }
        PromptSession session = this.sessions.get(player.getUniqueId());
        if (session == null) {
            return false;
        }
        // An expired session is dropped and reported, and true is still returned like the other
        // paths that consumed a session.
        if (System.currentTimeMillis() > session.expiresAt()) {
            this.sessions.remove(player.getUniqueId());
            player.sendMessage(this.plugin.getLanguageService().get("admin.prompt_expired"));
            return true;
        }
        // Removing the session before the handler is scheduled lets the handler call request again
        // to chain a follow-up prompt without it being wiped.
        this.sessions.remove(player.getUniqueId());
        // The cancel word is matched ignoring case, so "CANCELAR" also ends the prompt without
        // calling the handler.
        if (message.equalsIgnoreCase("cancelar")) {
            player.sendMessage(this.plugin.getLanguageService().get("admin.prompt_cancelled"));
            return true;
        }
        TaskUtil.sync(this.plugin, () -> session.handler().accept(player, message));
        return true;
    }

    public void clear(Player player) {
        if (player != null) {
            this.sessions.remove(player.getUniqueId());
        }
    }

    private record PromptSession(long expiresAt, BiConsumer<Player, String> handler) {
    }
}
