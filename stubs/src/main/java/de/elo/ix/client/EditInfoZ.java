/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Member set of an EditInfo (bit 1 = mask names) and of its Sord. */
public class EditInfoZ {

    private long bset;
    private SordZ sordZ;

    public EditInfoZ(long bset, SordZ sordZ) { this.bset = bset; this.sordZ = sordZ; }

    public long getBset() { return bset; }
    public void setBset(long bset) { this.bset = bset; }
    public SordZ getSordZ() { return sordZ; }
}
