/*
 * Checked exception carrying a list of missing key strings. The list starts empty, and the setter
 * replaces the list reference.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;

public class IndexKeysNotFoundException extends Exception {
	private static final long serialVersionUID = 1136516174998030167L;
	private ArrayList<String> missingKeys = new ArrayList<String>();
	
	public ArrayList<String> getMissingKeys() {
		return missingKeys;
	}
	public void setMissingKeys(ArrayList<String> missingKeys) {
		this.missingKeys = missingKeys;
	}
}
