/*
 * Static rule for state changes: nulls are rejected, staying in the same state is allowed, and
 * otherwise only RUNNING may move to a terminal state.
 */
package br.com.bravotia.p_ilhas.operation;

public final class OperationStateMachine {

    private OperationStateMachine() {
    }

    public static boolean canTransition(OperationState from, OperationState to) {
        if (from == null || to == null) return false;
        if (from == to) return true;
        return from == OperationState.RUNNING && to.terminal();
    }
}
