/*
 * Order lifecycle states; every state except COMPLETED and CANCELLED counts as blocking, and only
 * ACTIVE allows collecting.
 */
package br.com.bravotia.p_ilhas.market;

public enum MarketOrderStatus {
    OPEN,
    ACTIVE,
    READY,
    CANCELLING,
    REVIEW,
    PAID,
    COMPLETED,
    CANCELLED;

    public boolean isBlocking() {
        return this == OPEN || this == ACTIVE || this == READY
            || this == CANCELLING || this == REVIEW || this == PAID;
    }

    public boolean canCollect() {
        return this == ACTIVE;
    }
}
