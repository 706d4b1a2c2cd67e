/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Member set of linkSords (not evaluated by the stand-in). */
public class LinkSordZ {
}
