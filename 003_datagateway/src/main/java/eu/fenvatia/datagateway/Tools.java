/*
 * String helper; isEmptyString is true for null or a zero-length string.
 */
package eu.fenvatia.datagateway;

public class Tools {
	public static boolean isEmptyString(String text) {
		boolean ret = false;
		
		if (text == null || text.isEmpty()) {
			ret = true;
		}
		
		return ret;
	}
}
