package br.com.bravotia.p_ilhas.economy;

/** Registro de uma operação bancária. */
public record BankTransaction(
        long id,
        String actor,
        String type,
        double amount,
        double tax,
        double balanceBefore,
        double balanceAfter,
        long createdAt,
        String description
) {
}
