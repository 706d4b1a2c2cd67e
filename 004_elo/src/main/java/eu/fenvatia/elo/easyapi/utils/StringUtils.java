package eu.fenvatia.elo.easyapi.utils;

public class StringUtils
{
	/**
	 * True for null and for a string of length 0; blanks count as content.
	 */
	public static boolean isEmptyString(String s) {
		return s == null || s.isEmpty();
	}
}
