/*
 * Lists the names of a Sord's index keys and classifies a Sord as a document or a folder by its
 * type number. Anything isDocument rejects counts as a folder.
 */
package eu.fenvatia.elo.easyapi.utils;

import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;

import java.util.ArrayList;

public class SordUtils
{

	public static String[] getKeyNames(Sord sord) {
		ArrayList<String> ret = new ArrayList<String>();
		
		if (sord.getObjKeys() != null) {
			for (ObjKey objKey :  sord.getObjKeys()) {
				// Names come out in key order, and null keys give an empty array.
				ret.add(objKey.getName());
			}			
		}
		
		sord.getAspects();
		
		return ret.toArray(new String[0]);
	}
	
	public static boolean isDocument(Sord sord) {
		// document types start at 254, 9999 is a folder type
		if ((sord.getType() >= 254) && (sord.getType() != 9999)) {
			return true;
		}		
		return false;
	}
	
	public static boolean isFolder(Sord sord) {
		return !SordUtils.isDocument(sord);
	}

}
