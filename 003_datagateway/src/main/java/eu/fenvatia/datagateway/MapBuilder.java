/*
 * Factories for string-keyed maps in insertion order, case-insensitive sorted order or hash order;
 * the class argument only fixes the value type T for the caller.
 */
package eu.fenvatia.datagateway;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;

public class MapBuilder {
	public static <T> LinkedHashMap<String,T> createInsertSortedMap(Class<T> classOfT) {
		return new LinkedHashMap<String,T>();
	}
	
	public static <T> TreeMap<String,T> createCaseInsensitiveMap(Class<T> classOfT) {
		return new TreeMap<String,T>(String.CASE_INSENSITIVE_ORDER);
	}
	
	public static <T> HashMap<String,T> createDefaultMap(Class<T> classOfT) {
		return new HashMap<String,T>();
	}
}
