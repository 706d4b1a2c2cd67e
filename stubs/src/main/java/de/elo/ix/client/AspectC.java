/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Aspect member sets. */
public class AspectC {

    public static final AspectZ mbAll = new AspectZ(-1L);
}
