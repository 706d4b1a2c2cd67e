package eu.fenvatia.datagateway;

import java.util.TreeMap;

/**
 * The ConfigCollection class is a collection for Config objects.
 */
public class ConfigCollection extends TreeMap<String, Config> {

	private static final long serialVersionUID = 1921517828593201724L;

	public ConfigCollection() {
		// Keys compare case-insensitively, so Sales and sales name one entry.
		super(String.CASE_INSENSITIVE_ORDER);
	}

}
