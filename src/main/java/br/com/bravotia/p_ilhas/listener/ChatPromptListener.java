/*
 * Passes each chat message to the chat prompt service and cancels the event when that service
 * reports it handled the message, so prompt answers are not broadcast as chat.
 */
package br.com.bravotia.p_ilhas.listener;

import br.com.bravotia.p_ilhas.P_Ilhas;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatPromptListener implements Listener {
    private final P_Ilhas plugin;
    public ChatPromptListener(P_Ilhas plugin){this.plugin=plugin;}
    @EventHandler(ignoreCancelled = true) public void onChat(AsyncPlayerChatEvent event){ if(plugin.getChatPromptService().handleChat(event.getPlayer(), event.getMessage())) event.setCancelled(true); }
}
