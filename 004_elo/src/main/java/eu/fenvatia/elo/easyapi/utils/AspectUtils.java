/*
 * Helpers for a Sord's aspect map and for dotted field names of the form ASPECT.FIELD. The map
 * takes an aspect name to a list of lines, and each line maps a field key to an IndexValue.
 * clearAspect and setAspectField call ensureAspectMap first, so they never work on a null map.
 */
package eu.fenvatia.elo.easyapi.utils;

import de.elo.ix.client.Aspect;
import de.elo.ix.client.AspectAssoc;
import de.elo.ix.client.AspectLine;
import de.elo.ix.client.DocMask;
import de.elo.ix.client.IndexValue;
import de.elo.ix.client.Sord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AspectUtils
{

	public static Map<String, List<Map<String, IndexValue>>> newAspectSordMap() {
		return new HashMap<String, List<Map<String, IndexValue>>>();
	}
	
	public static String getTableName(Aspect asp) {
		// The table name is the aspect id prefixed with "asp_", so id 12 gives "asp_12".
		return "asp_" + asp.getId();
	}
	
	public static String[] getFieldNames(Aspect asp) {
		ArrayList<String> ret = new ArrayList<String>();
		
		for (Map.Entry<String, AspectLine> line :  asp.getLines().entrySet()) {
			// Field keys come out in the iteration order of the map returned by getLines.
			ret.add(line.getValue().getKey());
		}
		
		return ret.toArray(new String[0]);
	}
	
	public static void clearAspect(Sord sord, String aspectName) {
		ensureAspectMap(sord);
		
		if (sord.getAspects().containsKey(aspectName)) {
			// Clearing empties the aspect's line list but keeps the entry, so the aspect name
			// stays present. An unknown name is ignored.
			sord.getAspects().get(aspectName).clear();
		}
	}

	public static void ensureAspectMap(Sord sord) {
		if (sord.getAspects() == null) {
			sord.setAspects(AspectUtils.newAspectSordMap());
		}
	}
	
	public static String getSearchFilterName(String fieldName) {
		// Builds a search pattern by putting ".*." between the first and last parts: "A.B" gives
		// "A.*.B" and "A.B.C" gives "A.*.C", dropping the middle part. Names with no dot, with
		// more than two dots, or like "A." (trailing empty parts are discarded by split) come back
		// unchanged.
		String[] parts = fieldName.split(Pattern.quote("."));
		String ret = "";

		if (parts.length == 2) {
			ret = parts[0] + ".*." + parts[1];
		}
		else if (parts.length ==  3) {
			ret = parts[0] + ".*." + parts[2];
		}
		else {
			ret = fieldName;
		}		
		
		return ret;
	}
	
	public static String getAspectName(String fqfn) {
		String ret = null;
		
		if (!StringUtils.isEmptyString(fqfn)) {
			// The limit of 2 splits only at the first dot, so "A.B.C" gives aspect "A". A name
			// without a dot, or one that StringUtils reports as empty, throws
			// IllegalArgumentException.
			String[] parts = fqfn.split(Pattern.quote("."), 2);
			if (parts.length >=2) {
				ret = parts[0];
			}
			else {
				throw new IllegalArgumentException("Full qualified field name must have a dot within. ASPECT_NAME.FIELD_NAME");
			}
		}
		else {
			throw new IllegalArgumentException("Field name is empty");
		}
		
		return ret;
	}
	
	public static String getFieldName(String fqfn) {
		String ret = null;

		if (!StringUtils.isEmptyString(fqfn)) {
			// Uses the same split as getAspectName, so everything after the first dot is the
			// field: "A.B.C" gives "B.C", and "A." gives an empty string.
			String[] parts = fqfn.split(Pattern.quote("."), 2);
			if (parts.length >= 2) {
				ret = parts[1];
			}
			else {
				throw new IllegalArgumentException("Full qualified field name must have a dot within. ASPECT_NAME.FIELD_NAME");
			}
		}
		else {
			throw new IllegalArgumentException("Field name is empty");
		}
		
		return ret;
	}
	
	public static void setAspectField(Sord sord, DocMask docMask, String aspectName, String fieldName, Object fieldValue) {

		List<Map<String, IndexValue>> aspect = null; 
		
		ensureAspectMap(sord);
		// The aspect's line list is created and stored if it is absent.
		if (!sord.getAspects().containsKey(aspectName)) {
			sord.getAspects().put(aspectName, aspect = new ArrayList<Map<String,IndexValue>>());
		}
		else {
			aspect = sord.getAspects().get(aspectName);
		}
		 
		Map<String, IndexValue> aspectLine = null;
		// The first line is reused, or a new empty line is appended when the list is empty.
		if (aspect.size() > 0) {
			aspectLine = aspect.get(0);
		}
		else {
			aspectLine = new HashMap<String, IndexValue>();
			aspect.add(aspectLine);
		}
		
		// An aspect name missing from the mask's associations makes assoc null, and the next line
		// then throws NullPointerException.
		AspectAssoc assoc = docMask.getAspectAssocs().get(aspectName);
		Integer.valueOf(assoc.getAspectId());
		
	}
	
}
