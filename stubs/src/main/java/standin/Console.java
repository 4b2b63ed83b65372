// Stand-in server: the console, whose lines drive the server by hand (players joining, typing, clicking, building).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Reads console lines and runs each on the main thread between ticks. "tick n" holds the next
 * lines back for n ticks, and a chat line holds them until its event has run, so a script piped
 * into the console runs in order.
 */
public class Console {

    private static final String HELP = String.join(System.lineSeparator(),
            "join <player> [op] | quit <player> | /<command ...> | papi <player> <text> | tick [n] | stop",
            "<player> /<command ...> | <player> say <text> | <player> menu | <player> click <slot> [right|shift] | <player> close",
            "<player> break <x> <y> <z> | <player> place <x> <y> <z> <MATERIAL> | <player> tp <world> <x> <y> <z>",
            "<player> where | <player> give <MATERIAL> [n] | <player> money [n]");

    private final StandInServer standIn;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private int heldTicks;
    private Future<?> pendingChat;

    public Console(StandInServer standIn) {
        this.standIn = standIn;
    }

    /** Reads lines from the stream on a thread of its own; the end of the stream stops the server. */
    public void readFrom(InputStream in) {
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = input.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                standIn.getServer().getLogger().log(Level.WARNING, "Console input failed", exception);
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        standIn.setAfterTick(this::afterTick);
    }

    /** On the main thread after each tick: the waiting lines are run, unless held back. */
    private void afterTick() {
        if (heldTicks > 0) {
            heldTicks--;
            return;
        }
        String line;
        while ((pendingChat == null || pendingChat.isDone()) && heldTicks == 0 && standIn.isRunning()
                && (line = lines.poll()) != null) {
            handle(line);
        }
    }

    /** Runs one line on the main thread and waits for it, including a chat event it starts (for tests). */
    public void execute(String line) {
        standIn.run(() -> handle(line));
        Future<?> chat = pendingChat;
        if (chat != null) {
            try {
                chat.get();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException exception) {
                throw new IllegalStateException(exception.getCause());
            }
        }
    }

    /** One console line, on the main thread. */
    public void handle(String rawLine) {
        String line = rawLine.strip();
        if (line.isEmpty()) {
            return;
        }
        Server server = standIn.getServer();
        try {
            String[] words = line.split("\\s+");
            String verb = words[0].toLowerCase(Locale.ROOT);
            // Only a line that starts with a slash is a command here, while a Paper console
            // dispatches any line as one, with or without the slash.
            if (line.startsWith("/")) {
                server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            } else if (verb.equals("join") && words.length >= 2) {
                standIn.join(words[1], words.length >= 3 && words[2].equalsIgnoreCase("op"));
            } else if (verb.equals("quit") && words.length == 2) {
                standIn.quit(online(words[1]));
            } else if (verb.equals("papi") && words.length >= 3) {
                String name = words[1];
                Player known = standIn.getPlayer(name);
                OfflinePlayer target = known != null ? known : standIn.getOfflinePlayer(name);
                server.print(Server.stripColors(PlaceholderAPI.setPlaceholders(target, rest(line, 2))));
            } else if (verb.equals("tick")) {
                int ticks = words.length >= 2 ? Integer.parseInt(words[1]) : 1;
                if (standIn.isTicking()) {
                    heldTicks = ticks;
                } else {
                    standIn.tick(ticks);
                }
            } else if (verb.equals("stop")) {
                standIn.stop();
            } else if (verb.equals("help")) {
                // Prints this console's own verbs, where a Paper console would run the help
                // command.
                server.print(HELP);
            } else if (words.length >= 2) {
                playerLine(online(words[0]), words, rest(line, 1));
            } else {
                server.print("Unknown console line. Type \"help\" for help.");
            }
        } catch (IllegalArgumentException exception) {
            server.print(exception.getMessage());
        } catch (RuntimeException exception) {
            server.getLogger().log(Level.SEVERE, "Console line failed: " + line, exception);
        }
    }

