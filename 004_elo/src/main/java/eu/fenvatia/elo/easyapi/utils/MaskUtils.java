/*
 * Queries on a DocMask and its lines. It finds a line by key, collects distinct line keys, decides
 * whether a mask counts as Gen1 or Gen2, and classifies lines by type code and field names by
 * fixed names.
 */
package eu.fenvatia.elo.easyapi.utils;

import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskLine;

import java.util.ArrayList;

public class MaskUtils
{

	public static String[] getAspectNames(DocMask docMask) {
		return null;
	}

	public static DocMaskLine getMaskLineByKey(DocMask docMask, String keyName) {
		DocMaskLine dml = null;
		
		// The lookup ignores case and returns null when no line matches. A mask whose lines are
		// null throws IllegalArgumentException instead.
		if (docMask.getLines() != null) {
			for (DocMaskLine l : docMask.getLines()) {
				if (l.getKey().equalsIgnoreCase(keyName)) {
					dml = l;
					break;
				}
			}			
		}
		else {
			throw new IllegalArgumentException("lines of docMask are empty. Use another DocMaskLineC parameter");
		}
		
		return dml;
	}
	
	public static ArrayList<String> getGroupNames(DocMask docMask) {
		ArrayList<String> ret = new ArrayList<String>();
		
		// Gen2 masks always give an empty list. For other masks each key appears once, in
		// first-seen order, compared case-sensitively.
		if (!isGen2Mask(docMask) && docMask.getLines() != null) {
			for (DocMaskLine l : docMask.getLines()) {
				if (!ret.contains(l.getKey())) {
					ret.add(l.getKey());
				}
			}			
		}

		return ret;
	}

	
	public static boolean isGen1Mask(DocMask docMask) {
		return !MaskUtils.isGen2Mask(docMask);
	}
	
	public static boolean isGen2Mask(DocMask docMask) {
		// Only a data organisation value of exactly 2 counts as Gen2. Every other value counts as
		// Gen1 through isGen1Mask.
		if (docMask.getDataOrganisation() == 2) {
			return true;
		}
		return false;
	}
	
	public static boolean isSpecialField(String fieldName) {
		boolean ret = false;
		
		if (fieldName != null) {
			// Both names match ignoring case, and null gives false.
			if ("ELO_FNAME".equalsIgnoreCase(fieldName)) {
				ret = true;
			}
			else if ("ELO_MAINSCALE".equalsIgnoreCase(fieldName)) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	public static boolean isNumericLine(DocMaskLine dml) {
		boolean ret = false;
		
		// A line counts as numeric only for these six type codes. isDateLine below checks a single
		// code.
		if ((dml.getType() == 3008)
				|| (dml.getType() == 3009)
				|| (dml.getType() == 3010)
				|| (dml.getType() == 3011)
				|| (dml.getType() == 3012)
				|| (dml.getType() == 3002)
				) {
			ret = true;
		}
		
		return ret;
	}	
	
	public static boolean isDateLine(DocMaskLine dml) {
		boolean ret = false;
		
		if (dml.getType() == 3004) {
			ret = true;
		}
		
		return ret;
	}
	
}
