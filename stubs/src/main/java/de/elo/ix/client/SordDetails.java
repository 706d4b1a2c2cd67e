/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Further Sord properties. */
public class SordDetails {

    private int sortOrder;
    private int archivingMode;

    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
    public int getArchivingMode() { return archivingMode; }
    public void setArchivingMode(int archivingMode) { this.archivingMode = archivingMode; }
}
