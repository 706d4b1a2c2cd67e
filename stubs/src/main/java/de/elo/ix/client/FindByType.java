/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Search by object kind. */
public class FindByType {

    private boolean typeDocuments;
    private boolean typeStructures;

    public boolean isTypeDocuments() { return typeDocuments; }
    public void setTypeDocuments(boolean typeDocuments) { this.typeDocuments = typeDocuments; }
    public boolean isTypeStructures() { return typeStructures; }
    public void setTypeStructures(boolean typeStructures) { this.typeStructures = typeStructures; }
}
