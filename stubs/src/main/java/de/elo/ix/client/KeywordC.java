/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Keyword member sets. */
public class KeywordC {

    public static final KeywordZ mbEdit = new KeywordZ(-1L);

    public KeywordZ getMbEdit() { return mbEdit; }
}
