/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Member set of an aspect. */
public class AspectZ {

    private long bset;

    public AspectZ(long bset) { this.bset = bset; }

}
