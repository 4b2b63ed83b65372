/*
 * Payment progress markers: NONE, PREPARING, PAID or ERROR, with no behaviour attached.
 */
package br.com.bravotia.p_ilhas.market;

public enum MarketPaymentState {
    NONE,
    PREPARING,
    PAID,
    ERROR
}
