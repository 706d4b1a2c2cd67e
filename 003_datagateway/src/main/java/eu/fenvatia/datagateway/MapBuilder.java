package eu.fenvatia.datagateway;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;

public class MapBuilder {
	public static <T> LinkedHashMap<String,T> createInsertSortedMap(Class<T> classOfT) {
		LinkedHashMap<String,T> ret = new LinkedHashMap<String,T>();
		return ret;
	}
	
	public static <T> TreeMap<String,T> createCaseInsensitiveMap(Class<T> classOfT) {
		TreeMap<String,T> ret = new TreeMap<String,T>(String.CASE_INSENSITIVE_ORDER);
		return ret;
	}
	
	public static <T> HashMap<String,T> createDefaultMap(Class<T> classOfT) {
		HashMap<String,T> ret = new HashMap<String,T>();
		return ret;
	}
}
