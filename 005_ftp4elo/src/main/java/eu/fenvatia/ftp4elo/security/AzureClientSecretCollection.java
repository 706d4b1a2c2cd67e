/*
 * A named ArrayList of client secret entries with no added behaviour.
 */
package eu.fenvatia.ftp4elo.security;

import java.util.ArrayList;

public class AzureClientSecretCollection
	extends ArrayList<AzureClientSecret> {
	private static final long serialVersionUID = -5551904868553131724L;
}
