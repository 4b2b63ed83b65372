/*
 * Names six states for a financial operation, from prepared to recovery.
 */
package br.com.bravotia.p_ilhas.storage;

public enum FinancialOperationState {
    PREPARED,
    EXTERNAL_APPLIED,
    DB_COMMITTED,
    COMMITTED,
    ROLLED_BACK,
    RECOVERY_REQUIRED
}
