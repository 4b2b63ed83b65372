/*
 * Lifecycle states of a journaled operation, where only RUNNING is not terminal.
 */
package br.com.bravotia.p_ilhas.operation;

public enum OperationState {
    RUNNING,
    COMPLETED,
    FAILED,
    INTERRUPTED;

    public boolean terminal() {
        return this != RUNNING;
    }
}
