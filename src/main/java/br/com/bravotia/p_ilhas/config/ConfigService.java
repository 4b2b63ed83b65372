/*
 * Manages the plugin's YAML files in its data folder. On startup it extracts bundled defaults,
 * runs a fixed chain of one-way migrations, merges newly bundled keys into existing files, and
 * then caches the loaded configurations by relative path. setup has to run before get or reloadAll
 * are relied on, because it is what folds the standalone module files into config.yml under
 * modules.<name>. Those module files are afterwards served by cutting their section back out of
 * the main config, so callers still ask for names such as bank.yml. The migrations keep backups
 * under backups/config or legacy-config-backup and log failures instead of throwing, so startup
 * continues.
 */
package br.com.bravotia.p_ilhas.config;

import br.com.bravotia.p_ilhas.P_Ilhas;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigService {
 /**
  * Written to config_schema_version in config.yml and into each update report; a stored value
  * below this number (or a missing one, read as 0) is raised to it during the safe update.
  */
 private static final int CURRENT_CONFIG_SCHEMA = 17;
  private static final String MODULES_ROOT = "modules";
  /**
   * Maps each standalone file name to the key of its section under modules. in config.yml; for
   * example "anti-exploit.yml" becomes modules.anti_exploit. Membership here decides whether a
   * file is read from disk or sliced out of the main config.
   */
  private static final Map<String, String> CONSOLIDATED_FILES = Map.ofEntries(
      Map.entry("anti-exploit.yml", "anti_exploit"), Map.entry("cache.yml", "cache"),
      Map.entry("missions.yml", "missions"), Map.entry("neighbors.yml", "neighbors"),
      Map.entry("reputation.yml", "reputation"), Map.entry("reset.yml", "reset"),
      Map.entry("roles.yml", "roles"), Map.entry("schematics.yml", "schematics"),
      Map.entry("storage.yml", "storage"), Map.entry("top.yml", "top"),
      Map.entry("upgrades.yml", "upgrades"), Map.entry("visitors.yml", "visitors"),
      Map.entry("visits.yml", "visits"), Map.entry("afk.yml", "afk"), Map.entry("bank.yml", "bank"),
      Map.entry("biomes.yml", "biomes"), Map.entry("borders.yml", "borders"),
      Map.entry("coop.yml", "coop"), Map.entry("island-kit.yml", "island_kit"),
      Map.entry("limits.yml", "limits"), Map.entry("market.yml", "market"));

  private final P_Ilhas plugin;
  /**
   * Cache of loaded configurations keyed by the same relative path callers pass to get. It is
   * filled eagerly for defaults by reloadAll and lazily for other paths by get.
   */
  private final Map<String, YamlConfiguration> files = new HashMap<>();

  /**
   * Extracted on setup when absent, merged with bundled keys by the safe update, and preloaded by
   * reloadAll. Paths are relative to both the jar root and the data folder.
   */
  private final List<String> defaults = List.of(
      "config.yml",
      "generators.yml",
      "settings.yml",
      "pets.yml",
      "seasons.yml",
      "block-values.yml",
      "abilities.yml",
      "progression.yml",
      "menus/main.yml",
      "menus/create.yml",
      "menus/members.yml",
      "menus/upgrades.yml",
      "menus/pet.yml",
      "menus/pet_appearance.yml",
      "menus/pet_mobs.yml",
      "menus/pet_skull.yml",
      "menus/pet_skills.yml",
      "menus/abilities.yml",
      "menus/pet_expeditions.yml",
      "menus/pet_cosmetics.yml",
      "menus/pet_collection.yml",
      "menus/season.yml",
      "menus/season_ranking.yml",
      "menus/global_events.yml",
      "menus/invasions.yml",
      "menus/trophies.yml",
      "menus/season_history.yml",
      "menus/missions.yml",
      "menus/settings.yml",
      "menus/borders.yml",
      "menus/top.yml",
      "menus/visits.yml",
      "menus/bank.yml",
      "menus/warps.yml",
      "menus/confirm.yml",
      "menus/missions_categories.yml",
      "menus/mission_category.yml",
      "menus/member_permissions.yml",
      "menus/member_role.yml",
      "menus/settings_protection.yml",
      "menus/settings_visitors.yml",
      "menus/settings_mobs.yml",
      "menus/settings_general.yml",
      "menus/settings_redstone.yml",
      "menus/settings_environment.yml",
      "menus/settings_security.yml",
      "menus/top_category.yml",
      "menus/bank_manage.yml",
      "menus/biomes.yml",
      "menus/dimensions.yml",
      "menus/reputation.yml",
      "menus/neighbors.yml",
      "menus/market.yml",
      "menus/market_orders.yml",
      "menus/market_order.yml",
      "menus/market_my_orders.yml",
      "menus/market_history.yml",
      "menus/admin_main.yml",
      "menus/admin_island.yml",
      "menus/admin_pet.yml",
      "menus/admin_members.yml",
      "menus/admin_bank.yml",
      "menus/admin_settings.yml",
      "menus/admin_missions.yml",
      "menus/admin_mission_category.yml",
      "menus/admin_upgrades.yml",
      "idiomas/pt_br.yml",
      "idiomas/en_us.yml");

  /**
   * Only extracted when absent; these files are never parsed here. migrateBundledSchematicNames
   * points config.yml at these names.
   */
  private final List<String> bundledSchematics = List.of(
      "schematics/islands/island.schem",
      "schematics/islands/island_nether.schem",
      "schematics/islands/island_the_end.schem");

  /**
   * Installed only when no mission folder exists yet and there are no legacy missions to convert;
   * once on disk, the safe update merges new bundled keys into them like the other defaults.
   */
  private final List<String> missionDefaults = List.of(
      // Agricultura
      "missoes/agricultor/01_plant_farmer.yml",
      "missoes/agricultor/02_harvest_farmer.yml",
      "missoes/agricultor/03_cook_food.yml",
      "missoes/agricultor/04_eat_meal.yml",
      "missoes/agricultor/categoria.yml",
      // Artesanato
      "missoes/artesao/01_collector.yml",
      "missoes/artesao/02_crafter.yml",
      "missoes/artesao/03_enchanter.yml",
      "missoes/artesao/04_repairer.yml",
      "missoes/artesao/categoria.yml",
      // Comércio
      "missoes/comerciante/01_delivery_diamonds.yml",
      "missoes/comerciante/02_seller.yml",
      "missoes/comerciante/03_bank_depositor.yml",
      "missoes/comerciante/04_bank_balance.yml",
      "missoes/comerciante/categoria.yml",
      // Construção
      "missoes/construtor/01_builder.yml",
      "missoes/construtor/02_bucket_worker.yml",
      "missoes/construtor/03_bucket_empty.yml",
      "missoes/construtor/categoria.yml",
      // Criação
      "missoes/criador/01_mob_hunter.yml",
      "missoes/criador/02_hostile_hunter.yml",
      "missoes/criador/03_breeder.yml",
      "missoes/criador/04_tamer.yml",
      "missoes/criador/05_shearer.yml",
      "missoes/criador/06_milker.yml",
      "missoes/criador/categoria.yml",
      // Floresta
      "missoes/lenhador/01_start_logs.yml",
      "missoes/lenhador/02_tree_chopper.yml",
      "missoes/lenhador/categoria.yml",
      // Minério
      "missoes/minerador/01_generator_start.yml",
      "missoes/minerador/02_ore_hunter.yml",
      "missoes/minerador/categoria.yml",
      // Pesca
      "missoes/pescador/01_fisher.yml",
      "missoes/pescador/categoria.yml",
      // Progresso
      "missoes/progresso/01_island_level_5.yml",
      "missoes/progresso/02_island_xp_1000.yml",
      "missoes/progresso/03_upgrade_any.yml",
      "missoes/progresso/04_border_upgrade.yml",
      "missoes/progresso/05_nether_unlock.yml",
      "missoes/progresso/06_biome_change.yml",
      "missoes/progresso/07_warp_create.yml",
      "missoes/progresso/08_reset_used.yml",
      "missoes/progresso/categoria.yml",
      // Social
      "missoes/social/01_invite_member.yml",
      "missoes/social/02_member_join.yml",
      "missoes/social/03_visit_player.yml",
      "missoes/social/04_playtime.yml",
      "missoes/social/05_complete_chain.yml",
      "missoes/social/categoria.yml");

  public ConfigService(P_Ilhas plugin) {
    this.plugin = plugin;
  }

  /**
   * The order matters: standalone files are folded into config.yml before anything reads module
   * sections, and the mission check runs before any extraction so a fresh install and an upgrade
   * are told apart. Reloading at the end makes the cache reflect every file the migrations
   * rewrote.
   */
  public void setup() {
    plugin.saveDefaultConfig();
   migrateStandaloneConfigs();
    // Looks at disk before the default files are written, so an install that only has the legacy
    // missions section in config.yml still counts as not migrated.
    boolean missionStructureAlreadyExists = hasMissionStructure();
    for (String file : defaults) {
      saveResourceIfMissing(file);
    }
    for (String schematic : bundledSchematics) {
      saveResourceIfMissing(schematic);
    }
    if (!missionStructureAlreadyExists) {
      // For this consolidated name the data comes from a leftover standalone missions.yml if one
      // is still on disk, otherwise from modules.missions in config.yml, so both legacy layouts
      // are covered.
      YamlConfiguration legacy = loadWithCompatibilityDefaults("missions.yml");
      if (legacy.isConfigurationSection("missions")) {
        migrateLegacyMissions(legacy);
      } else {
        for (String file : missionDefaults) {
          saveResourceIfMissing(file);
        }
      }
    }
    migrateStartingMobToMainConfig();
    migrateBundledSchematicNames();
    runSafeConfigurationUpdate();
    migrateMarketContractMenuDefaults();
   reloadAll();
  }
 /**
  * Moves the starting_mob block from pets.yml into config.yml. If config.yml already has its own
  * starting_mob section, that one wins and the pets.yml copy is just dropped. Both files are
  * backed up first into a folder whose name carries the current millisecond timestamp.
  */
 private void migrateStartingMobToMainConfig() {
    File mainFile = new File(plugin.getDataFolder(), "config.yml");
    File petsFile = new File(plugin.getDataFolder(), "pets.yml");
    if (!mainFile.isFile() || !petsFile.isFile()) {
      return;
    }
    YamlConfiguration main = YamlConfiguration.loadConfiguration(mainFile);
    YamlConfiguration pets = YamlConfiguration.loadConfiguration(petsFile);
    if (!pets.isConfigurationSection("starting_mob")) {
      return;
    }
    String stamp = String.valueOf(System.currentTimeMillis());
    File backupDirectory = new File(plugin.getDataFolder(), "backups/config/" + stamp + "-starting-mob");
    try {
      backupFile(mainFile, backupDirectory);
      backupFile(petsFile, backupDirectory);
      if (!main.isConfigurationSection("starting_mob")) {
        ConfigurationSection legacy = pets.getConfigurationSection("starting_mob");
        if (legacy != null) {
          // Only leaf values are copied, with full dotted keys, so nested structure is rebuilt by
          // set; sections left empty in pets.yml are not carried over.
          for (String key : legacy.getKeys(true)) {
            if (!legacy.isConfigurationSection(key)) {
              main.set("starting_mob." + key, legacy.get(key));
            }
          }
        }
        atomicSave(main, mainFile);
      }
      // Removal happens whether or not anything was copied, so pets.yml never keeps a second copy
      // that could disagree with config.yml.
      pets.set("starting_mob", null);
      atomicSave(pets, petsFile);
      // plugin.getConfig holds an in-memory copy, so it has to be reloaded after config.yml is
      // written directly to disk.
      plugin.reloadConfig();
      plugin.getLogger().info("Configuracao starting_mob migrada de pets.yml para config.yml. Backup em "
          + backupDirectory.getPath());
    } catch (Exception exception) {
      plugin.getLogger().log(Level.WARNING,
          "Nao foi possivel migrar starting_mob para config.yml. Os arquivos originais foram preservados nos backups.",
          exception);
    }
  }
  /**
   * Switches the three default island schematic entries from the old bundled names to the new
   * ones, but only where the config still holds the old name and that old file is not in
   * schematics/islands. Example: classic.schematic set to "Classic.schem" with no classic.schem
   * file present becomes island.schem; if classic.schem exists, the entry is left alone.
   */
  private void migrateBundledSchematicNames() {
    File mainFile = new File(plugin.getDataFolder(), "config.yml");
    if (!mainFile.isFile()) return;
    YamlConfiguration main = YamlConfiguration.loadConfiguration(mainFile);
    Map<String, String> migrations = Map.of(
        "modules.schematics.islands.classic.schematic", "island.schem",
        "modules.schematics.islands.nether.schematic", "island_nether.schem",
        "modules.schematics.islands.end.schematic", "island_the_end.schem");
    Map<String, String> legacy = Map.of(
        "modules.schematics.islands.classic.schematic", "classic.schem",
        "modules.schematics.islands.nether.schematic", "nether.schem",
        "modules.schematics.islands.end.schematic", "end.schem");
    boolean changed = false;
    File schematicDirectory = new File(plugin.getDataFolder(), "schematics/islands");
    for (Map.Entry<String, String> entry : migrations.entrySet()) {
      String path = entry.getKey();
      // A missing key reads as "", which never equals a legacy name, so absent entries are not
      // touched.
      String current = main.getString(path, "");
      String legacyName = legacy.get(path);
      File legacyFile = new File(schematicDirectory, legacyName);
      if (current.equalsIgnoreCase(legacyName) && !legacyFile.isFile()) {
        main.set(path, entry.getValue());
        changed = true;
      }
    }
    // Nothing is backed up or written unless at least one entry changed.
    if (!changed) return;
    String stamp = String.valueOf(System.currentTimeMillis());
    File backupDirectory = new File(plugin.getDataFolder(), "backups/config/" + stamp + "-schematics");
    try {
      backupFile(mainFile, backupDirectory);
      atomicSave(main, mainFile);
      plugin.reloadConfig();
      plugin.getLogger().info("Schematics padrao atualizadas para os arquivos embarcados da versao 1.5.5. Backup em "
          + backupDirectory.getPath());
    } catch (Exception exception) {
      plugin.getLogger().log(Level.WARNING,
          "Nao foi possivel atualizar os nomes das schematics padrao. O config.yml original foi preservado no backup.",
          exception);
    }
  }

  /**
   * Rewrites the market contract menus only where they still hold the exact old default text; any
   * text the server owner edited fails the equality checks and stays as it is. Each file is backed
   * up and saved only if it actually changed.
   */
  private void migrateMarketContractMenuDefaults() {
    File detailFile = new File(plugin.getDataFolder(), "menus/market_order.yml");
    File mineFile = new File(plugin.getDataFolder(), "menus/market_my_orders.yml");
    if (!detailFile.isFile() || !mineFile.isFile()) return;
    YamlConfiguration detail = YamlConfiguration.loadConfiguration(detailFile);
    YamlConfiguration mine = YamlConfiguration.loadConfiguration(mineFile);
    boolean detailChanged = false;
    boolean mineChanged = false;
    if ("&cCancelar este contrato".equals(detail.getString("items.cancel.name"))) {
      detail.set("items.cancel.name", "&cEncerrar pedido ou contrato");
      detailChanged = true;
    }
    List<String> oldCancelLore = List.of("&7Disponível somente para participantes",
        "&7e conforme o estado do contrato.");
    // The whole lore list must match line for line and in order; one edited line skips the
    // replacement.
    if (oldCancelLore.equals(detail.getStringList("items.cancel.lore"))) {
      detail.set("items.cancel.lore", List.of(
          "&7Pedido aberto: o comprador pode encerrar.",
          "&7Contrato em coleta: o vendedor pode encerrar.",
          "&7Itens em custódia serão devolvidos",
          "&7com segurança antes da finalização.",
          "",
          "&cNão é possível encerrar após a coleta total."));
      detailChanged = true;
    }
    List<String> activeLore = mine.getStringList("templates.market_active.lore");
    if (activeLore.contains("&eClique para ver detalhes.")) {
      List<String> updated = new ArrayList<>(activeLore);
      // Only the first occurrence is removed, and the two new lines go at the end of the lore, not
      // where the removed line was.
      updated.remove("&eClique para ver detalhes.");
      updated.add("&eClique para acompanhar, processar");
      updated.add("&ee encerrar quando o estado permitir.");
      mine.set("templates.market_active.lore", updated);
      mineChanged = true;
    }
    if (!detailChanged && !mineChanged) return;
    String stamp = String.valueOf(System.currentTimeMillis());
    File backupDirectory = new File(plugin.getDataFolder(), "backups/config/" + stamp + "-market-menu");
    try {
      if (detailChanged) {
        backupFile(detailFile, backupDirectory);
        atomicSave(detail, detailFile);
      }
      if (mineChanged) {
        backupFile(mineFile, backupDirectory);
        atomicSave(mine, mineFile);
      }
      plugin.getLogger().info("Menus padrao dos contratos do mercado atualizados com backup em "
          + backupDirectory.getPath());
    } catch (Exception exception) {
      plugin.getLogger().log(Level.WARNING,
          "Nao foi possivel atualizar os textos padrao dos menus do mercado. Os arquivos foram preservados.",
          exception);
    }
  }

  /**
   * Adds keys that exist in the bundled resources but are missing on disk, without overwriting
   * existing values. All files changed in one run share one backup folder and one report named by
   * the same timestamp. Everything runs inside one try, so an exception on any file stops the rest
   * of that run, while files already saved stay saved.
   */
  private void runSafeConfigurationUpdate() {
    File dataFolder = plugin.getDataFolder();
    String stamp = String.valueOf(System.currentTimeMillis());
    File backupDirectory = new File(dataFolder, "backups/config/" + stamp);
    Map<String, List<String>> changes = new LinkedHashMap<>();
    try {
      File mainFile = new File(dataFolder, "config.yml");
      YamlConfiguration main = YamlConfiguration.loadConfiguration(mainFile);
      YamlConfiguration bundledMain;
      // A null stream gives an empty bundled config, so the merge adds nothing and only the schema
      // version can change.
      try (InputStream stream = plugin.getResource("config.yml")) {
        bundledMain = stream == null ? new YamlConfiguration()
            : YamlConfiguration.loadConfiguration(
                new InputStreamReader(stream, StandardCharsets.UTF_8));
      }
      // The returned list of added keys is extended below, so a schema bump alone still counts as
      // a change and triggers a backup and save.
      List<String> mainAdded = MissingKeyMerger.merge(main, bundledMain, "");
      if (main.getInt("config_schema_version", 0) < CURRENT_CONFIG_SCHEMA) {
        main.set("config_schema_version", CURRENT_CONFIG_SCHEMA);
        mainAdded.add("config_schema_version");
      }
      if (!mainAdded.isEmpty()) {
        backupFile(mainFile, backupDirectory);
        atomicSave(main, mainFile);
        changes.put("config.yml", mainAdded);
      }
      // config.yml is excluded because it was already handled above. The consolidated module names
      // are not in these lists, so their keys reach disk only through the config.yml merge.
      List<String> resources = new ArrayList<>();
      for (String resource : defaults) {
        if (!resource.equals("config.yml")) {
          resources.add(resource);
        }
      }
      resources.addAll(missionDefaults);
      for (String resource : resources) {
        File targetFile = new File(dataFolder, resource);
        // Files that are not on disk are skipped rather than created; extraction is left to setup
        // and get.
        if (!targetFile.isFile()) {
          continue;
        }
        try (InputStream stream = plugin.getResource(resource)) {
          if (stream == null) {
            continue;
          }
          YamlConfiguration target = YamlConfiguration.loadConfiguration(targetFile);
          YamlConfiguration bundled = YamlConfiguration.loadConfiguration(
              new InputStreamReader(stream, StandardCharsets.UTF_8));
          List<String> added = MissingKeyMerger.merge(target, bundled, "");
          if (!added.isEmpty()) {
            backupFile(targetFile, backupDirectory);
            atomicSave(target, targetFile);
            changes.put(resource, added);
          }
        }
      }
      if (!changes.isEmpty()) {
        writeConfigUpdateReport(changes, stamp);
        // Reloaded here because config.yml may have been written directly, leaving
        // plugin.getConfig outdated.
        plugin.reloadConfig();
        plugin.getLogger().info("Configuracoes atualizadas com seguranca: " + changes.size()
            + " arquivo(s). Backup em " + backupDirectory.getPath());
      }
    } catch (Exception exception) {
      plugin.getLogger().log(Level.SEVERE,
          "Falha na atualizacao segura das configuracoes. Os backups existentes foram preservados.", exception);
    }
  }

  /**
   * Copies a file into the backup folder while keeping its path relative to the data folder, so
   * menus/main.yml ends up as <backup>/menus/main.yml. The source must lie inside the data folder
   * for relativize to give that relative path. An existing copy in the same folder is overwritten.
   */
  private void backupFile(File source, File backupDirectory) throws IOException {
    if (source == null || !source.isFile()) {
      return;
    }
    File relative = plugin.getDataFolder().toPath().relativize(source.toPath()).toFile();
    File destination = new File(backupDirectory, relative.getPath());
    Files.createDirectories(destination.getParentFile().toPath());
    Files.copy(source.toPath(), destination.toPath(),
        StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.COPY_ATTRIBUTES);
  }

  /**
   * Writes to a hidden sibling named like .config.yml.tmp and then moves it over the target, so
   * readers never see a half-written file. Keeping the temp file in the same folder keeps the move
   * a rename on one file system. If the platform rejects an atomic move, a plain replacing move is
   * used instead.
   */
  private void atomicSave(YamlConfiguration configuration, File target) throws IOException {
    Files.createDirectories(target.getParentFile().toPath());
    File temporary = new File(target.getParentFile(), "." + target.getName() + ".tmp");
    configuration.save(temporary);
    try {
      Files.move(temporary.toPath(), target.toPath(),
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (Exception ignored) {
      Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Each changed file becomes an entry under files with dots and slashes turned into underscores,
   * so the path does not create nested YAML levels; menus/main.yml is stored under
   * files.menus_main_yml with its original path and added keys.
   */
  private void writeConfigUpdateReport(Map<String, List<String>> changes, String stamp) throws IOException {
    File directory = new File(plugin.getDataFolder(), "reports/config-updates");
    Files.createDirectories(directory.toPath());
    YamlConfiguration report = new YamlConfiguration();
    report.set("generated_at", Instant.now().toString());
    report.set("schema_version", CURRENT_CONFIG_SCHEMA);
    report.set("files_updated", changes.size());
    for (Map.Entry<String, List<String>> entry : changes.entrySet()) {
      report.set("files." + entry.getKey().replace('.', '_').replace('/', '_') + ".path",
          entry.getKey());
      report.set("files." + entry.getKey().replace('.', '_').replace('/', '_') + ".added_keys",
          entry.getValue());
    }
    atomicSave(report, new File(directory, "config-update-" + stamp + ".yml"));
  }

  /**
   * Returns true as soon as any direct subfolder of missoes holds a .yml file other than
   * categoria.yml (case-insensitive). Files placed directly in missoes and deeper subfolders are
   * not looked at, and a missing or unreadable folder counts as no structure.
   */
  private boolean hasMissionStructure() {
    File root = new File(plugin.getDataFolder(), "missoes");
    File[] files = root.listFiles();
    if (files == null) {
      return false;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        File[] missions = file.listFiles(candidate -> candidate.isFile()
            && candidate.getName().toLowerCase(Locale.ROOT).endsWith(".yml")
            && !candidate.getName().equalsIgnoreCase("categoria.yml"));
        if (missions != null && missions.length > 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Converts the missions and categories sections of the legacy data into one file per mission
   * under missoes/<category>/, plus a categoria.yml per category, and then clears those sections
   * from config.yml. With no missions to convert, or on any failure, it installs the bundled
   * mission files instead; that step never overwrites files already written.
   */
  private void migrateLegacyMissions(YamlConfiguration legacy) {
    ConfigurationSection missions = legacy.getConfigurationSection("missions");
    if (missions == null || missions.getKeys(false).isEmpty()) {
      for (String file : missionDefaults) {
        saveResourceIfMissing(file);
      }
      return;
    }
    try {
      backupMainConfig("config-before-legacy-missions.yml");
      Map<String, Integer> orderByCategory = new HashMap<>();
      for (String missionId : missions.getKeys(false)) {
        String sourcePath = "missions." + missionId;
        // Missions without a category, or with a blank one, fall into the folder "geral".
        String categoryId = sanitizeId(legacy.getString(sourcePath + ".category", "geral"));
        File folder = new File(plugin.getDataFolder(), "missoes/" + categoryId);
        folder.mkdirs();
        // Runs once per mission but returns early once the category file exists, so only the first
        // mission of each category writes it.
        writeMigratedCategory(legacy, categoryId, folder);
        // The order within each category counts up in steps of 10: the first mission gets 10, the
        // second 20, and so on, in the order the legacy section lists them.
        int order = orderByCategory.merge(categoryId, 10, (previous, ignored) -> previous + 10);
        YamlConfiguration target = new YamlConfiguration();
        target.set("mission.id", sanitizeId(missionId));
        target.set("mission.order", order);
        ConfigurationSection source = legacy.getConfigurationSection(sourcePath);
        if (source != null) {
          for (String key : source.getKeys(true)) {
            // The legacy category key is left out because the folder already encodes it. Only leaf
            // values are copied, so nested settings are rebuilt from their dotted keys.
            if (!key.equals("category") && !source.isConfigurationSection(key)) {
              target.set("mission." + key, source.get(key));
            }
          }
        }
        // The file prefix is the order divided by ten, padded to two digits: order 20 gives "02_",
        // so mission "Mine Iron" in the second slot becomes 02_mine_iron.yml. Math.max keeps the
        // prefix at least 1.
        target.save(new File(folder, String.format(Locale.ROOT, "%02d_%s.yml", Math.max(1, order / 10),
            sanitizeId(missionId))));
      }
      String modulePath = modulePath("missions.yml");
      // Writes go to plugin.getConfig under modules.missions, which is where
      // migrateStandaloneConfigs placed the legacy data.
      plugin.getConfig().set(modulePath + ".missions", null);
      plugin.getConfig().set(modulePath + ".categories", null);
      plugin.getConfig().set(modulePath + ".settings.progression_mode", "PER_CATEGORY");
      plugin.saveConfig();
      plugin.reloadConfig();
      plugin.getLogger().info(
          "Missoes legadas de config.yml migradas para a pasta missoes/. Backup salvo em legacy-config-backup/.");
    } catch (Exception exception) {
      plugin.getLogger().log(Level.SEVERE,
          "Falha ao migrar as missoes legadas de config.yml. O backup foi preservado e as missoes padrao serao instaladas.",
          exception);
      for (String file : missionDefaults) {
        saveResourceIfMissing(file);
      }
    }
  }

  /**
   * Builds categoria.yml from the legacy categories section. If no key matches the sanitized id
   * directly, it looks for a raw key that sanitizes to the same id, so "Farm Zone" is found for
   * folder farm_zone. Missing fields fall back to enabled true, order 100, the id as display name,
   * a BOOK icon and an empty description.
   */
  private void writeMigratedCategory(YamlConfiguration legacy, String categoryId, File folder)
      throws IOException {
    File targetFile = new File(folder, "categoria.yml");
    if (targetFile.exists()) {
      return;
    }
    String sourcePath = "categories." + categoryId;
    ConfigurationSection categories = legacy.getConfigurationSection("categories");
    if (!legacy.isConfigurationSection(sourcePath) && categories != null) {
      for (String key : categories.getKeys(false)) {
        if (sanitizeId(key).equals(categoryId)) {
          sourcePath = "categories." + key;
          break;
        }
      }
    }
    YamlConfiguration category = new YamlConfiguration();
    category.set("category.id", categoryId);
    category.set("category.enabled", legacy.getBoolean(sourcePath + ".enabled", true));
    category.set("category.order", legacy.getInt(sourcePath + ".order", 100));
    category.set("category.display_name", legacy.getString(sourcePath + ".display_name", categoryId));
    category.set("category.icon", legacy.getString(sourcePath + ".icon", "BOOK"));
    category.set("category.description", legacy.getStringList(sourcePath + ".description"));
    category.save(targetFile);
  }

  /**
   * Trims, lower-cases, and replaces every character outside a-z, 0-9, underscore and hyphen with
   * an underscore, so "Farm Zone" becomes "farm_zone". Null or blank input gives "geral".
   */
  private String sanitizeId(String raw) {
    if (raw == null || raw.isBlank()) {
      return "geral";
    }
    return raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
  }

  /**
   * Clearing first drops any consolidated or extra paths that get cached on demand, so they are
   * rebuilt from the freshly reloaded main config the next time they are asked for.
   */
  public void reloadAll() {
    plugin.reloadConfig();
    files.clear();
    for (String file : defaults) {
      files.put(file, loadWithCompatibilityDefaults(file));
    }
  }

  /**
   * Only re-reads the one file into the cache; nothing is written to disk, and blank paths are
   * ignored.
   */
  public void reloadFile(String path) {
    if (path == null || path.isBlank()) {
      return;
    }
    files.put(path, loadWithCompatibilityDefaults(path));
  }

  public FileConfiguration main() {
    return plugin.getConfig();
  }

  /**
   * Consolidated names are served from config.yml and never extracted to disk. Any other unknown
   * path is first extracted from the jar if missing, then loaded and cached, so later calls return
   * the same instance until a reload.
   */
  public YamlConfiguration get(String path) {
    YamlConfiguration configuration = files.get(path);
    if (configuration == null) {
      if (CONSOLIDATED_FILES.containsKey(path)) {
        configuration = loadWithCompatibilityDefaults(path);
        files.put(path, configuration);
        return configuration;
      }
      File file = new File(plugin.getDataFolder(), path);
      if (!file.exists()) {
        saveResourceIfMissing(path);
      }
      configuration = loadWithCompatibilityDefaults(path);
      files.put(path, configuration);
    }
    return configuration;
  }

  /**
   * Loads a file and fills in selected missing defaults in memory only; nothing here is saved. For
   * consolidated names, a standalone file still on disk (such as one that failed to parse during
   * consolidation) takes priority over the modules section, and the bundled config.yml module
   * section serves as the defaults. A failure while reading the bundled copy is logged, and the
   * file is still returned without those defaults.
   */
  private YamlConfiguration loadWithCompatibilityDefaults(String resource) {
    String bundledResource = resource;
    YamlConfiguration configuration;
    if (CONSOLIDATED_FILES.containsKey(resource)) {
      File standalone = new File(plugin.getDataFolder(), resource);
      configuration = standalone.isFile() ? YamlConfiguration.loadConfiguration(standalone)
          : loadConsolidatedConfiguration(resource, plugin.getConfig());
      bundledResource = "config.yml";
    } else {
      // A file that is missing on disk loads as an empty configuration rather than failing.
      configuration = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), resource));
    }
    try (InputStream stream = plugin.getResource(bundledResource)) {
      if (stream == null) {
        return applyRuntimeOverrides(resource, configuration);
      }
      YamlConfiguration bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(stream,
          StandardCharsets.UTF_8));
      if (CONSOLIDATED_FILES.containsKey(resource)) {
        bundled = loadConsolidatedConfiguration(resource, bundled);
      }
      applyCompatibilityDefaults(resource, configuration, bundled);
    } catch (Exception exception) {
      plugin.getLogger().warning(
          "Nao foi possivel aplicar defaults de compatibilidade em " + resource + ": " + exception.getMessage());
    }
   return applyRuntimeOverrides(resource, configuration);
 }
/**
 * For pets.yml only, replaces starting_mob with a copy of the block from config.yml, so the pets
 * view always reflects the main config. Clearing it first keeps keys that were removed from
 * config.yml from lingering.
 */
private YamlConfiguration applyRuntimeOverrides(String resource, YamlConfiguration configuration) {
    if (!"pets.yml".equalsIgnoreCase(resource)) {
      return configuration;
    }
    configuration.set("starting_mob", null);
    ConfigurationSection source = plugin.getConfig().getConfigurationSection("starting_mob");
    if (source == null) {
      return configuration;
    }
    for (String key : source.getKeys(true)) {
      if (!source.isConfigurationSection(key)) {
        configuration.set("starting_mob." + key, source.get(key));
      }
    }
    return configuration;
  }

  /**
   * Lifts modules.<name> to the root of a new configuration: for bank.yml,
   * modules.bank.interest.rate becomes interest.rate. A missing section gives an empty
   * configuration and a warning.
   */
  private YamlConfiguration loadConsolidatedConfiguration(String resource, ConfigurationSection source) {
    YamlConfiguration result = new YamlConfiguration();
    ConfigurationSection module = source.getConfigurationSection(modulePath(resource));
    if (module == null) {
      plugin.getLogger().warning("Secao ausente em config.yml: " + modulePath(resource));
      return result;
    }
    copySection(module, result, "");
    return result;
  }

  /**
   * Copies only leaf values, prefixed by targetRoot when it is not empty; empty sections in the
   * source are therefore not reproduced. Existing values at the same paths in the target are
   * overwritten.
   */
  private void copySection(ConfigurationSection source, ConfigurationSection target, String targetRoot) {
    for (String key : source.getKeys(true)) {
      if (source.isConfigurationSection(key)) {
        continue;
      }
      String destination = targetRoot.isEmpty() ? key : targetRoot + "." + key;
      target.set(destination, source.get(key));
    }
  }

  /**
   * Callers in this class only pass keys of CONSOLIDATED_FILES; any other name throws.
   */
  private String modulePath(String resource) {
    String module = CONSOLIDATED_FILES.get(resource);
    if (module == null) {
      throw new IllegalArgumentException("Arquivo nao consolidado: " + resource);
    }
    return MODULES_ROOT + "." + module;
  }

  /**
   * Folds every standalone module file still in the data folder into config.yml under its modules
   * section, with standalone values replacing whatever the main config held at the same paths. A
   * file that fails to parse is left in place, and loadWithCompatibilityDefaults keeps reading it.
   * The originals are moved away only after config.yml has been saved, so a failed save leaves all
   * of them where they were.
   */
  private void migrateStandaloneConfigs() {
    List<File> migrated = new ArrayList<>();
    for (String resource : CONSOLIDATED_FILES.keySet()) {
      File legacyFile = new File(plugin.getDataFolder(), resource);
      if (!legacyFile.isFile()) {
        continue;
      }
      YamlConfiguration legacy = new YamlConfiguration();
      try {
        legacy.load(legacyFile);
      } catch (IOException | InvalidConfigurationException exception) {
        plugin.getLogger().log(Level.SEVERE,
            "Nao foi possivel incorporar " + resource + " ao config.yml; o arquivo original sera mantido e usado em modo de compatibilidade.",
            exception);
        continue;
      }
      copySection(legacy, plugin.getConfig(), modulePath(resource));
      migrated.add(legacyFile);
    }
    if (migrated.isEmpty()) {
      return;
    }
    try {
      plugin.saveConfig();
      plugin.reloadConfig();
      for (File legacyFile : migrated) {
        moveToLegacyBackup(legacyFile);
      }
      plugin.getLogger().info(migrated.size()
          + " arquivos de configuracao foram incorporados ao config.yml; originais movidos para legacy-config-backup/.");
    } catch (Exception exception) {
      plugin.getLogger().log(Level.SEVERE,
          "Falha ao consolidar arquivos antigos no config.yml. Os arquivos que ainda existem serao preservados.",
          exception);
    }
  }
 
  /**
   * Takes a one-off copy of config.yml into legacy-config-backup without replacing any earlier
   * backup, since uniqueBackupFile picks a new name when one is taken.
   */
  private void backupMainConfig(String backupName) throws IOException {
    File source = new File(plugin.getDataFolder(), "config.yml");
    if (!source.isFile()) {
      return;
    }
    File backupDirectory = new File(plugin.getDataFolder(), "legacy-config-backup");
    Files.createDirectories(backupDirectory.toPath());
    File target = uniqueBackupFile(backupDirectory, backupName);
    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
  }

  /**
   * The move has no replace option; uniqueBackupFile supplies a free name so earlier backups are
   * kept.
   */
  private void moveToLegacyBackup(File source) throws IOException {
    File backupDirectory = new File(plugin.getDataFolder(), "legacy-config-backup");
    Files.createDirectories(backupDirectory.toPath());
    File target = uniqueBackupFile(backupDirectory, source.getName());
    Files.move(source.toPath(), target.toPath());
  }

  /**
   * On a name clash, adds the current millisecond time before the extension: config.yml becomes
   * config-<millis>.yml. Names without a dot, or whose only dot is the first character, get the
   * suffix at the end.
   */
  private File uniqueBackupFile(File directory, String name) {
    File target = new File(directory, name);
    if (!target.exists()) {
      return target;
    }
    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    return new File(directory, base + "-" + System.currentTimeMillis() + extension);
  }

  /**
   * Patches specific keys that older copies of files lack, plus exact old default titles, in
   * memory only. The first set of checks applies to all menus; later branches are exclusive, and
   * the branches after settings.yml are reached only when it does not match.
   */
  private void applyCompatibilityDefaults(String resource, YamlConfiguration target, YamlConfiguration bundled) {
    if (resource.startsWith("menus/")) {
      copyIfMissing(target, bundled, "enabled");
      copyTreeIfMissing(target, bundled, "open_sound");
      copyTreeIfMissing(target, bundled, "items.filler");
      copyTreeIfMissing(target, bundled, "items.previous");
      copyTreeIfMissing(target, bundled, "items.next");
      copyTreeIfMissing(target, bundled, "items.page_info");
      copyTreeIfMissing(target, bundled, "items.empty");
      copyIfMissing(target, bundled, "dynamic.empty_slot");
    }
    if (resource.equals("menus/main.yml") || resource.equals("menus/admin_main.yml")) {
      replaceLegacyDefault(target, "items.settings.name", "&6Settings", "&6Configuração");
    }
    if (resource.equals("menus/settings.yml")) {
      replaceLegacyDefault(target, "title", "&8Settings da Ilha", "&8Configuração da Ilha");
    }
    if (resource.equals("menus/admin_settings.yml")) {
      replaceLegacyDefault(target, "title", "&8Admin Settings", "&8Configuração Administrativa");
    }
    // Only titles that still start with the old prefix are rewritten; replaceFirst changes just
    // that leading occurrence.
    if (resource.startsWith("menus/settings_") && !resource.equals("menus/settings.yml")) {
      String currentTitle = target.getString("title", "");
      if (currentTitle.startsWith("&8Settings ")) {
        target.set("title", currentTitle.replaceFirst("&8Settings ", "&8Configuração: "));
      }
    }
    if (resource.equals("settings.yml")) {
      for (String flag : List.of("leaf_decay", "ice_melt", "snow_melt", "snow_form", "ice_form", "crop_growth", "tree_growth", "mob_griefing", "mob_crop_trample")) {
        copyIfMissing(target, bundled, "defaults." + flag);
        copyTreeIfMissing(target, bundled, "settings." + flag);
      }
    } else if (resource.equals("pets.yml")) {
      copyIfMissing(target, bundled, "pet.visual.skull.follow_player_view");
      copyIfMissing(target, bundled, "pet.follow.shoulder.horizontal_distance");
    } else if (resource.equals("missions.yml")) {
      copyIfMissing(target, bundled, "settings.progression_mode");
      copyIfMissing(target, bundled, "settings.sequential_progression");
      copyIfMissing(target, bundled, "settings.notify_halfway");
      copyIfMissing(target, bundled, "settings.notify_completed");
      ConfigurationSection missions = target.getConfigurationSection("missions");
      if (missions != null) {
        for (String id : missions.getKeys(false)) {
          copyIfMissing(target, bundled, "missions." + id + ".target_display_name");
        }
      }
    } else if (resource.equals("menus/mission_category.yml")) {
      copyIfMissing(target, bundled, "templates.mission_locked.material");
      copyIfMissing(target, bundled, "templates.mission_locked.name");
      copyIfMissing(target, bundled, "templates.mission_locked.lore");
    } else if (resource.equals("menus/admin_missions.yml")) {
      copyIfMissing(target, bundled, "templates.mission_locked.material");
      copyIfMissing(target, bundled, "templates.mission_locked.name");
      copyIfMissing(target, bundled, "templates.mission_locked.lore");
    } else if (resource.equals("menus/main.yml")) {
      copyTreeIfMissing(target, bundled, "items.reputation");
      copyTreeIfMissing(target, bundled, "items.neighbors");
      copyTreeIfMissing(target, bundled, "items.pet");
      copyTreeIfMissing(target, bundled, "items.market");
    } else if (resource.equals("idiomas/pt_br.yml") || resource.equals("idiomas/en_us.yml")) {
      copyIfMissing(target, bundled, "mission.locked");
      copyIfMissing(target, bundled, "mission.hidden_name");
      copyIfMissing(target, bundled, "mission.halfway");
      copyIfMissing(target, bundled, "reset.moved_to_spawn");
      copyIfMissing(target, bundled, "admin.reset_spawn_set");
      copyIfMissing(target, bundled, "admin.reset_spawn_invalid");
      copyIfMissing(target, bundled, "void.respawned");
      copyIfMissing(target, bundled, "settings.flag_no_permission");
      copyIfMissing(target, bundled, "generator.obsidian_recovered");
      copyIfMissing(target, bundled, "mission.status.completed");
      copyIfMissing(target, bundled, "mission.status.active");
      copyIfMissing(target, bundled, "mission.status.locked");
      copyIfMissing(target, bundled, "general.menu_disabled");
      copyTreeIfMissing(target, bundled, "reputation");
      copyTreeIfMissing(target, bundled, "neighbors");
      copyIfMissing(target, bundled, "pet.visual_hidden");
      copyIfMissing(target, bundled, "pet.visual_shown");
      copyIfMissing(target, bundled, "pet.visual_toggle_disabled");
    }
  }

  /**
   * Changes the value only if it still equals the old default exactly, so custom text is kept.
   */
  private void replaceLegacyDefault(YamlConfiguration target, String path, String oldValue, String newValue) {
    if (oldValue.equals(target.getString(path))) {
      target.set(path, newValue);
    }
  }

  /**
   * Checks the target's full key list, which includes section keys, so a path that exists as a
   * section counts as present. The bundled value is copied whole.
   */
  private void copyIfMissing(YamlConfiguration target, YamlConfiguration bundled, String path) {
    if (!target.getKeys(true).contains(path) && bundled.contains(path)) {
      target.set(path, bundled.get(path));
    }
  }

  /**
   * Copies each bundled key at or under root that the target lacks, leaving existing values alone,
   * so new sub-keys appear next to user edits. Matching on root plus a dot keeps "reputation" from
   * also pulling in something like "reputation_extra".
   */
  private void copyTreeIfMissing(YamlConfiguration target, YamlConfiguration bundled, String root) {
    if (!bundled.contains(root)) {
      return;
    }
    for (String key : bundled.getKeys(true)) {
      if (key.equals(root) || key.startsWith(root + ".")) {
        if (!target.contains(key)) {
          target.set(key, bundled.get(key));
        }
      }
    }
  }

  /**
   * Extracts the bundled copy without replacing, and only when nothing exists at that path, so a
   * user's file is never overwritten. Parent folders are created first for nested paths such as
   * menus/ or missoes/<category>/.
   */
  private void saveResourceIfMissing(String resource) {
    File file = new File(plugin.getDataFolder(), resource);
    if (!file.exists()) {
      file.getParentFile().mkdirs();
      plugin.saveResource(resource, false);
    }
  }
}
