/*
 * Starts and stops the island plugin on a Bukkit server. onEnable builds every service in a fixed
 * order, handing each one this plugin instance so it can reach the others through the getters,
 * then registers the two commands, the event listeners and the public API, and starts the timed
 * tasks. Storage setup, island loading and reputation loading can each fail; when one does, the
 * plugin disables itself and returns early, and every field after that point stays null. That is
 * why onDisable checks each service for null before tearing it down, in order, with storage last.
 * reloadPlugin reloads configuration into the existing services and then cancels and reschedules
 * the timed tasks held in the BukkitTask fields.
 */
package br.com.bravotia.p_ilhas;

import br.com.bravotia.p_ilhas.ability.AbilityListener;
import br.com.bravotia.p_ilhas.ability.AbilityService;
import br.com.bravotia.p_ilhas.api.PIlhasAPI;
import br.com.bravotia.p_ilhas.biome.BiomeService;
import br.com.bravotia.p_ilhas.border.BorderService;
import br.com.bravotia.p_ilhas.cache.CacheService;
import br.com.bravotia.p_ilhas.command.IslandAdminCommand;
import br.com.bravotia.p_ilhas.command.IslandCommand;
import br.com.bravotia.p_ilhas.config.ConfigService;
import br.com.bravotia.p_ilhas.config.ConfigValidationService;
import br.com.bravotia.p_ilhas.config.LanguageService;
import br.com.bravotia.p_ilhas.coop.CoopService;
import br.com.bravotia.p_ilhas.diagnostics.ErrorReportService;
import br.com.bravotia.p_ilhas.diagnostics.FeedbackService;
import br.com.bravotia.p_ilhas.diagnostics.PerformanceService;
import br.com.bravotia.p_ilhas.dimension.DimensionService;
import br.com.bravotia.p_ilhas.economy.BankService;
import br.com.bravotia.p_ilhas.economy.EconomyService;
import br.com.bravotia.p_ilhas.generator.GeneratorListener;
import br.com.bravotia.p_ilhas.generator.GeneratorService;
import br.com.bravotia.p_ilhas.input.ChatPromptService;
import br.com.bravotia.p_ilhas.island.IslandEnterExitService;
import br.com.bravotia.p_ilhas.island.IslandLimitService;
import br.com.bravotia.p_ilhas.island.IslandManager;
import br.com.bravotia.p_ilhas.island.IslandSettingsService;
import br.com.bravotia.p_ilhas.listener.ChatPromptListener;
import br.com.bravotia.p_ilhas.listener.InventoryListener;
import br.com.bravotia.p_ilhas.listener.LimitListener;
import br.com.bravotia.p_ilhas.listener.PlayerListener;
import br.com.bravotia.p_ilhas.listener.ProtectionListener;
import br.com.bravotia.p_ilhas.market.MarketListener;
import br.com.bravotia.p_ilhas.market.MarketService;
import br.com.bravotia.p_ilhas.menu.MenuService;
import br.com.bravotia.p_ilhas.mission.MissionListener;
import br.com.bravotia.p_ilhas.mission.MissionService;
import br.com.bravotia.p_ilhas.neighbor.NeighborService;
import br.com.bravotia.p_ilhas.operation.IslandOperationManager;
import br.com.bravotia.p_ilhas.operation.OperationJournalService;
import br.com.bravotia.p_ilhas.performance.ChunkOperationService;
import br.com.bravotia.p_ilhas.performance.LegacyTerrainMigrationService;
import br.com.bravotia.p_ilhas.permission.IslandPermissionService;
import br.com.bravotia.p_ilhas.pet.PetListener;
import br.com.bravotia.p_ilhas.pet.PetService;
import br.com.bravotia.p_ilhas.placeholder.PIlhasExpansion;
import br.com.bravotia.p_ilhas.player.AfkService;
import br.com.bravotia.p_ilhas.progression.IslandProgressionService;
import br.com.bravotia.p_ilhas.progression.ProgressionListener;
import br.com.bravotia.p_ilhas.reputation.ReputationService;
import br.com.bravotia.p_ilhas.schematic.SchematicService;
import br.com.bravotia.p_ilhas.score.BlockScoreListener;
import br.com.bravotia.p_ilhas.score.BlockScoreService;
import br.com.bravotia.p_ilhas.season.SeasonListener;
import br.com.bravotia.p_ilhas.season.SeasonService;
import br.com.bravotia.p_ilhas.security.ActionGuardService;
import br.com.bravotia.p_ilhas.sound.SoundService;
import br.com.bravotia.p_ilhas.storage.StorageService;
import br.com.bravotia.p_ilhas.top.TopService;
import br.com.bravotia.p_ilhas.upgrade.UpgradeService;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class P_Ilhas extends JavaPlugin {

    /**
     * Each service field is assigned once, in onEnable, in the order of the statements there. If
     * onEnable stops early, every field after the failing step stays null, and the getters below
     * return that null.
     */
    private ConfigService configService;
    private LanguageService languageService;
    private StorageService storageService;
    private EconomyService economyService;
    private BankService bankService;
    private SchematicService schematicService;
    private IslandManager islandManager;
    private MissionService missionService;
    private AbilityService abilityService;
    private IslandProgressionService islandProgressionService;
    private UpgradeService upgradeService;
    private BorderService borderService;
    private GeneratorService generatorService;
    private MenuService menuService;
    private TopService topService;
    private IslandLimitService islandLimitService;
    private IslandSettingsService islandSettingsService;
    private AfkService afkService;
    private ChatPromptService chatPromptService;
    private SoundService soundService;
    private CoopService coopService;
    private IslandPermissionService islandPermissionService;
    private IslandEnterExitService islandEnterExitService;
    private DimensionService dimensionService;
    private BiomeService biomeService;
    private ConfigValidationService configValidationService;
    private ReputationService reputationService;
    private NeighborService neighborService;
    private CacheService cacheService;
    private ActionGuardService actionGuardService;
    private PetService petService;
    private BlockScoreService blockScoreService;
    private MarketService marketService;
    private SeasonService seasonService;
    private ErrorReportService errorReportService;
    private PerformanceService performanceService;
    private FeedbackService feedbackService;
    private OperationJournalService operationJournalService;
    private IslandOperationManager islandOperationManager;
    private ChunkOperationService chunkOperationService;
    private LegacyTerrainMigrationService legacyTerrainMigrationService;
    private PIlhasAPI api;
    /**
     * Handles of the scheduled tasks, kept so cancelRecurringTasks can stop them on reload or
     * shutdown. Null means the task is not scheduled.
     */
    private BukkitTask autosaveTask;
    private BukkitTask topRefreshTask;
    private BukkitTask bankYieldTask;
    private BukkitTask afkTask;
    private BukkitTask borderValidationTask;
    private BukkitTask marketTask;
    /**
     * One-shot task that runs the deferred world setup. Its own body sets it back to null when it
     * runs.
     */
    private BukkitTask worldBootstrapTask;

    @Override
    public void onEnable() {
        // Built before anything else so that runGuarded can pass failures from any later step or
        // timed task to it instead of only to the logger.
        this.errorReportService = new ErrorReportService(this);

        // Configuration is set up before any other service is constructed. Later code reads config
        // files through getConfigService, for example limits.yml below and borders.yml when the
        // tasks are scheduled.
        this.configService = new ConfigService(this);
        this.configService.setup();

        this.languageService = new LanguageService(this);
        this.languageService.reload();

        this.dimensionService = new DimensionService(this);
        this.dimensionService.reload();

        this.storageService = new StorageService(this);
        // Without storage the plugin cannot run. disablePlugin triggers onDisable while most
        // fields are still null, and the return skips the rest of startup.
        try {
            this.storageService.init();
        } catch (RuntimeException exception) {
            getLogger().severe("O P_Ilhas sera desativado porque o banco de dados nao pode ser inicializado: "
                    + exception.getMessage());
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        this.operationJournalService = new OperationJournalService(this);
        // Runs as soon as storage is ready, before any island or economy service is built.
        this.operationJournalService.recoverInterruptedOperations();
        this.performanceService = new PerformanceService(this);
        this.islandOperationManager = new IslandOperationManager(this);
        this.chunkOperationService = new ChunkOperationService(this);
        this.legacyTerrainMigrationService = new LegacyTerrainMigrationService(this);
        this.feedbackService = new FeedbackService(this);
        this.economyService = new EconomyService(this);
        this.economyService.setup();
        this.bankService = new BankService(this);
        this.bankService.reload();

        this.afkService = new AfkService(this);
        this.afkService.reload();
        this.chatPromptService = new ChatPromptService(this);
        this.soundService = new SoundService(this);
        this.coopService = new CoopService(this);
        this.islandPermissionService = new IslandPermissionService(this);
        this.islandSettingsService = new IslandSettingsService(this);
        this.islandSettingsService.reload();

        this.schematicService = new SchematicService(this);
        this.biomeService = new BiomeService(this);
        this.biomeService.reload();
        this.borderService = new BorderService(this);
        this.borderService.reload();

        this.missionService = new MissionService(this);
        this.missionService.reload();
        this.upgradeService = new UpgradeService(this);
        this.upgradeService.reload();
        this.generatorService = new GeneratorService(this);
        this.generatorService.reload();

        this.islandManager = new IslandManager(this);
        // Second fatal point: a failure to load islands disables the plugin in the same way. Every
        // service built above is already assigned at this point, so onDisable tears those down.
        try {
            this.islandManager.load();
        } catch (RuntimeException exception) {
            getLogger().severe("O P_Ilhas sera desativado porque as ilhas nao puderam ser carregadas: "
                    + exception.getMessage());
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        this.islandProgressionService = new IslandProgressionService(this);
        this.islandProgressionService.load();
        this.abilityService = new AbilityService(this);
        this.abilityService.load();
        // Incomplete financial operations are only counted and logged here. Startup never replays
        // them, as the warning text tells the server operator.
        int recoverableFinancialOperations = this.storageService.countRecoverableFinancialOperations();
        if (recoverableFinancialOperations > 0) {
            getLogger().warning("Existem " + recoverableFinancialOperations
                    + " operacao(oes) financeira(s) incompleta(s). Elas foram preservadas para "
                    + "revisao/recuperacao; nenhum pagamento sera repetido automaticamente.");
        }
        this.marketService = new MarketService(this);
        this.marketService.load();
        this.reputationService = new ReputationService(this);
        // The reputation configuration is reloaded before its data is loaded. Only the data load
        // is fatal at startup, unlike in reloadPlugin, where the same failure is logged and the
        // previous cache is kept.
        this.reputationService.reload();
        try {
            this.reputationService.load();
        } catch (RuntimeException exception) {
            getLogger().severe("O P_Ilhas sera desativado porque a reputacao nao pode ser carregada: "
                    + exception.getMessage());
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        this.cacheService = new CacheService(this);
        this.actionGuardService = new ActionGuardService(this);
        this.petService = new PetService(this);
        this.petService.load();
        this.seasonService = new SeasonService(this);
        this.seasonService.load();
        this.api = new PIlhasAPI(this);
        // Exposes the API to other plugins through Bukkit's services manager. onDisable removes it
        // first with unregisterAll.
        Bukkit.getServicesManager().register(PIlhasAPI.class, this.api, this, ServicePriority.Normal);
        this.neighborService = new NeighborService(this);
        this.neighborService.reload();
        this.islandEnterExitService = new IslandEnterExitService(this);
        this.islandLimitService = new IslandLimitService(this);
        // A full recount of limits is queued at startup only when
        // limits.recount.recount_on_startup is true. The default is false.
        if (getConfigService().get("limits.yml").getBoolean("limits.recount.recount_on_startup", false)) {
            this.islandLimitService.queueRebuildAll();
        }
        this.blockScoreService = new BlockScoreService(this);
        this.blockScoreService.load();

        this.topService = new TopService(this);
        this.topService.reload();
        // Fills the rankings right away, because the recurring refresh task first runs only after
        // 600 ticks (30 seconds).
        this.topService.refresh();
        this.menuService = new MenuService(this);
        this.configValidationService = new ConfigValidationService(this);
        // Validation runs after all the services it may inspect have been constructed.
        this.configValidationService.validateAll();
        // The world setup is not run inline but scheduled for one tick later (see
        // scheduleDeferredWorldLoad).
        scheduleDeferredWorldLoad();

        IslandCommand islandCommand = new IslandCommand(this);
        // getCommand returns null for a command that plugin.yml does not declare, so both "ilha"
        // and "ilhasadmin" must be declared there or these calls throw.
        getCommand("ilha").setExecutor(islandCommand);
        getCommand("ilha").setTabCompleter(islandCommand);

        IslandAdminCommand adminCommand = new IslandAdminCommand(this);
        getCommand("ilhasadmin").setExecutor(adminCommand);
        getCommand("ilhasadmin").setTabCompleter(adminCommand);

        // Listeners are registered only after every service exists, so an event handler never sees
        // a null service from a normal startup.
        Bukkit.getPluginManager().registerEvents(new ProtectionListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
        Bukkit.getPluginManager().registerEvents(new InventoryListener(this), this);
        Bukkit.getPluginManager().registerEvents(new ChatPromptListener(this), this);
        Bukkit.getPluginManager().registerEvents(new MissionListener(this), this);
        Bukkit.getPluginManager().registerEvents(new GeneratorListener(this), this);
        Bukkit.getPluginManager().registerEvents(new LimitListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PetListener(this), this);
        Bukkit.getPluginManager().registerEvents(new BlockScoreListener(this), this);
        Bukkit.getPluginManager().registerEvents(new MarketListener(this), this);
        Bukkit.getPluginManager().registerEvents(new SeasonListener(this), this);
        Bukkit.getPluginManager().registerEvents(new ProgressionListener(this), this);
        Bukkit.getPluginManager().registerEvents(new AbilityListener(this), this);

        // The timed tasks are scheduled after all the services they call (island manager, top,
        // bank, AFK, border, coop, market) are built.
        scheduleRecurringTasks();
        this.performanceService.start();

        // The placeholder expansion is registered only when PlaceholderAPI is already enabled.
        // Otherwise the plugin runs without placeholders.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new PIlhasExpansion(this).register();
            getLogger().info("PlaceholderAPI detectado. Placeholders registrados.");
        }

        logStartupSummary();
    }

    @Override
    public void onDisable() {
        // The API is unregistered and the timed tasks are cancelled first, so no other plugin call
        // or timer runs against services that are being shut down.
        Bukkit.getServicesManager().unregisterAll(this);
        cancelRecurringTasks();
        if (performanceService != null) {
            // A performance snapshot is written before the timing service stops.
            performanceService.writeSnapshotSafely();
            performanceService.stop();
        }
        // Queued and background work (limit recounts, clear tasks, biome tasks, chunk operations,
        // terrain migration, island operations) is cancelled before the per-feature shutdowns and
        // the final storage shutdown.
        if (islandLimitService != null) {
            islandLimitService.cancelQueuedTasks();
        }
        if (islandManager != null) {
            islandManager.cancelClearTasks();
        }
        if (biomeService != null) {
            biomeService.cancelTasks();
        }
        if (chunkOperationService != null) {
            chunkOperationService.shutdown();
        }
        if (legacyTerrainMigrationService != null) {
            legacyTerrainMigrationService.cancel(null);
        }
        if (islandOperationManager != null) {
            islandOperationManager.shutdown();
        }
        if (coopService != null) {
            coopService.clearAll();
        }
        if (missionService != null) {
            missionService.shutdown();
        }
        if (abilityService != null) {
            abilityService.shutdown();
        }
        if (islandProgressionService != null) {
            islandProgressionService.shutdown();
        }
        if (seasonService != null) {
            seasonService.shutdown();
        }
        if (petService != null) {
            petService.shutdown();
        }
        if (blockScoreService != null) {
            blockScoreService.shutdown();
        }
        if (storageService != null) {
            // Storage is shut down last and receives the island list, or an empty list when the
            // island manager was never built because startup failed early.
            storageService.shutdown(islandManager == null ? List.of() : islandManager.getIslands());
        }
    }

    /**
     * Assumes onEnable finished. Services such as configService, missionService, upgradeService
     * and bankService are used without null checks. Configuration and language are reloaded first
     * so the services after them read fresh values, and the timed tasks are rebuilt at the end so
     * changed intervals take effect.
     */
    public void reloadPlugin() {
        reloadConfig();
        configService.reloadAll();
        languageService.reload();
        missionService.reload();
        if (abilityService != null) {
            abilityService.reload();
        }
        if (islandProgressionService != null) {
            islandProgressionService.reload();
        }
        upgradeService.reload();
        economyService.setup();
        if (marketService != null) {
            marketService.reload();
        }
        bankService.reload();
        afkService.reload();
        dimensionService.reload();
        // Worlds are ensured directly here. The cancelRecurringTasks call below also cancels any
        // deferred world task that is still pending.
        dimensionService.ensureWorlds();
        biomeService.reload();
        borderService.reload();
        generatorService.reload();
        islandSettingsService.reload();
        schematicService.reload();
        topService.reload();
        topService.refresh();
        reputationService.reload();
        // Unlike startup, a failure to load reputation does not disable the plugin. It is logged
        // with its stack trace and the earlier cached data stays in use.
        try {
            reputationService.load();
        } catch (RuntimeException exception) {
            getLogger().log(Level.SEVERE, "Falha ao recarregar a reputacao; o cache anterior foi preservado.", exception);
        }
        cacheService.reload();
        actionGuardService.reload();
        neighborService.reload();
        if (petService != null) {
            petService.reload();
        }
        if (seasonService != null) {
            seasonService.reload();
        }
        if (blockScoreService != null) {
            blockScoreService.reload();
            // A full block-score recount on reload happens only when settings.recount_on_reload in
            // block-values.yml is true. The default is false.
            if (getConfigService().get("block-values.yml").getBoolean("settings.recount_on_reload", false)) {
                blockScoreService.queueAll();
            }
        }
        if (configValidationService != null) {
            configValidationService.validateAll();
        }
        // Cancel, then reschedule, so the new intervals are used. For example, changing
        // autosave_minutes from 5 to 10 changes the autosave period from 6000 to 12000 ticks.
        cancelRecurringTasks();
        scheduleRecurringTasks();
        if (performanceService != null) {
            performanceService.start();
        }
    }

    /**
     * Runs ensureWorlds one tick later on the main thread. Any pending earlier request is
     * cancelled first, so at most one is queued. The task clears its own handle, then does nothing
     * if the plugin was disabled or the dimension service is missing by the time it runs.
     */
    private void scheduleDeferredWorldLoad() {
        if (dimensionService == null) {
            return;
        }
        if (worldBootstrapTask != null) {
            worldBootstrapTask.cancel();
        }
        worldBootstrapTask = Bukkit.getScheduler().runTaskLater(this, () -> {
            worldBootstrapTask = null;
            if (!isEnabled() || dimensionService == null) {
                return;
            }
            dimensionService.ensureWorlds();
        }, 1L);
    }

    /**
     * Counts the non-null services in the array against its length, which is 41. With all 41
     * built, the line reads "[OK] Modulos: 41/41 carregados com sucesso"; any null shows "ATENCAO"
     * and a lower count. The later lines call methods on several services directly, which relies
     * on this running only at the end of a full onEnable.
     */
    private void logStartupSummary() {
        Object[] modules = {configService, languageService, storageService, economyService, bankService, schematicService,
                islandManager, missionService, abilityService, islandProgressionService, upgradeService, borderService,
                generatorService, menuService, topService, islandLimitService, islandSettingsService, afkService,
                chatPromptService, soundService, coopService, islandPermissionService, islandEnterExitService,
                dimensionService, biomeService, configValidationService, reputationService, neighborService,
                cacheService, actionGuardService, petService, blockScoreService, marketService, seasonService,
                errorReportService, performanceService, feedbackService, operationJournalService, islandOperationManager,
                chunkOperationService, legacyTerrainMigrationService
        };
        long loadedModules = Arrays.stream(modules).filter(Objects::nonNull).count();
        boolean allLoaded = loadedModules == modules.length;
        String dependencies = "Vault " + dependencyStatus("Vault")
                + " | PlaceholderAPI " + dependencyStatus("PlaceholderAPI")
                + " | WorldEdit/FAWE " + worldEditStatus();

        getLogger().info("+----------------------------------------------------------------+");
        getLogger().info("| P_ILHAS v" + getDescription().getVersion() + " - INICIALIZACAO CONCLUIDA");
        getLogger().info("| [" + (allLoaded ? "OK" : "ATENCAO") + "] Modulos: "
                + loadedModules + "/" + modules.length + (allLoaded ? " carregados com sucesso" : " carregados"));
        getLogger().info("| [OK] Missoes: " + missionService.missionCount() + " em "
                + missionService.categories().size()
                + " categorias | Ilhas: " + islandManager.getIslands().size());
        getLogger().info("| [OK] Conteudo: " + abilityService.definitions().size()
                + " habilidades, " + islandProgressionService.goals().size()
                + " metas, " + biomeService.all().size() + " biomas, "
                + borderService.all().size() + " bordas");
        getLogger().info("| [OK] Eventos: " + seasonService.globalEvents().size()
                + " globais e " + seasonService.invasions().size()
                + " invasoes carregadas");
        getLogger().info("| Dependencias opcionais: " + dependencies);
        getLogger().info("| Core, gameplay, protecoes, economia e persistencia estao prontos.");
        getLogger().info("+----------------------------------------------------------------+");
    }

    /**
     * Reports "[OK]" when the named plugin is currently enabled and "[--]" otherwise.
     */
    private String dependencyStatus(String pluginName) {
        return Bukkit.getPluginManager().isPluginEnabled(pluginName) ? "[OK]" : "[--]";
    }

    /**
     * Either FastAsyncWorldEdit or WorldEdit being enabled counts as "[OK]".
     */
    private String worldEditStatus() {
        return Bukkit.getPluginManager().isPluginEnabled("FastAsyncWorldEdit")
                || Bukkit.getPluginManager().isPluginEnabled("WorldEdit") ? "[OK]" : "[--]";
    }

    /**
     * Plain accessors for the shared services. Each returns null before its field is assigned in
     * onEnable, or when startup stopped before reaching it.
     */
    public ConfigService getConfigService() { return configService; }
    public LanguageService getLanguageService() { return languageService; }
    public StorageService getStorageService() { return storageService; }
    public EconomyService getEconomyService() { return economyService; }
    public BankService getBankService() { return bankService; }
    public SchematicService getSchematicService() { return schematicService; }
    public IslandManager getIslandManager() { return islandManager; }
    public MissionService getMissionService() { return missionService; }
    public AbilityService getAbilityService() { return abilityService; }
    public IslandProgressionService getIslandProgressionService() { return islandProgressionService; }
    public UpgradeService getUpgradeService() { return upgradeService; }
    public BorderService getBorderService() { return borderService; }
    public GeneratorService getGeneratorService() { return generatorService; }
    public MenuService getMenuService() { return menuService; }
    public TopService getTopService() { return topService; }
    public IslandLimitService getIslandLimitService() { return islandLimitService; }
    public IslandSettingsService getIslandSettingsService() { return islandSettingsService; }
    public AfkService getAfkService() { return afkService; }
    public ChatPromptService getChatPromptService() { return chatPromptService; }
    public SoundService getSoundService() { return soundService; }
    public CoopService getCoopService() { return coopService; }
    public IslandPermissionService getIslandPermissionService() { return islandPermissionService; }
    public IslandEnterExitService getIslandEnterExitService() { return islandEnterExitService; }
    public DimensionService getDimensionService() { return dimensionService; }
    public BiomeService getBiomeService() { return biomeService; }
    public ConfigValidationService getConfigValidationService() { return configValidationService; }
    public ReputationService getReputationService() { return reputationService; }
    public NeighborService getNeighborService() { return neighborService; }
    public CacheService getCacheService() { return cacheService; }
    public ActionGuardService getActionGuardService() { return actionGuardService; }
    public PetService getPetService() { return petService; }
    public BlockScoreService getBlockScoreService() { return blockScoreService; }
    public MarketService getMarketService() { return marketService; }
    public SeasonService getSeasonService() { return seasonService; }
    public ErrorReportService getErrorReportService() { return errorReportService; }
    public PerformanceService getPerformanceService() { return performanceService; }
    public ChunkOperationService getChunkOperationService() { return chunkOperationService; }
    public LegacyTerrainMigrationService getLegacyTerrainMigrationService() { return legacyTerrainMigrationService; }
    public FeedbackService getFeedbackService() { return feedbackService; }
    public OperationJournalService getOperationJournalService() { return operationJournalService; }
    public IslandOperationManager getIslandOperationManager() { return islandOperationManager; }
    public PIlhasAPI getAPI() { return api; }

    /**
     * Periods are in server ticks: 20 per second, 1200 per minute. Values below 1 are clamped to
     * 1. For example, autosave_minutes 5 gives a first run after 1200 ticks and then every 6000
     * ticks, while 0 or a negative value gives every 1200 ticks. The top refresh first fires after
     * 600 ticks.
     */
    private void scheduleRecurringTasks() {
        autosaveTask = Bukkit.getScheduler().runTaskTimer(this, () -> runGuarded("autosave", () -> this.islandManager.saveAll(false)), 1200L,
                1200L * Math.max(1, getConfig().getInt("autosave_minutes", 5)));
        topRefreshTask = Bukkit.getScheduler().runTaskTimer(this, () -> runGuarded("top-refresh", this.topService::refresh), 600L,
                1200L * Math.max(1, getConfig().getInt("ranking.update_minutes", 5)));
        // The bank service supplies both the initial delay and the period, in ticks.
        bankYieldTask = Bukkit.getScheduler().runTaskTimer(this, () -> runGuarded("bank-yield", this.bankService::runYieldCycle),
                bankService.getCycleTicks(), bankService.getCycleTicks());
        // The AFK tick shares the mission playtime interval, converted from seconds to ticks. For
        // example, 60 seconds gives 1200 ticks, and 0 is clamped to 1 second (20 ticks).
        long afkInterval = Math.max(1L, missionService.playtimeIntervalSeconds()) * 20L;
        afkTask = Bukkit.getScheduler().runTaskTimer(this, () -> runGuarded("afk-tick", this.afkService::tick), afkInterval, afkInterval);
        // validate_interval_seconds defaults to 10, which gives 200 ticks. The same task also
        // expires coop grants, so both run at this interval.
        long intervalTicks = Math.max(1L, getConfigService().get("borders.yml")
                .getLong("border_system.validate_interval_seconds", 10L)) * 20L;
        borderValidationTask = Bukkit.getScheduler().runTaskTimer(this, () -> runGuarded("border-validation", () -> {
            this.borderService.validateOnlinePlayers();
            this.coopService.tickExpirations();
        }),
                intervalTicks, intervalTicks);
        // The market task is scheduled only when the market service exists and reports itself
        // enabled. Otherwise marketTask stays null.
        if (marketService != null && marketService.isEnabled()) {
            marketTask = Bukkit.getScheduler().runTaskTimer(this, () -> runGuarded("market-cycle", this.marketService::runCycle),
                    marketService.cycleTicks(), marketService.cycleTicks());
        }
    }

    /**
     * Wraps each timed task. The run is timed under the metric name when the performance service
     * exists. Any Throwable is caught and reported under the same name, or logged when no error
     * report service exists. The timer is closed in finally, so a failed run is still measured and
     * the exception is not passed on to the scheduler.
     */
    private void runGuarded(String metric, Runnable action) {
        PerformanceService.Timer timer = performanceService == null ? null : performanceService.timer(metric);
        try {
            action.run();
        } catch (Throwable throwable) {
            if (errorReportService != null) {
                errorReportService.report(metric, throwable);
            } else {
                getLogger().log(Level.SEVERE, "Falha em " + metric, throwable);
            }
        } finally {
            if (timer != null) {
                timer.close();
            }
        }
    }

    /**
     * Each handle is cancelled and set to null, so calling this twice, as happens on reload and
     * then shutdown, is harmless and never cancels a stale handle.
     */
    private void cancelRecurringTasks() {
        if (worldBootstrapTask != null) {
            worldBootstrapTask.cancel();
            worldBootstrapTask = null;
        }
        if (autosaveTask != null) {
            autosaveTask.cancel();
            autosaveTask = null;
        }
        if (topRefreshTask != null) {
            topRefreshTask.cancel();
            topRefreshTask = null;
        }
        if (bankYieldTask != null) {
            bankYieldTask.cancel();
            bankYieldTask = null;
        }
        if (afkTask != null) {
            afkTask.cancel();
            afkTask = null;
        }
        if (borderValidationTask != null) {
            borderValidationTask.cancel();
            borderValidationTask = null;
        }
        if (marketTask != null) {
            marketTask.cancel();
            marketTask = null;
        }
    }
}
