/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Search modes: AND = every keywording value must match, OR = any, ONE_TERM = like AND. */
public class SearchModeC {

    public static final SearchModeZ AND = new SearchModeZ(0L);
    public static final SearchModeZ OR = new SearchModeZ(1L);
    public static final SearchModeZ ONE_TERM = new SearchModeZ(2L);
}
