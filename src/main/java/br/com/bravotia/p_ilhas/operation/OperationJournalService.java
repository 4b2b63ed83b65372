/*
 * Keeps a persistent journal of island operations through the plugin's storage service, alongside
 * an in-memory map from island id to the id of its running journal entry. begin inserts a RUNNING
 * record asynchronously and registers its id. phase updates that record, while complete, fail and
 * interrupted remove the mapping and write a terminal state. recoverInterruptedOperations marks
 * every record that storage still reports as open as INTERRUPTED. The asynchronous writes report
 * problems only through the logger, via observe, so callers never see a storage failure.
 */
package br.com.bravotia.p_ilhas.operation;

import br.com.bravotia.p_ilhas.P_Ilhas;
import br.com.bravotia.p_ilhas.island.Island;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.entity.Player;

public final class OperationJournalService {

    private final P_Ilhas plugin;
    private final Map<UUID, UUID> activeByIsland = new ConcurrentHashMap<>();

    public OperationJournalService(P_Ilhas plugin) {
        this.plugin = plugin;
    }

    public int recoverInterruptedOperations() {
        // This load runs synchronously on the calling thread, unlike the per-operation writes.
        List<OperationRecord> open = plugin.getStorageService().loadOpenOperations();
        int recovered = 0;
        for (OperationRecord record : open) {
            // Each open record keeps its last phase and gets a note appended to its details. Only
            // records that storage reports as changed are counted.
            if (plugin.getStorageService().finishOperationRecord(
                    record.operationId(),
                    OperationState.INTERRUPTED,
                    record.phase(),
                    append(record.details(), "Interrompida durante desligamento ou queda anterior."))) {
                recovered++;
            }
        }
        if (recovered > 0) {
            plugin.getLogger().warning(recovered + " operacao(oes) interrompida(s) foram registrada(s) para diagnostico.");
        }
        return recovered;
    }

    public UUID begin(Island island, Player actor, String type, String phase, String details) {
        if (island == null) return null;
        UUID existing = activeByIsland.get(island.getId());
        // A second begin for an island that is already active returns the first id, and its own
        // type, phase and details are ignored.
        if (existing != null) return existing;

        UUID operationId = UUID.randomUUID();
        // Text fields are trimmed and cut to 32, 64 and 1900 characters. createdAt and updatedAt
        // both take the moment of creation.
        OperationRecord record = new OperationRecord(
                operationId,
                island.getId(),
                actor == null ? null : actor.getUniqueId(),
                safe(type, 32),
                safe(phase, 64),
                OperationState.RUNNING,
                safe(details, 1900),
                System.currentTimeMillis(),
                System.currentTimeMillis()
        );
        // The mapping is registered before the insert completes, so phase and finish calls made
        // right after begin already find the id. A failed insert is only logged and leaves the
        // mapping in place.
        activeByIsland.put(island.getId(), operationId);
        plugin.getStorageService().insertOperationRecordAsync(record).thenAccept(saved -> {
            if (!saved) {
                plugin.getLogger().severe("Nao foi possivel persistir o journal da operacao " + operationId + ".");
            }
        }).exceptionally(error -> {
            plugin.getLogger().log(Level.SEVERE, "Falha assincrona no journal " + operationId, error);
            return null;
        });
        return operationId;
    }

    public void phase(Island island, String phase, String details) {
        if (island == null) return;
        UUID id = activeByIsland.get(island.getId());
        // Islands with no running journal entry are ignored.
        if (id == null) return;
        observe(plugin.getStorageService().updateOperationRecordAsync(
                id,
                safe(phase, 64),
                safe(details, 1900)), id, "atualizar");
    }

    public void complete(Island island, String details) {
        finish(island, OperationState.COMPLETED, details);
    }

    public void fail(Island island, String phase, String details) {
        if (island == null) return;
        // Removing the mapping first means a repeated fail or finish for the same island finds
        // nothing and writes no second terminal state.
        UUID id = activeByIsland.remove(island.getId());
        if (id == null) return;
        observe(plugin.getStorageService().finishOperationRecordAsync(
                id,
                OperationState.FAILED,
                safe(phase, 64),
                safe(details, 1900)), id, "falhar");
    }

    public void interrupted(Island island, String phase, String details) {
        if (island == null) return;
        UUID id = activeByIsland.remove(island.getId());
        if (id == null) return;
        observe(plugin.getStorageService().finishOperationRecordAsync(
                id,
                OperationState.INTERRUPTED,
                safe(phase, 64),
                safe(details, 1900)), id, "interromper");
    }

    public List<OperationRecord> recent(int limit) {
        return plugin.getStorageService().loadRecentOperations(limit);
    }

    public int activeCount() {
        return activeByIsland.size();
    }

    /**
     * Shared by complete, which always stores the phase "DONE" with the given state.
     */
    private void finish(Island island, OperationState state, String details) {
        if (island == null) return;
        UUID id = activeByIsland.remove(island.getId());
        if (id == null) return;
        observe(plugin.getStorageService().finishOperationRecordAsync(
                id, state, "DONE", safe(details, 1900)), id, "finalizar");
    }

    /**
     * An exception is logged as severe and a false or null result as a warning. Neither reaches
     * the caller.
     */
    private void observe(CompletableFuture<Boolean> future, UUID operationId, String action) {
        future.whenComplete((success, error) -> {
            if (error != null) {
                plugin.getLogger().log(Level.SEVERE, "Falha assincrona ao " + action + " journal " + operationId, error);
            } else if (!Boolean.TRUE.equals(success)) {
                plugin.getLogger().warning("O journal " + operationId + " nao foi alterado ao tentar " + action + ".");
            }
        });
    }

    /**
     * Joins with " | ", so "x" plus "y" gives "x | y"; null or blank original text yields only the
     * extra text.
     */
    private static String append(String original, String extra) {
        if (original == null || original.isBlank()) return extra;
        return original + " | " + extra;
    }

    /**
     * Null becomes "", line breaks become spaces, then the text is trimmed and cut. For example, "
     * a\nb " with max 2 becomes "a b" and then "a ".
     */
    private static String safe(String text, int max) {
        if (text == null) return "";
        String clean = text.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() <= max ? clean : clean.substring(0, max);
    }
}
