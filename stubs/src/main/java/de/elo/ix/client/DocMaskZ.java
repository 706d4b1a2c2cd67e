/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Member set of a mask. */
public class DocMaskZ {

    private long bset;

    public DocMaskZ(long bset) { this.bset = bset; }

}
