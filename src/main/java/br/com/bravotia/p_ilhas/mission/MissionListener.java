/*
 * Turns Bukkit gameplay events into mission progress for the island where they happen. Every
 * handler runs at MONITOR priority and skips cancelled events. Most of them mark the player active
 * in the AFK service, find the island at a relevant location and call MissionService.progress with
 * a MissionType, a target name (a Material or EntityType name, or FISH), an amount and string tags
 * built by materialTags or entityTags. Block placement, breaking and growth also keep the island
 * manager's placed and generated block marks current, and onBreak reads those marks to build its
 * context. Milking, pickups and anvil repairs are checked one tick later, once the outcome shows
 * in the inventory.
 */
package br.com.bravotia.p_ilhas.mission;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.util.BlockKey;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class MissionListener implements Listener {

    /**
     * Source of the AFK, island, mission and season services, and the owner of the next-tick tasks
     * scheduled below.
     */
    private final P_Ilhas plugin;

    public MissionListener(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    /**
     * Inside an island, one break always counts for BREAK_BLOCK and GENERATOR_MINE. It also counts
     * for FARM_HARVEST when the crop is mature and for TREE_CHOP when the block is tagged LOGS.
     * Breaks outside any island are ignored.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        plugin.getAfkService().markActive(event.getPlayer());
        Block block = event.getBlock();
        plugin.getIslandManager().getIslandAt(block.getLocation()).ifPresent(island -> {
            BlockKey key = BlockKey.of(block.getLocation());
            // Both marks are read before they are removed at the end of this lambda; reading them
            // after the removal would always give false.
            boolean placed = plugin.getIslandManager().isPlaced(key);
            boolean generated = plugin.getIslandManager().isGenerated(key);
            Material type = block.getType();
            Set<String> tags = materialTags(type);

            MissionProgressContext context = MissionProgressContext.of(key, placed, generated, tags);
            plugin.getMissionService().progress(event.getPlayer(), island, MissionType.BREAK_BLOCK, type.name(), 1, context);

            if (isHarvestableCrop(block, placed)) {
                // Added only once the crop check passes, after BREAK_BLOCK progress has already
                // been reported.
                tags.add("MATURE_CROP");
                // A crop with neither mark is treated as grown by a player. For example, wheat
                // planted by hand is marked as placed, but onBlockGrow clears that mark as it
                // grows, so at harvest placed is false and playerCrop is true.
                boolean playerCrop = !placed && !generated;
                MissionProgressContext harvestContext = new MissionProgressContext(key, placed, generated, playerCrop, tags);
                plugin.getMissionService().progress(event.getPlayer(), island, MissionType.FARM_HARVEST, type.name(), 1, harvestContext);
            }
            if (tags.contains("LOGS")) {
                plugin.getMissionService().progress(event.getPlayer(), island, MissionType.TREE_CHOP, type.name(), 1, context);
            }
            plugin.getMissionService().progress(event.getPlayer(), island, MissionType.GENERATOR_MINE, type.name(), 1, context);

            // Both marks are dropped so that a new block later set at the same position starts
            // unmarked.
            plugin.getIslandManager().unregisterPlaced(key);
            plugin.getIslandManager().unregisterGenerated(key);
        });
    }

    /**
     * Growth clears the placed mark, so a crop that has grown no longer counts as a block the
     * player set down when it is broken.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockGrow(BlockGrowEvent event) {
        clearPlacedMark(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent event) {
        // Both the sapling's own block and every block of the new tree or structure lose their
        // placed mark.
        clearPlacedMark(event.getLocation().getBlock());
        event.getBlocks().forEach(state -> clearPlacedMark(state.getBlock()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFertilize(BlockFertilizeEvent event) {
        // Bone-mealed blocks lose their placed mark in the same way as naturally grown ones.
        event.getBlocks().forEach(state -> clearPlacedMark(state.getBlock()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        plugin.getAfkService().markActive(event.getPlayer());
        plugin.getIslandManager().getIslandAt(event.getBlock().getLocation()).ifPresent(island -> {
            BlockKey key = BlockKey.of(event.getBlock().getLocation());
            Material type = event.getBlock().getType();
            Set<String> tags = materialTags(type);
            // A newly placed block is recorded as placed and never as generated.
            MissionProgressContext context = MissionProgressContext.of(key, true, false, tags);
            plugin.getIslandManager().registerPlaced(island, key);
            plugin.getMissionService().progress(event.getPlayer(), island, MissionType.PLACE_BLOCK, type.name(), 1, context);
            // The placed block's type is used, so planting wheat seeds reports WHEAT, which
            // materialTags tags as CROPS.
            if (tags.contains("CROPS") || tags.contains("SAPLINGS") || tags.contains("SEEDS")) {
                plugin.getMissionService().progress(event.getPlayer(), island, MissionType.FARM_PLANT, type.name(), 1, context);
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKill(EntityDeathEvent event) {
        // Invasion mobs never count; the season service may be absent, in which case this check is
        // skipped.
        if (plugin.getSeasonService() != null && plugin.getSeasonService().isInvasionEntity(event.getEntity())) {
            return;
        }
        // Deaths with no killing player give no credit to anyone.
        Player player = event.getEntity().getKiller();
        if (player == null) {
            return;
        }
        plugin.getAfkService().markActive(player);
        Entity entity = event.getEntity();
        EntityType type = entity.getType();
        Set<String> tags = entityTags(entity);
        // The island is taken from where the mob died, not from where the killer stands.
        plugin.getIslandManager().getIslandAt(entity.getLocation()).ifPresent(island -> {
            plugin.getMissionService().progress(player, island, MissionType.MOB_KILL, type.name(), 1, null, tags);
            // entityTags gives either HOSTILE or PASSIVE, never both, so a kill adds to MOB_KILL
            // and at most one of these two.
            if (tags.contains("HOSTILE")) {
                plugin.getMissionService().progress(player, island, MissionType.HOSTILE_MOB_KILL, type.name(), 1, null, tags);
            }
            if (tags.contains("PASSIVE")) {
                plugin.getMissionService().progress(player, island, MissionType.PASSIVE_MOB_KILL, type.name(), 1, null, tags);
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        // Other states, such as casting the line or reeling in nothing, are ignored.
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH) {
            return;
        }
        plugin.getAfkService().markActive(event.getPlayer());
        // The target is the caught item's material; it falls back to FISH when the caught entity
        // is not a dropped item.
        String target = event.getCaught() instanceof Item item ? item.getItemStack().getType().name() : "FISH";
        // With nothing caught, the player's own position decides the island.
        Location location = event.getCaught() == null ? event.getPlayer().getLocation() : event.getCaught().getLocation();
        plugin.getIslandManager().getIslandAt(location)
                .ifPresent(island -> plugin.getMissionService().progress(event.getPlayer(), island, MissionType.FISH, target, 1, null, Set.of("FISH")));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        // Skips clicks by non-players and clicks on an empty result slot.
        if (!(event.getWhoClicked() instanceof Player player)
                || event.getCurrentItem() == null
                || event.getCurrentItem().getType().isAir()) {
            return;
        }

        plugin.getAfkService().markActive(player);
        ItemStack result = event.getCurrentItem();
        long amount = craftedAmount(event, player, result);
        // Zero when the click has no room to take the result.
        if (amount <= 0) {
            return;
        }
        plugin.getIslandManager().getIslandAt(player.getLocation())
                .ifPresent(island -> plugin.getMissionService().progress(player, island, MissionType.CRAFT, result.getType().name(), amount, null, materialTags(result.getType())));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSmelt(FurnaceExtractEvent event) {
        Player player = event.getPlayer();
        plugin.getAfkService().markActive(player);
        // Counts at least one even when the event reports an amount of zero.
        plugin.getIslandManager().getIslandAt(event.getBlock().getLocation())
                .ifPresent(island -> plugin.getMissionService().progress(player, island, MissionType.SMELT, event.getItemType().name(), Math.max(1, event.getItemAmount()), null, materialTags(event.getItemType())));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreed(EntityBreedEvent event) {
        // Only player breeders count; the island is taken from where the newborn appears, and its
        // type is the target.
        if (!(event.getBreeder() instanceof Player player)) {
            return;
        }
        plugin.getAfkService().markActive(player);
        EntityType type = event.getEntityType();
        plugin.getIslandManager().getIslandAt(event.getEntity().getLocation())
                .ifPresent(island -> plugin.getMissionService().progress(player, island, MissionType.BREED_ANIMALS, type.name(), 1, null, Set.of("PASSIVE")));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTame(EntityTameEvent event) {
        // Taming by a non-player owner is ignored.
        if (!(event.getOwner() instanceof Player player)) {
            return;
        }
        plugin.getAfkService().markActive(player);
        EntityType type = event.getEntityType();
        plugin.getIslandManager().getIslandAt(event.getEntity().getLocation())
                .ifPresent(island -> plugin.getMissionService().progress(player, island, MissionType.TAME_ANIMAL, type.name(), 1, null, Set.of("PASSIVE")));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShear(PlayerShearEntityEvent event) {
        plugin.getAfkService().markActive(event.getPlayer());
        EntityType type = event.getEntity().getType();
        // The island is taken from the sheared animal's position.
        plugin.getIslandManager().getIslandAt(event.getEntity().getLocation())
                .ifPresent(island -> plugin.getMissionService().progress(event.getPlayer(), island, MissionType.SHEAR_ANIMAL, type.name(), 1, null, Set.of("PASSIVE")));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMilk(PlayerInteractEntityEvent event) {
        // Only the main-hand event is handled, so one right click on a cow is not counted once for
        // each hand.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        EntityType type = event.getRightClicked().getType();
        // Only cows, mooshrooms and goats are treated as milkable.
        if (type != EntityType.COW && type != EntityType.MOOSHROOM && type != EntityType.GOAT) {
            return;
        }
        ItemStack hand = event.getPlayer().getInventory().getItem(event.getHand());
        // An empty bucket must be in the main hand for the click to be a milking attempt.
        if (hand == null || hand.getType() != Material.BUCKET) {
            return;
        }

        // Only count it if a milk bucket actually shows up in the inventory on the next tick.
        int milkBefore = countMaterial(event.getPlayer(), Material.MILK_BUCKET);
        plugin.getAfkService().markActive(event.getPlayer());
        plugin.getIslandManager().getIslandAt(event.getRightClicked().getLocation())
                .ifPresent(island -> Bukkit.getScheduler().runTask(plugin, () -> {
                    // For example, with 2 milk buckets before the click and 3 on the next tick,
                    // one MILK_COW step is counted; if the count did not rise, nothing is counted.
                    if (countMaterial(event.getPlayer(), Material.MILK_BUCKET) > milkBefore) {
                        plugin.getMissionService().progress(event.getPlayer(), island, MissionType.MILK_COW, type.name(), 1, null, Set.of("PASSIVE", "ANIMALS", "FOOD"));
                    }
                }));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(PlayerAttemptPickupItemEvent event) {
        // Activity is marked on every pickup attempt, even one that ends up taking nothing.
        plugin.getAfkService().markActive(event.getPlayer());
        ItemStack stack = event.getItem().getItemStack();
        Material type = stack.getType();
        int before = countMaterial(event.getPlayer(), type);
        // Caps the credit at the size of the ground stack, with a minimum of 1.
        int maxPickup = Math.max(1, stack.getAmount());
        // The amount really picked up is only known after the event, so it is measured on the next tick.
        plugin.getIslandManager().getIslandAt(event.getItem().getLocation())
                .ifPresent(island -> Bukkit.getScheduler().runTask(plugin, () -> {
                    // A player who logged out during the tick is not credited.
                    if (!event.getPlayer().isOnline()) {
                        return;
                    }
                    // For example, 10 cobblestone before and 74 after a 64-item stack gives
                    // min(64, 64) = 64. A count that dropped in between gives 0, and a gain larger
                    // than the ground stack is capped at that stack.
                    int collected = Math.min(maxPickup, Math.max(0, countMaterial(event.getPlayer(), type) - before));
                    if (collected > 0) {
                        plugin.getMissionService().progress(event.getPlayer(), island, MissionType.COLLECT_ITEM, type.name(), collected, null, materialTags(type));
                    }
                }));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        plugin.getAfkService().markActive(event.getPlayer());
        Material type = event.getItem().getType();
        // The island is taken from where the player stands while eating.
        plugin.getIslandManager().getIslandAt(event.getPlayer().getLocation())
                .ifPresent(island -> plugin.getMissionService().progress(event.getPlayer(), island, MissionType.CONSUME_ITEM, type.name(), 1, null, materialTags(type)));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent event) {
        plugin.getAfkService().markActive(event.getEnchanter());
        Material type = event.getItem().getType();
        // The island is taken from the enchanting table's position.
        plugin.getIslandManager().getIslandAt(event.getEnchantBlock().getLocation())
                .ifPresent(island -> plugin.getMissionService().progress(event.getEnchanter(), island, MissionType.ENCHANT_ITEM, type.name(), 1, null, materialTags(type)));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRepair(InventoryClickEvent event) {
        // Only clicks on the anvil's result slot, raw slot 2, are considered.
        if (!(event.getWhoClicked() instanceof Player player)
                || event.getInventory().getType() != InventoryType.ANVIL
                || event.getRawSlot() != 2) {
            return;
        }

        ItemStack result = event.getCurrentItem();
        if (result == null || result.getType().isAir()) {
            return;
        }
        // Clicks that could not take the result, such as a full cursor or an unsupported action,
        // are ignored.
        if (!canTakeAnvilResult(event, player, result)) {
            return;
        }
        plugin.getAfkService().markActive(player);

        // The repair counts only if the result slot no longer holds the same item on the next tick.
        ItemStack expected = result.clone();
        plugin.getIslandManager().getIslandAt(player.getLocation()).ifPresent(island -> Bukkit.getScheduler().runTask(plugin, () -> {
            ItemStack current = event.getInventory().getItem(2);
            // Counts when the slot is empty, holds a different item, or holds fewer of the same
            // item than before.
            if (current == null
                    || current.getType().isAir()
                    || !current.isSimilar(expected)
                    || current.getAmount() < expected.getAmount()) {
                plugin.getMissionService().progress(player, island, MissionType.REPAIR_ITEM, expected.getType().name(), 1, null, materialTags(expected.getType()));
            }
        }));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        plugin.getAfkService().markActive(event.getPlayer());
        // The filled bucket's material is preferred, for example WATER_BUCKET; the bucket type is
        // used when no result stack is given.
        Material type = event.getItemStack() == null ? event.getBucket() : event.getItemStack().getType();
        plugin.getIslandManager().getIslandAt(event.getBlockClicked().getLocation())
                .ifPresent(island -> plugin.getMissionService().progress(event.getPlayer(), island, MissionType.BUCKET_FILL, type.name(), 1, null, materialTags(type)));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        plugin.getAfkService().markActive(event.getPlayer());
        // The bucket being emptied, for example LAVA_BUCKET, is the target.
        Material type = event.getBucket();
        plugin.getIslandManager().getIslandAt(event.getBlockClicked().getLocation())
                .ifPresent(island -> plugin.getMissionService().progress(event.getPlayer(), island, MissionType.BUCKET_EMPTY, type.name(), 1, null, materialTags(type)));
    }

    /**
     * Age-based crops count only at full age, whatever their placed mark says. Melons and pumpkins
     * count unless they were placed by hand. Sugar cane, cactus and bamboo count only when
     * unplaced and sitting on the same block type. So breaking the second cane of a stalk counts,
     * but breaking the bottom cane on sand does not.
     */
    private boolean isHarvestableCrop(Block block, boolean placed) {
        Material type = block.getType();
        if (usesCropAge(type)) {
            return block.getBlockData() instanceof Ageable ageable && ageable.getAge() >= ageable.getMaximumAge();
        }
        if (type == Material.MELON || type == Material.PUMPKIN) {
            return !placed;
        }
        if (type == Material.SUGAR_CANE || type == Material.CACTUS || type == Material.BAMBOO) {
            return !placed && block.getRelative(BlockFace.DOWN).getType() == type;
        }
        return false;
    }

    /**
     * Crops whose block data carries an age, checked against its maximum in isHarvestableCrop.
     */
    private boolean usesCropAge(Material type) {
        return type == Material.WHEAT
                || type == Material.CARROTS
                || type == Material.POTATOES
                || type == Material.BEETROOTS
                || type == Material.NETHER_WART
                || type == Material.COCOA;
    }

    /**
     * Only the placed mark is cleared; a generated mark on the same block stays.
     */
    private void clearPlacedMark(Block block) {
        if (block == null || block.getWorld() == null) {
            return;
        }
        plugin.getIslandManager().unregisterPlaced(BlockKey.of(block.getLocation()));
    }

    /**
     * A normal click counts the result amount, at least 1, or zero when the cursor cannot take it.
     * A shift-click multiplies that by the number of crafts.
     */
    private long craftedAmount(CraftItemEvent event, Player player, ItemStack result) {
        // A result reporting zero items is treated as one.
        int resultAmount = Math.max(1, result.getAmount());
        if (!event.isShiftClick()) {
            ItemStack cursor = event.getCursor();
            // For example, a cursor holding 62 sticks with a 4-stick result gives 66 > 64, so
            // nothing can be taken and 0 is returned. A cursor holding a different item also
            // returns 0.
            if (cursor != null && !cursor.getType().isAir()
                    && (!cursor.isSimilar(result) || cursor.getAmount() + resultAmount > cursor.getMaxStackSize())) {
                return 0;
            }
            return resultAmount;
        }

        // Shift-click crafts as often as the smallest ingredient stack allows, limited by inventory space.
        int crafts = Integer.MAX_VALUE;
        for (ItemStack ingredient : event.getInventory().getMatrix()) {
            if (ingredient == null || ingredient.getType().isAir()) {
                continue;
            }
            crafts = Math.min(crafts, ingredient.getAmount());
        }
        // An empty grid means no ingredient limited the count, so one craft is assumed.
        if (crafts == Integer.MAX_VALUE) {
            crafts = 1;
        }

        // Multiplied as long to avoid int overflow. For example, 4 planks per craft with the
        // smallest stack at 16 gives 64, which is then capped by the free inventory space.
        long possible = (long) resultAmount * Math.max(1, crafts);
        return Math.max(0, Math.min(possible, maxInventoryFit(player, result)));
    }

    /**
     * Each empty storage slot adds a full stack of room, and each slot holding a similar item adds
     * what it still has space for; other slots add nothing. For example, two empty slots and one
     * stack of 60 with a maximum of 64 give 64 + 64 + 4 = 132. Only storage contents are scanned.
     */
    private long maxInventoryFit(Player player, ItemStack result) {
        long fit = 0;
        int maxStack = result.getMaxStackSize();
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null || item.getType().isAir()) {
                fit += maxStack;
            } else if (item.isSimilar(result)) {
                fit += Math.max(0, maxStack - item.getAmount());
            }
        }
        return fit;
    }

    /**
     * Sums every stack of the material across the inventory contents, ignoring item meta, so
     * differently named items of one material count together.
     */
    private int countMaterial(Player player, Material material) {
        int amount = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                amount += item.getAmount();
            }
        }
        return amount;
    }

    /**
     * A shift-click needs room for the whole result, a pickup needs an empty cursor or a similar
     * cursor stack with room to spare, and hotbar swaps are allowed without checking the hotbar
     * slot. Every other action returns false.
     */
    private boolean canTakeAnvilResult(InventoryClickEvent event, Player player, ItemStack result) {
        InventoryAction action = event.getAction();
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            return maxInventoryFit(player, result) >= result.getAmount();
        }
        if (action == InventoryAction.PICKUP_ALL
                || action == InventoryAction.PICKUP_HALF
                || action == InventoryAction.PICKUP_ONE
                || action == InventoryAction.PICKUP_SOME) {
            ItemStack cursor = event.getCursor();
            return cursor == null
                    || cursor.getType().isAir()
                    || (cursor.isSimilar(result)
                    && cursor.getAmount() + result.getAmount() <= cursor.getMaxStackSize());
        }
        if (action == InventoryAction.HOTBAR_SWAP || action == InventoryAction.HOTBAR_MOVE_AND_READD) {
            return true;
        }
        return false;
    }

    /**
     * Builds a new mutable set on each call from name suffixes and exact names, so one material
     * can carry several tags, and a null material gives an empty set. For example, WARPED_STEM
     * gets LOGS, MELON_STEM gets CROPS but not LOGS, and SUGAR_CANE gets both SAPLINGS and CROPS.
     * onBreak relies on the set being mutable when it adds MATURE_CROP.
     */
    private Set<String> materialTags(Material material) {
        Set<String> tags = new HashSet<>();
        if (material == null) {
            return tags;
        }
        String name = material.name();
        boolean cropStem = name.endsWith("MELON_STEM") || name.endsWith("PUMPKIN_STEM");
        if (name.endsWith("_LOG") || (name.endsWith("_STEM") && !cropStem) || name.endsWith("_HYPHAE")) {
            tags.add("LOGS");
        }
        if (name.endsWith("_LEAVES")) {
            tags.add("LEAVES");
        }
        if (name.endsWith("_SAPLING") || name.equals("BAMBOO") || name.equals("SUGAR_CANE")) {
            tags.add("SAPLINGS");
        }
        if (name.endsWith("_ORE") || name.equals("ANCIENT_DEBRIS")) {
            tags.add("ORES");
        }
        if (name.equals("WHEAT")
                || name.equals("CARROTS")
                || name.equals("POTATOES")
                || name.equals("BEETROOTS")
                || name.equals("NETHER_WART")
                || name.equals("COCOA")
                || name.equals("MELON")
                || name.equals("PUMPKIN")
                || name.equals("SUGAR_CANE")
                || name.equals("BAMBOO")
                || name.equals("CACTUS")
                || cropStem) {
            tags.add("CROPS");
        }
        if (name.endsWith("_SEEDS")) {
            tags.add("SEEDS");
        }
        if (name.endsWith("_FISH")
                || name.equals("COD")
                || name.equals("SALMON")
                || name.equals("PUFFERFISH")
                || name.equals("TROPICAL_FISH")) {
            tags.add("FISH");
        }
        if (name.endsWith("_WOOL")) {
            tags.add("WOOL");
        }
        // Any edible material is also tagged FOOD, on top of the name-based tags.
        if (material.isEdible()) {
            tags.add("FOOD");
        }
        return tags;
    }

    /**
     * The hostile check runs first and the two branches exclude each other. Slimes, magma cubes,
     * ghasts and phantoms are added to Monster subtypes as hostile. Squids, villagers and traders
     * are added to Animals as passive, but only actual Animals get ANIMALS, and any other entity
     * gets no tags.
     */
    private Set<String> entityTags(Entity entity) {
        Set<String> tags = new HashSet<>();
        if (entity instanceof Monster
                || entity.getType() == EntityType.SLIME
                || entity.getType() == EntityType.MAGMA_CUBE
                || entity.getType() == EntityType.GHAST
                || entity.getType() == EntityType.PHANTOM) {
            tags.add("HOSTILE");
            tags.add("HOSTILE_MOBS");
        } else if (entity instanceof Animals
                || entity.getType() == EntityType.SQUID
                || entity.getType() == EntityType.GLOW_SQUID
                || entity.getType() == EntityType.VILLAGER
                || entity.getType() == EntityType.WANDERING_TRADER) {
            tags.add("PASSIVE");
            tags.add("PASSIVE_MOBS");
            if (entity instanceof Animals) {
                tags.add("ANIMALS");
            }
        }
        return tags;
    }
}
