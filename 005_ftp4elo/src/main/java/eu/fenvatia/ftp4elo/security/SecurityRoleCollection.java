/*
 * A list of roles searchable by name, by id or by a reference's id; each search scans in order and
 * returns the first case-insensitive match, or null.
 */
package eu.fenvatia.ftp4elo.security;

import java.util.ArrayList;

public class SecurityRoleCollection
	extends ArrayList<SecurityRole> {
	
	private static final long serialVersionUID = -2239616171516047484L;

	public SecurityRole getByName(
			String roleName ) {
		SecurityRole ret = null;
		for( SecurityRole r: this ) {
			// A null roleName throws NullPointerException, because the argument is the receiver of
			// equalsIgnoreCase.
			if( roleName.equalsIgnoreCase(r.getName())) {
				ret = r;
				break;
			}
		}
		return ret;
	}

	public SecurityRole getById(
			String roleId ) {
		SecurityRole ret = null;
		for( SecurityRole r: this ) {
			if( roleId.equalsIgnoreCase(r.getId())) {
				ret = r;
				break;
			}
		}
		return ret;		
	}

	public SecurityRole getByRef(
			SecurityRoleRef refRole) {
		return getById( refRole.getRoleId() );
	}
}
