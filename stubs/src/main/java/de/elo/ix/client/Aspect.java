/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

import java.util.Map;

/** Aspect (Gen2 field group) definition; lines keyed by field key. */
public class Aspect {

    private int id;
    private String name;
    private Map<String, AspectLine> lines;

    public int getId() { return id; }
    public String getName() { return name; }
    public Map<String, AspectLine> getLines() { return lines; }
    public void setLines(Map<String, AspectLine> lines) { this.lines = lines; }
}