    private void playerLine(Player player, String[] words, String action) {
        Server server = standIn.getServer();
        String verb = words[1].toLowerCase(Locale.ROOT);
        if (action.startsWith("/")) {
            standIn.command(player, action);
        } else if (verb.equals("say") && words.length >= 3) {
            pendingChat = standIn.chat(player, rest(action, 1));
        } else if (verb.equals("menu")) {
            printMenu(player);
        } else if (verb.equals("click") && words.length >= 3) {
            click(player, Integer.parseInt(words[2]), words.length >= 4 ? words[3].toLowerCase(Locale.ROOT) : "left");
        } else if (verb.equals("close")) {
            player.closeInventory();
        } else if (verb.equals("break") && words.length == 5) {
            Block block = player.getWorld().getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
            BlockBreakEvent event = new BlockBreakEvent(block, player);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                block.setType(Material.AIR);
            }
            server.print(player.getName() + " break " + block.getX() + " " + block.getY() + " " + block.getZ() + ": "
                    + (event.isCancelled() ? "cancelled" : "done"));
        } else if (verb.equals("place") && words.length == 6) {
            Block block = player.getWorld().getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
            Material material = material(words[5]);
            BlockState replaced = block.getState();
            block.setType(material);
            BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, player);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                replaced.update(true, false);
            }
            server.print(player.getName() + " place " + material + " at " + block.getX() + " " + block.getY() + " " + block.getZ() + ": "
                    + (event.isCancelled() ? "cancelled" : "done"));
        } else if (verb.equals("tp") && words.length == 6) {
            World world = server.getWorld(words[2]);
            if (world == null) {
                throw new IllegalArgumentException("No world named " + words[2]);
            }
            Location to = new Location(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
            boolean moved = player.teleport(to, PlayerTeleportEvent.TeleportCause.COMMAND);
            server.print(player.getName() + " tp: " + (moved ? "done" : "cancelled"));
            printWhere(player);
        } else if (verb.equals("where")) {
            printWhere(player);
        } else if (verb.equals("give") && words.length >= 3) {
            Material material = material(words[2]);
            int amount = words.length >= 4 ? Integer.parseInt(words[3]) : 1;
            int dropped = 0;
            for (ItemStack left : player.getInventory().addItem(new ItemStack(material, amount)).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
                dropped += left.getAmount();
            }
            server.print("Gave " + amount + " " + material + " to " + player.getName() + (dropped > 0 ? " (" + dropped + " dropped)" : ""));
        } else if (verb.equals("money")) {
            if (words.length >= 3) {
                standIn.getEconomy().setBalance(player.getUniqueId(), Double.parseDouble(words[2]));
            }
            server.print(player.getName() + " balance: " + standIn.getEconomy().getBalance(player.getUniqueId()));
        } else {
            server.print("Unknown console line. Type \"help\" for help.");
        }
    }

    /** Prints the open window: its title, then each item: slot, name and lore. */
    private void printMenu(Player player) {
        Server server = standIn.getServer();
        InventoryView view = player.getOpenInventory();
        if (view.getType() == InventoryType.CRAFTING) {
            server.print(player.getName() + " has no window open");
            return;
        }
        Inventory top = view.getTopInventory();
        server.print(player.getName() + " menu: " + Server.stripColors(view.getTitle()) + " (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            StringBuilder text = new StringBuilder("  ").append(slot).append(": ");
            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            text.append(meta != null && meta.hasDisplayName() ? Server.stripColors(meta.getDisplayName()) : item.getType().name());
            if (item.getAmount() > 1) {
                text.append(" x").append(item.getAmount());
            }
            List<String> lore = meta != null && meta.hasLore() ? meta.getLore() : List.of();
            for (String loreLine : lore) {
                text.append(" | ").append(Server.stripColors(loreLine));
            }
            server.print(text.toString());
        }
    }

    /**
     * A click on a raw slot of the open window, as a client sends it: InventoryClickEvent with the
     * action the click would do, and unless a listener cancels it, the items move that way.
     */
    private void click(Player player, int slot, String kind) {
        InventoryView view = player.getOpenInventory();
        if (slot < 0 || slot >= view.countSlots()) {
            throw new IllegalArgumentException("Slot " + slot + " is outside the window (0-" + (view.countSlots() - 1) + ")");
        }
        boolean right = kind.equals("right");
        ClickType click = kind.equals("shift") ? ClickType.SHIFT_LEFT : right ? ClickType.RIGHT : ClickType.LEFT;
        ItemStack current = view.getItem(slot);
        ItemStack cursor = view.getCursor();
        boolean hasItem = current != null && !current.getType().isAir();
        boolean hasCursor = !cursor.getType().isAir();
        InventoryAction action;
        if (click.isShiftClick()) {
            action = hasItem ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
        } else if (hasItem && !hasCursor) {
            action = right ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        } else if (hasCursor && (!hasItem || current.isSimilar(cursor))) {
            action = right ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        } else {
            action = hasItem ? InventoryAction.SWAP_WITH_CURSOR : InventoryAction.NOTHING;
        }
        boolean inTop = slot < view.getTopInventory().getSize();
        InventoryType.SlotType slotType = !inTop && view.convertSlot(slot) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
        InventoryClickEvent event = new InventoryClickEvent(view, slotType, slot, click, action);
        standIn.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        switch (action) {
            case PICKUP_ALL -> {
                view.setCursor(current);
                view.setItem(slot, null);
            }
            case PICKUP_HALF -> {
                int taken = (current.getAmount() + 1) / 2;
                ItemStack half = current.clone();
                half.setAmount(taken);
                view.setCursor(half);
                current.setAmount(current.getAmount() - taken);
                view.setItem(slot, current.getAmount() > 0 ? current : null);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int inSlot = hasItem ? current.getAmount() : 0;
                int moved = Math.min(action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - inSlot);
                if (moved > 0) {
                    ItemStack placed = cursor.clone();
                    placed.setAmount(inSlot + moved);
                    view.setItem(slot, placed);
                    cursor.setAmount(cursor.getAmount() - moved);
                    view.setCursor(cursor.getAmount() > 0 ? cursor : null);
                }
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(slot, cursor);
                view.setCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = inTop ? view.getBottomInventory() : view.getTopInventory();
                HashMap<Integer, ItemStack> left = other.addItem(current);
                view.setItem(slot, left.isEmpty() ? null : left.get(0));
            }
            default -> {
            }
        }
    }

    private void printWhere(Player player) {
        Location location = player.getLocation();
        standIn.getServer().print(String.format(Locale.ROOT, "%s is in %s at %.2f %.2f %.2f", player.getName(),
                location.getWorld().getName(), location.getX(), location.getY(), location.getZ()));
    }

    private Player online(String name) {
        Player player = standIn.getServer().getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("No material named " + name);
        }
        return material;
    }

    /** The line after its first n words. */
    private static String rest(String line, int words) {
        String[] parts = line.strip().split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }
}
