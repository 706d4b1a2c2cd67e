/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Kind of workflow. */
public class WFTypeZ {

    private long bset;

    public WFTypeZ(long bset) { this.bset = bset; }

}
