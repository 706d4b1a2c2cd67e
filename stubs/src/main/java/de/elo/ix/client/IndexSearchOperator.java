/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Comparison of an aspect search value. */
public enum IndexSearchOperator {
    EQUALS
}
