/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** One field of an aspect. */
public class AspectLine {

    private String key;
    private int type;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
}
