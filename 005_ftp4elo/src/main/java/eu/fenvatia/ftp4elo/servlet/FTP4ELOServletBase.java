package eu.fenvatia.ftp4elo.servlet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.Principal;

/**
 * Basisklasse fuer alle Servlets von FTP4ELO
 *
 */
public class FTP4ELOServletBase extends HttpServlet
{
	/**
	 * Liste der Rollen, die als Admin-Rechte akzeptiert werden
	 */
	public final static String[] ADMIN_ROLES = { "admin", "manager" };

	private static final long serialVersionUID = 6992318735901546070L;

	/**
	 * Prueft, ob der User die Rolle Administrator besitzt
	 *
	 * @param req
	 * @param resp
	 * @return true, wenn User einer der Admin-Rollen besitzt; andernfalls wird false geliefert
	 * @throws IOException
	 */
	protected boolean ensureAdmin( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
		// Succeeds when the user holds any one of ADMIN_ROLES, not all of them.
		return ensureRole( ADMIN_ROLES, req, resp );
	}

	/**
	 * Prueft, ob der User mindestens eine der <b>roleName</b> Rollen besitzt
	 *
	 * @param roleName
	 * @param req
	 * @param resp
	 * @return true, wenn User die Rolle besitzt; andernfalls wird false geliefert
	 * @throws IOException
	 */
	protected boolean ensureRole( final String[] roleName, final HttpServletRequest req, final HttpServletResponse resp ) throws IOException {
		// When the container is not recognized as supporting roles, every request passes this
		// check with no authentication at all.
		if( !supportsRoles() ) {
			return true;
		}

		final Principal p = req.getUserPrincipal();
		boolean hasRole = false;
		req.getRemoteUser();
		// Roles are only looked up for an authenticated request; with neither principal nor remote
		// user, hasRole stays false and the 401 path follows.
		if( p != null || req.getRemoteUser() != null ) {
			for( int i = 0; i < roleName.length; i++ ) {
				hasRole = req.isUserInRole( roleName[ i ] );
				if( hasRole ) {
					break;
				}
			}
		}

		// sendError has already been called on the response when false is returned, so callers
		// must stop handling the request.
		if( !hasRole ) {
			final boolean sendNego = false;
			if( sendNego ) {
				resp.setHeader( "WWW-Authenticate", "Negotiate" );
			} else {
				// The realm offered to the client is the servlet name.
				resp.setHeader( "WWW-Authenticate", "Basic Realm=\"" + this.getServletName() + "\"" );
			}

			resp.sendError( HttpServletResponse.SC_UNAUTHORIZED );
			return false;
		}
		return true;
	}

	/**
	 * Prueft, ob der Container die Rechteverwaltung unterstuetzt
	 *
	 * @return true, wenn Rollen unterstuetzt werden, andernfalls wird false geliefert
	 */
	protected boolean supportsRoles() {
		boolean ret = false;
		final String servInfo = getServletContext().getServerInfo();
		if( servInfo != null && servInfo.length() > 0 ) {
			if( servInfo.toLowerCase().contains( "tomcat" ) ) {
				ret = true;
			}
		}

		return ret;
	}
}
