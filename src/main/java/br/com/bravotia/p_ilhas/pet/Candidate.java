/*
 * Immutable value pairing an id and display name with a numeric weight and a cosmetic flag.
 */
package br.com.bravotia.p_ilhas.pet;

record Candidate(String id, String name, double weight, boolean cosmetic) { }
