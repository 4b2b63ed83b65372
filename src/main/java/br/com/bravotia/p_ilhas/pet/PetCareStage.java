package br.com.bravotia.p_ilhas.pet;

/** Care stages a pet can be in. */
public enum PetCareStage {
    HAPPY,
    NORMAL,
    HUNGRY,
    NEGLECTED
}
