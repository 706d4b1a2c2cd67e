package eu.fenvatia.elo.easyapi.utils;

import de.elo.ix.client.KeyValue;
import de.elo.ix.client.MapData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapUtils
{
	public static MapData convertFromMap(Map<String, String> map) {
		MapData md = MapUtils.newMapData();
		
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// Each entry goes through setMapField, so empty values add nothing and keys that
				// differ only in case end up as one item.
				MapUtils.setMapField(md, entry.getKey(), entry.getValue());
			}
		}

		return md;
	}
	
	public static Integer extractMapLineNumber(String keyName) {
		Integer ret = null;
		
		if (!StringUtils.isEmptyString(keyName)) {
			// Only the run of digits at the very end counts: "A1B22" gives 22, "A07" gives 7, and
			// "ABC" gives null.
			Pattern p = Pattern.compile("(\\d+)$");
			Matcher m = p.matcher(keyName);
			if (m.find()) {
				ret = Integer.parseInt(m.group(1));
			}
		}
		
		return ret;
	}
	
	public static String getBaseName(String keyName) {
		Integer lineNumber = MapUtils.extractMapLineNumber(keyName);
		String ret = keyName;
		
		if (lineNumber != null) {
			// Removes as many characters as the parsed number has digits, so "POS12" gives "POS".
			// With leading zeros, "POS07" loses only one character and becomes "POS0".
			ret = ret.substring(0, ret.length() - Integer.toString(lineNumber).length());
		}
		
		return ret;
	}
	
	public static Map<String, String> getMap(MapData md) {		
		HashMap<String, String> ret = new HashMap<String, String>();
		
		if (md.getItems() != null) {
			for (KeyValue kv : md.getItems()) {
				// When items share a key, a later item overwrites an earlier one in the result.
				ret.put(kv.getKey(), kv.getValue());
			}
		}
		
		return ret;
	}	

	public static String getMapValue(MapData md, String fieldName) {
		String ret = null;
		
		if ((md != null) && (md.getItems() != null)) {
			for (KeyValue kv : md.getItems()) {
				if (kv.getKey().equalsIgnoreCase(fieldName)) {
					ret = kv.getValue();
					break;
				}
			}
		}
		
		return ret;
	}
	
	public static Integer[] getMapLineIndices(MapData md, String indicatorKey) {
		
		ArrayList<Integer> ret = new ArrayList<Integer>();
		if (md.getItems() != null) {
			for (KeyValue kv : md.getItems()) {
				String baseName = MapUtils.getBaseName(kv.getKey());
				Integer lineNumber = MapUtils.extractMapLineNumber(kv.getKey());
				// A key counts only if it ends in digits and its base name equals the indicator
				// ignoring case. For example, "POS3", "pos1" and "POS" with indicator "POS" give
				// [1, 3]. The result is sorted ascending, and duplicate numbers are kept.
				if (indicatorKey.equalsIgnoreCase(baseName) && (lineNumber != null)) {
					ret.add(lineNumber);
				}
			}
		}
		
		Collections.sort(ret);
		
		return ret.toArray(new Integer[0]);
	}

	public static String[] getMapValues(MapData md, String prefix, Boolean distinct) {
		ArrayList<String> ret = new ArrayList<String>();
		
		// A null distinct is treated as true. Duplicate values are detected with equals, and
		// first-seen order is kept.
		if (distinct == null) { 
			distinct = true;
		}
		
		if ((md != null) && (md.getItems() != null)) {
			for (KeyValue kv : md.getItems()) {
				if (kv.getKey().startsWith(prefix)) {
					
					boolean add = true;					
					if (distinct && ret.contains(kv.getValue())) {
						add = false;
					}
					
					if (add) {
						ret.add(kv.getValue());
					}
				}
			}
		}
		
		return ret.toArray(new String[0]);
	}	
	
	public static MapData newMapData() {
		return new MapData();
	}	
	
	public static KeyValue setMapField(MapData md, String fieldName, String fieldValue) {
		
		KeyValue ret = null;
		
		// An existing item whose key matches ignoring case is reused, and it keeps its original
		// key spelling.
		if (md.getItems() != null) {
			for (KeyValue kv : md.getItems()) {
				if (kv.getKey().equalsIgnoreCase(fieldName)) {
					ret = kv;
					break;
				}
			}
		}
		
		if (ret == null) {
			// A new item is appended only for a non-empty value, by rebuilding the array. An empty
			// value for an absent key changes nothing and returns null.
			if (!StringUtils.isEmptyString(fieldValue)) {
				ArrayList<KeyValue> kv = new ArrayList<KeyValue>();
				if (md.getItems() != null) {
					kv.addAll(Arrays.asList(md.getItems()));
				}
				kv.add(ret = new KeyValue());
				ret.setKey(fieldName);
				md.setItems(kv.toArray(new KeyValue[0]));
			}
		}
		else {
			
			// an empty value removes the existing entry
			if (StringUtils.isEmptyString(fieldValue)) {
				// The removed item is still returned, with its value set to the empty value below.
				ArrayList<KeyValue> l = new ArrayList<KeyValue>();
				for (KeyValue kv : md.getItems()) {
					if (!kv.equals(ret)) {
						l.add(kv);
					}
				}
				md.setItems(l.toArray(new KeyValue[0]));
			}
		}
		
		if (ret != null) {
			ret.setValue(fieldValue);
		}
		
		return ret;
	}		
	
}
