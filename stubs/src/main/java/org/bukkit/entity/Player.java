// Stand-in for the Paper API: an online player: an entity, a command sender and a known player.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class Player extends LivingEntity implements CommandSender, OfflinePlayer, InventoryHolder {

    /** A sound played to the player (kept so a test can see it, and printed on the console). */
    public record PlayedSound(Location location, Sound sound, float volume, float pitch) {
    }

    /** Particles shown to the player (kept so a test can see them). */
    public record ShownParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
    }

    /** A title shown to the player (kept so a test can see it, and printed on the console). */
    public record ShownTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
    }

    private final String name;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<PlayedSound> sounds = Collections.synchronizedList(new ArrayList<>());
    private final List<ShownParticle> particles = Collections.synchronizedList(new ArrayList<>());
    private final Set<UUID> hiddenEntities = ConcurrentHashMap.newKeySet();
    private final EntityEquipment equipment;
    private final List<ShownTitle> titles = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<Statistic, Integer> statistics = Collections.synchronizedMap(new EnumMap<>(Statistic.class));
    private final PlayerInventory inventory;
    private final Inventory enderChest;
    private final CraftingInventory crafting;
    private InventoryView openView;
    private volatile boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private boolean sneaking;
    private boolean playedBefore;
    private WorldBorder worldBorder;
    private long playerTime;
    private boolean playerTimeRelative = true;
    private WeatherType playerWeather;
    private float exp;
    private int level;
    private int totalExperience;
    private int foodLevel = 20;
    private float saturation = 5.0F;
    private float exhaustion;
    private int inventoryUpdates;

    public Player(String name, UUID uuid) {
        super(EntityType.PLAYER, null, uuid);
        this.name = name;
        this.inventory = new PlayerInventory(this);
        this.enderChest = new Inventory(this::getEnderChest, InventoryType.ENDER_CHEST);
        this.crafting = new CraftingInventory(this::getInventory, InventoryType.CRAFTING);
        this.equipment = new EntityEquipment(inventory);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return getCustomName() == null ? name : getCustomName();
    }

    // --- messages -----------------------------------------------------------------------------

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Bukkit.getServer().logPlayerMessage(this, message);
    }

    /** A text component is kept and logged as legacy text with '§' colour codes. */
    public void sendMessage(Component message) {
        sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
    }

    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    /** Every message sent to the player, in order. */
    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public boolean performCommand(String command) {
        return Bukkit.getServer().dispatchCommand(this, command);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        titles.add(new ShownTitle(title, subtitle, fadeIn, stay, fadeOut));
        Bukkit.getServer().logPlayerMessage(this, "(title) " + title + " / " + subtitle);
    }

    public List<ShownTitle> getTitles() {
        synchronized (titles) {
            return new ArrayList<>(titles);
        }
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(new PlayedSound(location == null ? null : location.clone(), sound, volume, pitch));
        Bukkit.getServer().logPlayerMessage(this, "(sound) " + sound);
    }

    public List<PlayedSound> getPlayedSounds() {
        synchronized (sounds) {
            return new ArrayList<>(sounds);
        }
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        particles.add(new ShownParticle(particle, location == null ? null : location.clone(), count, offsetX, offsetY, offsetZ, extra));
    }

    public void spawnParticle(Particle particle, Location location, int count) {
        spawnParticle(particle, location, count, 0, 0, 0, 0);
    }

    public List<ShownParticle> getShownParticles() {
        synchronized (particles) {
            return new ArrayList<>(particles);
        }
    }

    // --- what the player sees -----------------------------------------------------------------

    public boolean canSee(Entity entity) {
        return !hiddenEntities.contains(entity.getUniqueId());
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        // The plugin argument is ignored, so one showEntity call from any plugin makes the entity
        // visible again. Paper keeps the entity hidden until every plugin that hid it has shown
        // it.
        if (entity != this) {
            hiddenEntities.add(entity.getUniqueId());
        }
    }

    public void showEntity(Plugin plugin, Entity entity) {
        hiddenEntities.remove(entity.getUniqueId());
    }

    // --- permissions --------------------------------------------------------------------------

    /** Explicit permissions first, then the plug-in defaults for an op or a non-op. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean explicit = permissions.get(permission.toLowerCase(java.util.Locale.ROOT));
        if (explicit != null) {
            return explicit;
        }
        return Bukkit.getPluginManager().isDefaultPermitted(permission, isOp());
    }

    /** Stand-in helper: grants or denies one permission node explicitly. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission.toLowerCase(java.util.Locale.ROOT), value);
    }

    /** Stand-in helper: drops an explicit permission so the defaults decide again. */
    public void unsetPermission(String permission) {
        permissions.remove(permission.toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
    }

    // --- known-player part --------------------------------------------------------------------

    @Override
    public boolean isOnline() {
        return Bukkit.getServer().getPlayer(getUniqueId()) == this;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    /** Stand-in helper: the server marks a returning player. */
    public void setPlayedBefore(boolean playedBefore) {
        this.playedBefore = playedBefore;
    }

    public int getStatistic(Statistic statistic) {
        return statistics.getOrDefault(statistic, 0);
    }

    public void setStatistic(Statistic statistic, int value) {
        statistics.put(statistic, value);
    }

    // --- movement -----------------------------------------------------------------------------

    @Override
    public boolean teleport(Location destination) {
        return teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /** Fires PlayerTeleportEvent (a listener may cancel or change the destination), then PlayerChangedWorldEvent when the world changed. */
    public boolean teleport(Location destination, PlayerTeleportEvent.TeleportCause cause) {
        if (destination == null || destination.getWorld() == null || isDead()) {
            return false;
        }
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, destination.clone(), cause);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null || event.getTo().getWorld() == null) {
            return false;
        }
        World fromWorld = from == null ? null : from.getWorld();
        setLocation(event.getTo());
        if (fromWorld != null && fromWorld != getWorld()) {
            Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, fromWorld));
        }
        return true;
    }

    public Location getEyeLocation() {
        Location location = getLocation();
        // Only sneaking changes the eye height. Swimming and gliding poses, which lower the eyes
        // in the game, are not considered.
        return location.add(0, isSneaking() ? 1.27 : 1.62, 0);
    }

    /** The first non-air block the player looks at within the distance, or null. */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        Vector direction = eye.getDirection().normalize().multiply(0.05);
        Location point = eye.clone();
        // The loop checks points every 0.05 blocks along the look direction, so it can step past
        // the corner of a block. It treats every block that is not air or liquid as a full cube,
        // where Paper traces each block's real shape. For maxDistance 5, it checks 101 points.
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.05) {
            Block block = point.getBlock();
            Material type = block.getType();
            if (!type.isAir() && !block.isLiquid()) {
                return block;
            }
            point.add(direction);
        }
        return null;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    /** Changes the game mode; creative and spectator allow flight, the others take it away. */
    public void setGameMode(GameMode gameMode) {
        // No PlayerGameModeChangeEvent is fired, so listeners cannot see or cancel the change as
        // they can in Paper.
        this.gameMode = gameMode;
        boolean mayFly = gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR;
        this.allowFlight = mayFly;
        if (!mayFly) {
            this.flying = false;
        } else if (gameMode == GameMode.SPECTATOR) {
            this.flying = true;
        }
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        if (!allowFlight) {
            this.flying = false;
        }
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        if (flying && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = flying;
    }

    // --- world view ---------------------------------------------------------------------------

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** A border only this player sees; null puts the player back on the world's border. */
    public void setWorldBorder(WorldBorder border) {
        this.worldBorder = border;
    }

    public long getPlayerTime() {
        World world = getWorld();
        long worldTime = world == null ? 0 : world.getFullTime();
        return playerTimeRelative ? worldTime + playerTime : playerTime;
    }

    public void setPlayerTime(long time, boolean relative) {
        this.playerTime = time;
        this.playerTimeRelative = relative;
    }

    public void resetPlayerTime() {
        setPlayerTime(0, true);
    }

    public WeatherType getPlayerWeather() {
        return playerWeather;
    }

    public void setPlayerWeather(WeatherType type) {
        this.playerWeather = type;
    }

    public void resetPlayerWeather() {
        this.playerWeather = null;
    }

    // --- inventories --------------------------------------------------------------------------

    /** The player's equipment is the player's inventory. */
    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    /** Opens an inventory above the player's own, closing the one open before. */
    public InventoryView openInventory(Inventory top) {
        if (openView != null) {
            closeInventory();
        }
        String title = top.getTitle();
        InventoryView view = new InventoryView(top, inventory, this, title);
        // No InventoryOpenEvent is fired, so, unlike in Paper, a listener cannot cancel the
        // opening.
        top.addViewer(this);
        openView = view;
        return view;
    }

    /** The open window; with none open, the player's own inventory with its crafting grid. */
    public InventoryView getOpenInventory() {
        InventoryView view = openView;
        return view != null ? view : new InventoryView(crafting, inventory, this, "Crafting");
    }

    /** Closes the open window (firing InventoryCloseEvent); the cursor item goes back to the inventory or the ground. */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) {
            return;
        }
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) {
            openView = null;
        }
        view.getTopInventory().removeViewer(this);
        ItemStack cursor = view.getCursor();
        if (!cursor.getType().isAir()) {
            view.setCursor(null);
            for (ItemStack left : inventory.addItem(cursor).values()) {
                if (getWorld() != null) {
                    getWorld().dropItemNaturally(getLocation(), left);
                }
            }
        }
    }

    /** Resends the inventory to the client; the stand-in has no client, so it only counts the calls. */
    public void updateInventory() {
        inventoryUpdates++;
    }

    public int getInventoryUpdates() {
        return inventoryUpdates;
    }

    /** Wears the item in the slot by the amount, with unbreaking's chance to skip; a worn-out item breaks. */
    public void damageItemStack(EquipmentSlot slot, int amount) {
        ItemStack item = inventory.getItem(slot);
        int max = item.getType().getMaxDurability();
        ItemMeta meta = item.getItemMeta();
        if (item.getType().isAir() || max <= 0 || !(meta instanceof Damageable damageable) || meta.isUnbreakable() || amount <= 0) {
            return;
        }
        int unbreaking = item.getEnchantmentLevel(Enchantment.UNBREAKING);
        int taken = 0;
        // Each point of wear is taken with a chance of 1 in (unbreaking + 1), whatever the item.
        // For example, with unbreaking 3 and amount 8, about 2 points are taken. The game gives
        // armour a different chance. Unlike Paper, no PlayerItemDamageEvent is fired, and a
        // worn-out item simply leaves the slot.
        for (int i = 0; i < amount; i++) {
            if (unbreaking <= 0 || ThreadLocalRandom.current().nextInt(unbreaking + 1) == 0) {
                taken++;
            }
        }
        damageable.setDamage(damageable.getDamage() + taken);
        if (damageable.getDamage() >= max) {
            inventory.setItem(slot, null);
            return;
        }
        item.setItemMeta(damageable);
        inventory.setItem(slot, item);
    }

    // --- experience and food ------------------------------------------------------------------

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void setTotalExperience(int totalExperience) {
        this.totalExperience = totalExperience;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getExhaustion() {
        return exhaustion;
    }

    public void setExhaustion(float exhaustion) {
        this.exhaustion = exhaustion;
    }

    @Override
    public String toString() {
        return "Player{name=" + name + ",uuid=" + getUniqueId() + "}";
    }
}
