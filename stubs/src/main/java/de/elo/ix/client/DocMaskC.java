/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Mask member sets. */
public class DocMaskC {

    public static final DocMaskZ mbAll = new DocMaskZ(-1L);
}
