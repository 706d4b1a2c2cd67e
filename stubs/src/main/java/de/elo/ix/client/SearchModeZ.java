/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** How several keywording values combine in a search. */
public class SearchModeZ {

    private long bset;

    public SearchModeZ(long bset) { this.bset = bset; }

    public long getBset() { return bset; }
}
