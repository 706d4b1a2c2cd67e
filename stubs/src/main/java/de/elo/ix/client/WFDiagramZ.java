/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Member set of a workflow. */
public class WFDiagramZ {

    private long bset;

    public WFDiagramZ(long bset) { this.bset = bset; }

}
