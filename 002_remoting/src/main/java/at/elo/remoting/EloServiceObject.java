/*
 * Puts a logging and delegation layer in front of the archive service operations for SOAP calls.
 * Each operation first resolves the effective user name. It then opens a Log4j thread context
 * holding a random call id, the client address, the servlet remote user and the resolved user.
 * Inside that context it logs entry and hands the call to an EloServiceBase. The first call
 * creates that service base by reflection and caches it. All operations except login dump their
 * input and result objects. Any failure is logged and rethrown wrapped in a new Exception. Unless
 * setServiceBase is called first, wsContext must be set before the first operation, because the
 * implementation class name is read from it.
 */
package at.elo.remoting;

import eu.fenvatia.net.soap.SOAPCallCookie;
import eu.fenvatia.net.soap.SOAPHidden;

import jakarta.servlet.ServletContext;

import java.lang.reflect.Constructor;
import java.util.UUID;

import org.apache.logging.log4j.CloseableThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EloServiceObject {
	/**
	 * Static so that the static dumpObject can use it; instances share the same logger.
	 */
	protected static Logger log = LoggerFactory.getLogger(EloServiceObject.class);

	/**
	 * Cached delegate for every operation; stays null until getServiceBase creates it or
	 * setServiceBase injects one.
	 */
	private EloServiceBase serviceBase = null;
	/**
	 * Servlet context whose "ServiceBaseClassName" init parameter selects the delegate class; it
	 * is only read when no delegate is cached yet.
	 */
	public ServletContext wsContext;

	/**
	 * Level-dependent dump used for both request and result objects: debug prints every field and
	 * each metadata key/value pair, info prints only the id, and null prints an EMPTY marker
	 * instead.
	 */
	public static void dumpObject(EloObject eloObject) {
		if (eloObject == null) {
			if (log.isDebugEnabled())
				log.debug("Dump of EloObject instance { EMPTY }");
			else if (log.isInfoEnabled())
				log.info("Dump of EloObject instance { EMPTY }");
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Dump of EloObject instance {");
			log.debug("	Short := " + eloObject.getShort());
			log.debug("	Id := " + eloObject.getId());
			log.debug("	InsertDate := " + eloObject.getIDate());
			log.debug("	DocumentDate := " + eloObject.getXDate());
			log.debug("	Mask := " + eloObject.getMaskId());
			log.debug("	ParentID := " + eloObject.getParentId());
			log.debug("	TargetArcPath := " + eloObject.getTargetArcPath());
			log.debug("	Metadata {");
			// Without metadata the Metadata block is still printed, just with no entries inside.
			if (eloObject.getMetadata() != null)
				for (EloMapElement eme : eloObject.getMetadata().getMapData()) {
					log.debug("		Meta-Info {");
					log.debug("			Key := " + eme.getKey());
					log.debug("			Value := " + eme.getValue());
					log.debug("		} // Meta Info");
				}
			log.debug("	} // Metadata end");
			log.debug("} // Object end");
		} else if (log.isInfoEnabled()) {
			log.info("Object-ID := " + eloObject.getId());
		}

	}
	
	// Falls back to the ELO user headers when no user name was passed and the request is authenticated
	private String ensureUserName(SOAPCallCookie callCookie, String userName) {
		String ret = userName;

		// The headers are consulted only for an authenticated request. For example, with userName
		// "" and a non-empty remote user, X-ELO-UserName is used if present, else X-ELO-User.
		// Without a remote user the null or empty name is returned unchanged.
		if ((ret == null) || (ret.length() == 0)) {
			String remoteUser = callCookie.getRequest().getRemoteUser();

			if ((remoteUser != null) && (remoteUser.length() > 0)) {
				ret = callCookie.getRequest().getHeader("X-ELO-UserName");
				if ((ret == null) || (ret.length() == 0)) {
					ret = callCookie.getRequest().getHeader("X-ELO-User");
				}
			}
		}

		return ret;
	}
	
	/**
	 * Used only in log text so that a missing name shows as "<empty>" rather than "null" or a
	 * blank.
	 */
	private String printUserName(String userName) {
		if ((userName == null) || (userName.length() == 0)) {
			return "<empty>";
		}
		return userName;
	}
		
	private void dumpObject(EloSearchDataHolder sdh) {
	}
	
	private void dumpObject(EloAction eloAction) {
	}
	
	private void dumpObject(EloSchemaInfo eloSchemaInfo) {
	}
	
	private void dumpObject(EloUserInfo userInfo) {
	}
	
	/**
	 * Dumps each contained user in turn; a null holder or null user list logs nothing.
	 */
	private void dumpObject(EloUserInfoHolder holder) {
		if ((holder == null) || (holder.getUsers() == null)) return;
		for (EloUserInfo ui : holder.getUsers()) {
			dumpObject(ui);
		}
	}

	/**
	 * Lazily builds the delegate. It loads the configured class (default EloServiceImpl), requires
	 * a public constructor taking an EloServiceObject, passes this instance to it and caches the
	 * result. Class, constructor or cast failures surface as exceptions inside the caller's try
	 * block, so they are logged and wrapped like any other operation error.
	 */
	private EloServiceBase getServiceBase() throws Exception {
		EloServiceBase ret = serviceBase;
		if (ret == null) {
			String implClassName = "at.elo.remoting.EloServiceImpl";
			if (wsContext.getInitParameter("ServiceBaseClassName") != null) {
				implClassName = wsContext.getInitParameter("ServiceBaseClassName");
			}

			Class clazz = Class.forName(implClassName);
			Constructor ctor = clazz.getConstructor(EloServiceObject.class);
			ret = (EloServiceBase) ctor.newInstance(new Object[] {this});
			serviceBase = ret;
		}
		return ret;
	}
	
	/**
	 * Injecting a delegate here bypasses reflection and the need for wsContext entirely.
	 */
	public void setServiceBase(EloServiceBase servBase) {
		serviceBase = servBase;
	}

	public at.elo.remoting.EloObject createUpdate(@SOAPHidden SOAPCallCookie callCookie, String userName,
			EloObject eloObject) throws Exception {
		EloObject ret = null;
		// Resolved before the thread context is opened so that "eloUser" records the effective
		// name, not the raw parameter.
		userName = ensureUserName(callCookie, userName);

		// The four keys exist only for the duration of this try-with-resources block and are
		// removed when it closes. The random UUID lets all log lines of one call be correlated.
		try (CloseableThreadContext.Instance ctc = CloseableThreadContext.put("id", UUID.randomUUID().toString()) //$NON-NLS-1$
				.put("ipAddress", callCookie.getRequest().getRemoteAddr()) //$NON-NLS-1$
				.put("remoteUser", callCookie.getRequest().getRemoteUser()) //$NON-NLS-1$
				.put("eloUser", userName)) { //$NON-NLS-1$
			try {
				if (log.isDebugEnabled())
					log.debug("EloServiceObject::createUpdate(" + printUserName(userName) + ", eloObject) entering"); //$NON-NLS-1$ //$NON-NLS-2$
				else if (log.isInfoEnabled())
					log.info("createUpdate called by user " + printUserName(userName)); //$NON-NLS-1$
				dumpObject(eloObject);
				ret = getServiceBase().createUpdate(callCookie, userName, eloObject);
				
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error("createUpdate error occured: ", ex); //$NON-NLS-1$
				}
				// Callers receive a plain Exception whose cause is the original, and it has
				// already been logged once here.
				throw new Exception(ex);

			} finally {
				// Runs on success and on failure; after a failure ret is still null, so the dump
				// logs the EMPTY marker.
				dumpObject(ret);
				if (log.isDebugEnabled())
					log.debug("EloServiceObject::createUpdate(" + userName + ", eloObject) leaving"); //$NON-NLS-1$ //$NON-NLS-2$

			}
		}

		// Returns whatever the delegate produced, which may itself be null.
		return ret;
	}

	/**
	 * Same sequence as createUpdate: resolve user, open the thread context, log, dump the action,
	 * delegate, wrap any error and dump the result.
	 */
	public EloAction executeAction(@SOAPHidden SOAPCallCookie callCookie, String userName, EloAction eloAction)
			throws Exception {
		EloAction ret = null;
		userName = ensureUserName(callCookie, userName);

		try (CloseableThreadContext.Instance ctc = CloseableThreadContext.put("id", UUID.randomUUID().toString()) //$NON-NLS-1$
				.put("ipAddress", callCookie.getRequest().getRemoteAddr()) //$NON-NLS-1$
				.put("remoteUser", callCookie.getRequest().getRemoteUser()) //$NON-NLS-1$
				.put("eloUser", userName)) { //$NON-NLS-1$
			try {
				if (log.isDebugEnabled())
					log.debug("EloServiceObject::executeAction(" + userName + ", eloObject) entering"); //$NON-NLS-1$ //$NON-NLS-2$
				else
					log.info("executeAction called by user " + userName); //$NON-NLS-1$
				dumpObject(eloAction);
				ret = getServiceBase().executeAction(callCookie, userName, eloAction);
				
			} catch (Exception ex) {
				log.error("executeAction error occured: ", ex); //$NON-NLS-1$
				throw new Exception(ex);

			} finally {
				dumpObject(ret);
				if (log.isDebugEnabled())
					log.debug("EloServiceObject::executeAction(" + userName + ", eloObject) leaving"); //$NON-NLS-1$ //$NON-NLS-2$

			}
		}

		return ret;
	}

	/**
	 * Same wrapping sequence for schema requests; the incoming schemaInfo and the returned one are
	 * both passed to dumpObject.
	 */
	public EloSchemaInfo getSchema(@SOAPHidden SOAPCallCookie callCookie, String userName, 
			EloSchemaInfo schemaInfo) throws Exception {
		EloSchemaInfo ret = null;
		userName = ensureUserName(callCookie, userName);

		try (CloseableThreadContext.Instance ctc = CloseableThreadContext.put("id", UUID.randomUUID().toString()) //$NON-NLS-1$
				.put("ipAddress", callCookie.getRequest().getRemoteAddr()) //$NON-NLS-1$
				.put("remoteUser", callCookie.getRequest().getRemoteUser()) //$NON-NLS-1$
				.put("eloUser", userName)) { //$NON-NLS-1$
			try {
				if (log.isDebugEnabled())
					log.debug("EloServiceObject::getSchema(" + printUserName(userName) + ", schemaInfo) entering"); //$NON-NLS-1$ //$NON-NLS-2$
				else if (log.isInfoEnabled())
					log.info("getSchema called by user " + printUserName(userName)); //$NON-NLS-1$
				dumpObject(schemaInfo);
				ret = getServiceBase().getSchema(callCookie, userName, schemaInfo);

			} catch (Exception ex) {
				if (log.isErrorEnabled())
					log.error("getSchema error occured: ", ex); //$NON-NLS-1$
				throw new Exception(ex);

			} finally {
				dumpObject(ret);
				if (log.isDebugEnabled())
					log.debug("EloServiceObject::getSchema(" + userName + ", schemaInfo) leaving"); //$NON-NLS-1$ //$NON-NLS-2$

			}
		}

		return ret;
	}

	/**
	 * Same wrapping sequence; dumping the holder walks each contained user before and after
	 * delegation.
	 */
	public EloUserInfoHolder getUserInfos(@SOAPHidden SOAPCallCookie callCookie, String userName,
			EloUserInfoHolder userInfo) throws Exception {
		EloUserInfoHolder ret = null;
		userName = ensureUserName(callCookie, userName);

		try (CloseableThreadContext.Instance ctc = CloseableThreadContext.put("id", UUID.randomUUID().toString())
				.put("ipAddress", callCookie.getRequest().getRemoteAddr())
				.put("remoteUser", callCookie.getRequest().getRemoteUser())
				.put("eloUser", userName)) {
			try {
				if (log.isDebugEnabled())
					log.debug("EloServiceObject::getUserInfos(" + userName + ", userInfo) entering"); //$NON-NLS-1$ //$NON-NLS-2$
				else if (log.isInfoEnabled())
					log.info("getUserInfos called by user " + userName); //$NON-NLS-1$
				dumpObject(userInfo);
				ret = getServiceBase().getUserInfos(callCookie, userName, userInfo);
				
			} catch (Exception ex) {
				if (log.isErrorEnabled())
					log.error("getUserInfos error occured: ", ex); //$NON-NLS-1$
				throw new Exception(ex);

			} finally {
				dumpObject(ret);
				if (log.isDebugEnabled())
					log.debug("EloServiceObject::getUserInfos(" + userName + ", userInfo) leaving"); //$NON-NLS-1$ //$NON-NLS-2$

			}
		}

		return ret;
	}

	/**
	 * Unlike the other operations, login never dumps or logs the password, and it does not dump
	 * the returned string either.
	 */
	public String login(@SOAPHidden SOAPCallCookie callCookie, String userName, String password) throws Exception {
		String ret = null;
		userName = ensureUserName(callCookie, userName);

		try (CloseableThreadContext.Instance ctc = CloseableThreadContext.put("id", UUID.randomUUID().toString())
				.put("ipAddress", callCookie.getRequest().getRemoteAddr())
				.put("remoteUser", callCookie.getRequest().getRemoteUser())
				.put("eloUser", userName)) {
			try {
				if (log.isDebugEnabled()) {
					if (log.isDebugEnabled())
						log.debug("EloServiceObject::login(" + printUserName(userName) + ", password) entering"); //$NON-NLS-1$ //$NON-NLS-2$
				} else if (log.isInfoEnabled())
					log.info("login called by user " + printUserName(userName)); //$NON-NLS-1$
				// The return value is whatever string the delegate produces; it is passed through
				// unlogged.
				ret = getServiceBase().login(callCookie, userName, password);

			} catch (Exception ex) {
				if (log.isErrorEnabled())
					log.error("login error occured: ", ex); //$NON-NLS-1$
				throw new Exception(ex);

			} finally {
				if (log.isDebugEnabled())
					log.debug("EloServiceObject::login(" + userName + ", password) leaving"); //$NON-NLS-1$ //$NON-NLS-2$

			}
		}

		return ret;
	}

	/**
	 * Same wrapping sequence; both the queried object and the detailed result go through the
	 * EloObject dump.
	 */
	public EloObject queryDetails(@SOAPHidden SOAPCallCookie callCookie, String userName, EloObject eloObject)
			throws Exception {
		EloObject ret = null;
		userName = ensureUserName(callCookie, userName);

		try (CloseableThreadContext.Instance ctc = CloseableThreadContext.put("id", UUID.randomUUID().toString())
				.put("ipAddress", callCookie.getRequest().getRemoteAddr())
				.put("remoteUser", callCookie.getRequest().getRemoteUser())
				.put("eloUser", userName)) {
			try {
				if (log.isDebugEnabled()) {
					if (log.isDebugEnabled())
						log.debug("EloServiceObject::queryDetails(" + userName + ", eloObject) entering"); //$NON-NLS-1$ //$NON-NLS-2$
				} else if (log.isInfoEnabled())
					log.info("queryDetails called by user " + printUserName(userName)); //$NON-NLS-1$
				dumpObject(eloObject);
				ret = getServiceBase().queryDetails(callCookie, userName, eloObject);

			} catch (Exception ex) {
				if (log.isErrorEnabled())
					log.error("queryDetails error occured: ", ex); //$NON-NLS-1$
				throw new Exception(ex);

			} finally {
				dumpObject(ret);
				if (log.isDebugEnabled())
					log.debug("EloServiceObject::queryDetails(" + userName + ", eloObject) leaving"); //$NON-NLS-1$ //$NON-NLS-2$

			}
		}

		return ret;
	}

	/**
	 * Same wrapping sequence for searches; the query holder is dumped before delegation and the
	 * returned holder afterwards.
	 */
	public EloSearchDataHolder searchObject(@SOAPHidden SOAPCallCookie callCookie, String userName,
			EloSearchDataHolder searchResultQuery) throws Exception {
		EloSearchDataHolder ret = null;
		userName = ensureUserName(callCookie, userName);

		try (CloseableThreadContext.Instance ctc = CloseableThreadContext.put("id", UUID.randomUUID().toString())
				.put("ipAddress", callCookie.getRequest().getRemoteAddr())
				.put("remoteUser", callCookie.getRequest().getRemoteUser())
				.put("eloUser", userName)) {
			try {
				if (log.isDebugEnabled()) {
					if (log.isDebugEnabled())
						log.debug("EloServiceObject::searchObject(" + userName + ", searchResultQuery) entering"); //$NON-NLS-1$ //$NON-NLS-2$
				} else if (log.isInfoEnabled())
					log.info("searchObject called by user " + printUserName(userName)); //$NON-NLS-1$
				dumpObject(searchResultQuery);
				ret = getServiceBase().searchObject(callCookie, userName, searchResultQuery);

			} catch (Exception ex) {
				if (log.isErrorEnabled())
					log.error("searchObject error occured: ", ex); //$NON-NLS-1$
				throw new Exception(ex);

			} finally {
				dumpObject(ret);
				if (log.isDebugEnabled())
					log.debug("EloServiceObject::searchObject(" + userName + ", searchResultQuery) leaving"); //$NON-NLS-1$ //$NON-NLS-2$

			}
		}

		return ret;
	}

}
