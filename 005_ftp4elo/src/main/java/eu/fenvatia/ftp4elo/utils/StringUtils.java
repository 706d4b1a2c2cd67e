package eu.fenvatia.ftp4elo.utils;

/**
 * Sammlung von Methoden zur Verarbeitung von String
 *
 */
public class StringUtils {

	/**
	 * Stringrepraesentation in Boolean wandeln<br>
	 * Die Darstellungen 1, true, 0 und false werden erkannt; alle anderen Inhalte werden als false interpretiert
	 *
	 * @param strin
	 * @return der uebergebene String als boolesche Darstellung oder false, wenn die Zeichenkette nicht als boolean interpretiert werden konnte
	 * @see Boolean#parseBoolean(String)
	 */
	public static boolean parseBool( String strin ) {
		// Null, empty or unrecognized input yields false.
		return parseBool( strin, false );
	}

	/**
	 * Stringrepraesentation in Boolean wandeln<br>
	 * Die Darstellungen 1, true, 0 und false werden erkannt; alle anderen Inhalte werden als <b>defValue </b> interpretiert
	 *
	 * @param strin    Zeichenkette
	 * @param defValue Wert, der geliefert wird, wenn keine Konvertierung moeglich ist
	 * @return der uebergebene String als boolesche Darstellung oder Wert aus <b>defValue </b>, wenn die Zeichenkette nicht als boolean interpretiert werden konnte
	 * @see Boolean#parseBoolean(String)
	 */
	public static boolean parseBool( final String strin, boolean defValue ) {
		// Null and empty input return defValue unchanged.
		boolean ret = defValue;
		if( strin != null && strin.length() > 0 ) {
			// Matching ignores case, so "TRUE" counts, but surrounding spaces do not: " true" and
			// "yes" both give defValue.
			if( "1".equalsIgnoreCase( strin ) || "true".equalsIgnoreCase( strin ) ) {
				ret = true;
			} else if( "0".equalsIgnoreCase( strin ) || "false".equalsIgnoreCase( strin ) ) {
				ret = false;
			}
		}

		return ret;
	}
}
