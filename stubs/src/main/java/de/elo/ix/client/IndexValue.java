/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/**
 * Value of an aspect field. Type codes: 1 int, 2 double, 4 date (yyyyMMdd), 5 date and time (yyyyMMddHHmmss),
 * 8 user, anything else text; the stand-in keeps every non-numeric value as text.
 */
public class IndexValue {

    private int type;
    private int intValue;
    private double doubleValue;
    private String stringValue;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getIntValue() { return intValue; }
    public void setIntValue(int intValue) { this.intValue = intValue; }
    public double getDoubleValue() { return doubleValue; }
    public void setDoubleValue(double doubleValue) { this.doubleValue = doubleValue; }
    public String getStringValue() { return stringValue; }
    public void setStringValue(String stringValue) { this.stringValue = stringValue; }
    public String getIsoDateOnlyValue() { return stringValue; }
    public String getIsoDateTimeValue() { return stringValue; }
    public Object getUserValue() { return stringValue; }
}
