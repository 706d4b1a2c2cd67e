/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Condition on an aspect field. */
public class FindByAspectValue {

    private IndexSearchValue condition;

    public IndexSearchValue getCondition() { return condition; }
    public void setCondition(IndexSearchValue condition) { this.condition = condition; }
}
