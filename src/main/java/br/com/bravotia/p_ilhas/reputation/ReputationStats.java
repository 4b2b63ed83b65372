/*
 * Vote tallies and score for an island or a category. Approval is 0 when there are no votes.
 */
package br.com.bravotia.p_ilhas.reputation;

public record ReputationStats(int positive, int negative, double score) {

    public int total() {
        return positive + negative;
    }

    public double approvalPercent() {
        return total() == 0 ? 0D : (positive * 100D) / total();
    }
}
