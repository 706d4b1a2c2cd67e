/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Association of a mask with an aspect. */
public class AspectAssoc {

    private int aspectId;

    public int getAspectId() { return aspectId; }
    public void setAspectId(int aspectId) { this.aspectId = aspectId; }
}
