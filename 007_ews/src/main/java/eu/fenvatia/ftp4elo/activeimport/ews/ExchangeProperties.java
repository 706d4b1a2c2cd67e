/*
 * Integer MAPI property tags for Exchange extended properties, covering timestamps, hidden state
 * and flag status.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

public class ExchangeProperties {
    public static final int PR_LAST_MODIFICATION_TIME = 0x3008;
    public static final int PR_ATTR_HIDDEN = 0x10F4;
    public static final int PR_MESSAGE_DELIVERY_TIME = 0x0e06;
    public static final int PR_CREATION_TIME = 0x3007;
    public static final int PR_FLAG_STATUS = 0x1090;
}
