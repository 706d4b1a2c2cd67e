/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Value passed to and from registered functions. */
public class Any {

    private Object objectValue;

    public Object getObjectValue() { return objectValue; }
    public void setObjectValue(Object objectValue) { this.objectValue = objectValue; }
}
