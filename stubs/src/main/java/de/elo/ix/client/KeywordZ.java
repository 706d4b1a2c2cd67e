/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Member set of a keyword list. */
public class KeywordZ {

    private long bset;

    public KeywordZ(long bset) { this.bset = bset; }

}
