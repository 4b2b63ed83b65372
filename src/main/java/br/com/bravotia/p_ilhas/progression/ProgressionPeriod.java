/*
 * The two period kinds used for progression: daily and weekly.
 */
package br.com.bravotia.p_ilhas.progression;

public enum ProgressionPeriod {
    DAILY,
    WEEKLY
}
