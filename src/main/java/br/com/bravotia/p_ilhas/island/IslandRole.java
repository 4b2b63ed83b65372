/*
 * Ranks island roles by a fixed weight, from DONO at 100 down to VISITANTE at 0 in steps of 20.
 */
package br.com.bravotia.p_ilhas.island;

public enum IslandRole {
    DONO(100),
    CO_DONO(80),
    GERENTE(60),
    MEMBRO(40),
    COOP(20),
    VISITANTE(0);

    private final int weight;

    IslandRole(int weight) {
        this.weight = weight;
    }

    public int weight() {
        return weight;
    }

    /**
     * Any failure, including a null value or an unknown name, returns def.
     */
    public static IslandRole parse(String value, IslandRole def) {
        try {
            return valueOf(value.toUpperCase());
        } catch (Exception ignored) {
            return def;
        }
    }
}
