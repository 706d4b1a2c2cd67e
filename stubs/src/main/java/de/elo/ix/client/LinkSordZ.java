/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Member set of linkSords (not evaluated by the stand-in). */
public class LinkSordZ {

    private long bset;

    public LinkSordZ() { }
    public LinkSordZ(long bset) { this.bset = bset; }

    public long getBset() { return bset; }
    public void setBset(long bset) { this.bset = bset; }
}
