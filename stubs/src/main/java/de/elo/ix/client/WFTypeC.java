/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Workflow kinds. */
public class WFTypeC {

    public static final WFTypeZ ACTIVE = new WFTypeZ(1L);
}
