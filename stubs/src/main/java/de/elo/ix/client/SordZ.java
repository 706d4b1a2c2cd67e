/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Member set of a Sord; the stand-in always returns every member, bset 0 writes nothing (only unlocks). */
public class SordZ {

    private long bset;

    public SordZ(long bset) { this.bset = bset; }

    public long getBset() { return bset; }
    public void setBset(long bset) { this.bset = bset; }
}
