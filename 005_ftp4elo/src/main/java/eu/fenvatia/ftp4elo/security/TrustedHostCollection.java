/*
 * A named ArrayList of trusted host entries with no added behaviour.
 */
package eu.fenvatia.ftp4elo.security;

import java.util.ArrayList;

public class TrustedHostCollection extends
		ArrayList<TrustedHost> {
	private static final long serialVersionUID = 2938562845825180827L;
}
