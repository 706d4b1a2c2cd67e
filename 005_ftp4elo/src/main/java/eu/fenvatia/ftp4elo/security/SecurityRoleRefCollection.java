/*
 * A named ArrayList of role references with no added behaviour.
 */
package eu.fenvatia.ftp4elo.security;

import java.util.ArrayList;

public class SecurityRoleRefCollection extends	ArrayList<SecurityRoleRef> {
	private static final long serialVersionUID = -7782977654944032474L;
}
