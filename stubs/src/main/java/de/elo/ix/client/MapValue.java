/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Value of a map entry. */
public class MapValue {

    private String key;
    private String value;
    private FileData blobValue;

    public void setKey(String key) { this.key = key; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public FileData getBlobValue() { return blobValue; }
}
