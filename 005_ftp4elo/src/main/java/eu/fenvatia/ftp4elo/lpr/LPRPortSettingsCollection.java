/*
 * A named ArrayList of port settings, adding no behaviour of its own.
 */
package eu.fenvatia.ftp4elo.lpr;

import java.util.ArrayList;

public class LPRPortSettingsCollection
		extends ArrayList<LPRPortSettings> {
	private static final long serialVersionUID = -8297891636980316189L;
}
