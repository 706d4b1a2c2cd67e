/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Repository path of an object. */
public class ArcPath {

    private String pathAsString;

    public String getPathAsString() { return pathAsString; }
    public void setPathAsString(String pathAsString) { this.pathAsString = pathAsString; }
}
