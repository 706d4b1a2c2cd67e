/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Typed search value; one of the three is set. */
public class IndexSearchValue {

    private IndexSearchStringValue stringValue;
    private IndexSearchIntegerValue intValue;
    private IndexSearchDoubleValue doubleValue;

    public IndexSearchStringValue getStringValue() { return stringValue; }
    public void setStringValue(IndexSearchStringValue stringValue) { this.stringValue = stringValue; }
    public IndexSearchIntegerValue getIntValue() { return intValue; }
    public void setIntValue(IndexSearchIntegerValue intValue) { this.intValue = intValue; }
    public IndexSearchDoubleValue getDoubleValue() { return doubleValue; }
    public void setDoubleValue(IndexSearchDoubleValue doubleValue) { this.doubleValue = doubleValue; }
}
