/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** One field of an aspect. */
public class AspectLine {

    private String key;
    private int type;

    public String getKey() { return key; }
    public int getType() { return type; }
}
