/*
 * Keeps one process-wide registry of EloSession objects, each holding its own ELOIXWrapper
 * connection, and creates, finds and expires them. The constructor reads the index server URL,
 * credentials and options from config.xml or from servlet init parameters and fills a base
 * ELOIXConfig. It then starts a reaper thread that drops idle sessions, and also a license thread
 * when a license file exists. querySession is the main entry: it resolves a SID-prefixed session
 * id, an API token or a plain user name to a session, and calls newSession when none exists.
 * sessionMap is shared by callers and the reaper and is guarded by syncObject; destroy sets
 * shutdownFlag, wakes a waiting thread and destroys every session.
 */
package at.elo.remoting;

import at.elo.remoting.helpers.LogHelper;

import de.elo.security.APIToken;
import de.elo.security.APITokenDatabase;
import de.elo.utils.sec.DesEncryption;

import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.license.LicenseCertificate;
import eu.fenvatia.license.LicenseCertificateContainer;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EloSessionManager implements AutoCloseable
{
    protected static Logger log = LoggerFactory.getLogger(EloSessionManager.class);
	
	
    /**
     * Background reaper: roughly every 60 seconds it removes and destroys each session whose last
     * activity is older than the timeout, then waits on shutdownSignal so destroy can cut the wait
     * short.
     */
    private class EloSessionLogoutThread extends Thread
    {
        public void run()
        {
            try
            {
                do
                {
                    try
                    {
                        synchronized (syncObject)
                        {
                            Iterator<Map.Entry<String, EloSession>> it = sessionMap.entrySet().iterator();
                            while (it.hasNext())
                            {
                                Map.Entry<String, EloSession> entry = it.next();

                                EloSession session = entry.getValue();
                                // The timeout is in minutes, so the default of 10 gives 10 * 60 *
                                // 1000 = 600000 ms; a session last touched 600001 ms ago is
                                // removed in this pass.
                                if (System.currentTimeMillis() - session.getLastActivity() > (sessionIdleTimeInMinutes * 60 * 1000))
                                {
                                    // The whole pass holds the lock of querySession, so a session is
                                    // not handed out while it is being dropped and destroyed.
                                    it.remove();

                                    // it.remove() runs first so the map no longer holds the
                                    // session when destroy runs; removing through the iterator
                                    // avoids ConcurrentModificationException.
                                    session.destroy();
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                    	// A failure ends only the current pass, so the loop keeps running and the
                    	// remaining entries are checked on the next pass.
                    	ex.toString();
                    }

                    synchronized (shutdownSignal)
                    {
                        // The wait can end early when destroy calls notify; the loop then sees
                        // shutdownFlag and exits.
                        shutdownSignal.wait(60000);
                    }
                } while (!shutdownFlag);

            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Retries license verification with a fresh service-account connection about once a second
     * until it succeeds or shutdownFlag is set, storing each failure message for
     * getLastLicenseExceptionMessage.
     */
    private class EloVerifyLicenseThread extends Thread
    {
        public void run()
        {
            try
            {
                do
                {
                    ELOIXWrapper ixWrapper = null;
                    try
                    {
                        ixWrapper = new ELOIXWrapper(ixBaseConfig);
                        ixWrapper.checkConnection();
                        verifyLicenseCertificate(ixWrapper);

                        setLastLicenseExceptionMessage(null);
                        // Success clears the stored message and leaves the loop, so the thread
                        // stops after the first successful verification.
                        break;
                    }
                    catch (Exception ex)
                    {
                        setLastLicenseExceptionMessage(ex.getMessage());
                    }
                    finally
                    {
                        // The verification connection is only temporary and is logged out on
                        // success and failure alike, once it was created.
                        if (ixWrapper != null)
                            ixWrapper.logout();
                    }

                    synchronized (shutdownSignal)
                    {
                        shutdownSignal.wait(1000);
                    }

                } while (!shutdownFlag);

            }
            catch (InterruptedException e)
            {
            }
        }
    }

    private ELOIXConfig ixBaseConfig = null;
    /**
     * Open sessions keyed by the user name passed to newSession, which may be null or empty for
     * the service account; guarded by syncObject.
     */
    private HashMap<String, EloSession> sessionMap = null;
    /**
     * Lock for sessionMap, taken by the reaper, destroy and the lookup methods.
     */
    private final Object syncObject = new Object();
    private static EloSessionManager singleton = null;
    private boolean impersonateUsers = true;

    /**
     * Set by destroy; both background loops test it after each wait on shutdownSignal.
     */
    private boolean shutdownFlag = false;
    private final Object shutdownSignal = new Object();

    private EloSessionLogoutThread logoutThread = null;
    private EloVerifyLicenseThread licenseThread = null;

    /**
     * Message of the latest failed background license check, or null after a success.
     */
    private String lastLicenseExceptionMessage = null;

    /**
     * Idle limit used by the reaper; the sessiontimeout property in config.xml overrides it.
     */
    private int sessionIdleTimeInMinutes = 10;

    private File log4jFile = null;
    private File licenseFile = null;
    private File apiTokenDbFile = null;

    /**
     * Cached once verification passes; while set, verifyLicenseCertificate skips both the file
     * check and the version-expiry check.
     */
    private LicenseCertificate licCertificate = null;
    private String keyInTranslations = null;
    private String keyOutTranslations = null;

    private String targetNamespace = "http://eloportalservice.example/";

    /**
     * Groups whose members may not log on; when empty, newSession skips the group check.
     */
    private String[] denyUserGroups = new String[0];

    private boolean allowEmptyUserName = true;
    private boolean soapDebugMode = false;
    private boolean useOldDateFormat = false;
    
    private APITokenDatabase tokenDb = null;
    
    
    /**
     * p_configDir overrides the JNDI entry webappconfigdir; with neither, or when config.xml is
     * absent, settings come from the ServletContext init parameters. Throws when the index server
     * URL or user name is missing, or when sessiontimeout is not a number.
     */
    public EloSessionManager(ServletContext ctx, String p_configDir) throws Exception
    {
        sessionMap = new HashMap<String, EloSession>();
        ixBaseConfig = new ELOIXConfig();

        String configDir = p_configDir;
        if (configDir == null)
            configDir = EloSessionManager.getContextEnv("webappconfigdir", null);

        String indexServerUrl = null;
        String eloUserName = null;
        String eloPassword = null;

        boolean gotConfig = false;
        String ns = null;
        String denyUserGroups = null;

        if (configDir != null && configDir.isEmpty() == false)
        {
            log4jFile = new File(configDir + "/log4j2.xml");
            licenseFile = new File(configDir + "/elosoap.lic");
            apiTokenDbFile = new File(configDir + "/apiTokenDb.json");
            LogHelper.setLogConfigFile(log4jFile);
            if (apiTokenDbFile.isFile()) {
            	if (log.isInfoEnabled())
            		log.info("Token database found at " + apiTokenDbFile.toString());
            	// Without the file tokenDb stays null, which disables the token path in
            	// querySession and makes hasAPITokenDb return false.
            	this.tokenDb = APITokenDatabase.fromFile(apiTokenDbFile);
            }
            else {
            	if (log.isWarnEnabled())
            		log.warn("API token database not found. API tokens will be disabled");
            }
            
            
            if (log.isInfoEnabled())
                log.info("SessionManager logging should be initted...");

            File configFile = new File(configDir, "config.xml");
            if (configFile.isFile())
            {
                Properties props = new Properties();
                FileInputStream fis = null;
                try
                {
                    fis = new FileInputStream(configFile);
                    // loadFromXML expects the java.util.Properties XML format; the finally block
                    // closes the stream even when parsing fails.
                    props.loadFromXML(fis);
                }
                finally
                {
                    if (fis != null)
                        fis.close();
                }

                indexServerUrl = props.getProperty("indexserverurl");
                eloUserName = props.getProperty("username");
                eloPassword = props.getProperty("password");

                setKeyInTranslations(props.getProperty("keyintranslations"));
                setKeyOutTranslations(props.getProperty("keyouttranslations"));

                // A missing impersonate or soapdebugmode value means true and a missing
                // useolddateformat value means false; see parseBoolean.
                impersonateUsers = parseBoolean(props.getProperty("impersonate"), true);
                soapDebugMode = parseBoolean(props.getProperty("soapdebugmode"), true);
                useOldDateFormat = parseBoolean(props.getProperty("useolddateformat"), false);

                ns = props.getProperty("namespace");
                denyUserGroups = props.getProperty("denyusergroups");

                // A non-numeric value makes Integer.parseInt throw, which aborts construction.
                sessionIdleTimeInMinutes = parseInteger(props.getProperty("sessiontimeout"), sessionIdleTimeInMinutes);

                gotConfig = true;
            }
        }

        // Init parameters fill only connection, translation, namespace and deny-group values;
        // impersonation, debug mode, date format and timeout keep their field defaults on this
        // path.
        if (!gotConfig && ctx != null)
        {
            indexServerUrl = ctx.getInitParameter("IndexServerURL");
            eloUserName = ctx.getInitParameter("ELOUserName");
            eloPassword = ctx.getInitParameter("ELOPassword");

            setKeyInTranslations(ctx.getInitParameter("KeyInTranslations"));
            setKeyOutTranslations(ctx.getInitParameter("KeyOutTranslations"));

            ns = ctx.getInitParameter("Namespace");
            denyUserGroups = ctx.getInitParameter("DenyUserGroups");
        }

        if (log.isInfoEnabled())
        {
            log.info("Namespace: " + ns);
            log.info("Impersonate-Users: " + impersonateUsers);
            log.info("Deny-UserGroups: " + denyUserGroups);
            log.info("Soap-DebugMode: " + soapDebugMode);
            log.info("Use-Old-DateFormat: " + useOldDateFormat);
            log.info("Session-Timeout (minutes): " + sessionIdleTimeInMinutes);
        }

        if (indexServerUrl == null || indexServerUrl.length() == 0)
            throw new Exception("Init-Parameter IndexServerURL not present");
        if (eloUserName == null || eloUserName.length() == 0)
            throw new Exception("Init-Parameter ELOUserName not present");

        // An absent password becomes empty, unlike the URL and user name, which are mandatory.
        if (eloPassword == null)
            eloPassword = "";

        if (ns != null && ns.length() > 0)
            targetNamespace = ns;

        // group names are separated by the pilcrow sign
        if (denyUserGroups != null && denyUserGroups.length() > 0)
            this.denyUserGroups = denyUserGroups.split("\u00b6");

        // Passwords that DesEncryption recognises as encrypted are decrypted before use; plain
        // ones pass through unchanged.
        if (DesEncryption.isEncrypted(eloPassword))
        {
            DesEncryption des = new DesEncryption();
            eloPassword = des.decrypt(eloPassword);
        }

        // This base config carries the service account; newSession clones it for each session.
        ixBaseConfig.setRepositoryUrl(indexServerUrl);
        ixBaseConfig.setUserName(eloUserName);
        ixBaseConfig.setPassword(eloPassword);

        // The license thread runs only when a license file exists; without one, newSession's call
        // to verifyLicenseCertificate falls back to the version-expiry check.
        if (licCertificate == null && licenseFile != null && licenseFile.isFile())
        {
            licenseThread = new EloVerifyLicenseThread();
            licenseThread.start();
        }

        // The reaper is started in every case, with or without a license file.
        logoutThread = new EloSessionLogoutThread();
        logoutThread.start();
    }

    @Override
    public void close() {
        // Allows use in try-with-resources; behaves exactly like destroy.
        destroy();
    }
    
    public File getAPITokenDbFile() {    	
    	return apiTokenDbFile;
    }
    public boolean hasAPITokenDb() {
    	// True only when apiTokenDb.json existed at construction time and was loaded.
    	if (this.tokenDb != null)
    		return true;
    	return false;
    }
    
    /**
     * Checks the license file against the licensee name reported by the connected server and
     * caches the resulting certificate. With no file and no cached certificate, it fails only when
     * EloGlobals reports the version as expired. Throws ServletException on a name mismatch or an
     * expired certificate.
     */
    private void verifyLicenseCertificate(ELOIXWrapper ixWrapper) throws Exception
    {
        if (licCertificate == null && licenseFile != null && licenseFile.isFile())
        {
            LicenseCertificateContainer container = LicenseCertificateContainer.load(licenseFile);

            // ----------------------------------------------------------------
            // License Name
            String licName = ixWrapper.getLicenseeName();
            // The name is cut first at a literal backslash-n sequence and then at a real newline,
            // so "Licensee A" followed by a newline and "Dept" compares as "Licensee A".
            int idx = licName.indexOf("\\n");
            if (idx >= 0)
                licName = licName.substring(0, idx);
            idx = licName.indexOf("\n");
            if (idx >= 0)
                licName = licName.substring(0, idx).trim();

            if (container.getPlainVersion().getLicensee().getName1().equals(licName) == false)
                throw new ServletException("Licensee name mismatch. Requires: " + licName);

            // ----------------------------------------------------------------
            // Crypted License
            String cryptedVersion = container.getCryptedVersion();
            // The encrypted part is read with the platform default charset and loaded with the
            // licensee name as key.
            ByteArrayInputStream is = new ByteArrayInputStream(cryptedVersion.getBytes());
            LicenseCertificate lc = LicenseCertificate.load(is, licName);

            // A validUntil of 0 or less means no expiry; otherwise it is compared with the current
            // time in milliseconds.
            if (lc != null && lc.getValidUntil() > 0 && lc.getValidUntil() < System.currentTimeMillis())
                throw new ServletException("License certificate is expired: " + lc.getValidUntil());

            // A null result leaves the cache empty, so the next call loads the file again.
            licCertificate = lc;
        }
        else if (licCertificate == null && EloGlobals.isExpired())
        {
            throw new ServletException("Version expired: " + EloGlobals.VALID_THROUGH);
        }
    }

    /**
     * Only "1" and "true", in any case, give true; any other non-empty text such as "yes" gives
     * false, and null or empty gives def.
     */
    protected final boolean parseBoolean(String val, boolean def)
    {
        if (val == null || val.length() == 0)
            return def;

        if (val.compareToIgnoreCase("1") == 0 || val.compareToIgnoreCase("true") == 0)
            return true;

        return false;
    }

    /**
     * Null or empty gives def; other text goes to Integer.parseInt, so "15" gives 15 and "abc"
     * throws NumberFormatException.
     */
    protected final int parseInteger(String val, int def)
    {
        if (val == null || val.length() == 0)
            return def;

        return Integer.parseInt(val);
    }

    /**
     * Signals shutdown, then destroys and removes every session while holding the lock, so no
     * lookup can return a session that is being torn down.
     */
    public void destroy()
    {
        shutdownFlag = true;
        synchronized (shutdownSignal)
        {
            // notify wakes one thread waiting on shutdownSignal; a thread that is not waiting at
            // that moment sees shutdownFlag at its next loop check.
            shutdownSignal.notify();
        }

        synchronized (syncObject)
        {
            Iterator<Map.Entry<String, EloSession>> it = sessionMap.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, EloSession> entry = it.next();
                entry.getValue().destroy();
            }

            sessionMap.clear();
        }
    }

    /**
     * Looks up java:comp/env/ plus paramName through JNDI; any failure, such as a missing entry,
     * no naming context or a non-String value, returns def.
     */
    public static final String getContextEnv(String paramName, String def)
    {
        String ret = def;
        try
        {
            javax.naming.Context context = new InitialContext();
            ret = (String) context.lookup("java:comp/env/" + paramName);
        }
        catch (Exception e)
        {
        }

        return ret;
    }

    public final File getLicenseFile()
    {
        return licenseFile;
    }

    /**
     * Lazily builds the single shared instance; the class-level lock stops two first callers from
     * creating two managers. ctx matters only on the first call and is ignored afterwards.
     */
    public static synchronized EloSessionManager getInstance(ServletContext ctx) throws Exception
    {
        if (singleton == null)
            singleton = new EloSessionManager(ctx, null);

        return singleton;
    }

    public static EloSessionManager getInstance(WebServiceContext wsContext) throws Exception
    {
    	// Takes the servlet context from the JAX-WS message context, so SOAP endpoints share the
    	// same manager as the servlets.
    	ServletContext ctx = (ServletContext)wsContext.getMessageContext().get(MessageContext.SERVLET_CONTEXT);
        return EloSessionManager.getInstance(ctx);
    }

    /**
     * Linear scan, ignoring case, over sessions that carry an API key. With generateNew and no
     * match, querySession(apiKey, true) treats the key as a token and may create a session. The
     * lock is released before that call, and querySession takes it again.
     */
    public EloSession findByApiKey(String apiKey, boolean generateNew) throws Exception
    {    
        EloSession ret = null;
        synchronized (syncObject)
        {
            Iterator<EloSession> itSessions = sessionMap.values().iterator();
            while (itSessions.hasNext())
            {
                EloSession session = itSessions.next();
                if (session.hasApiKey() && session.getApiKey().equalsIgnoreCase(apiKey))
                {
                    ret = session;
                    break;
                }
            }
        }
        if (ret == null && generateNew) {
        	ret = querySession(apiKey, true);
        }
        return ret;
    }
    
    /**
     * Compares ignoring case, unlike the SID path in querySession, which uses equals; returns null
     * when no session matches.
     */
    public EloSession findBySessionId(String sessionId)
    {
        EloSession ret = null;

        synchronized (syncObject)
        {
            Iterator<EloSession> itSessions = sessionMap.values().iterator();
            while (itSessions.hasNext())
            {
                EloSession session = itSessions.next();
                if (session.getSessionId().compareToIgnoreCase(sessionId) == 0)
                {
                    ret = session;
                    break;
                }
            }
        }

        return ret;
    }

    public ELOIXConfig getIxConfig()
    {
        return ixBaseConfig;
    }

    public File getLog4JFile()
    {
        return log4jFile;
    }

    public LicenseCertificate getLicenseCertificate()
    {
        return licCertificate;
    }

    public int getSessionTimeout()
    {
        return sessionIdleTimeInMinutes;
    }

    public Collection<EloSession> getSessions()
    {
        // Returns the map's live values view, which reflects later additions and removals.
        return sessionMap.values();
    }
    
    /**
     * Opens a connection for userName, impersonating that user when impersonateUsers is set,
     * checks the license and deny groups, and registers the session under userName. Its only
     * caller here is querySession, which holds syncObject around the call.
     */
    public EloSession newSession(String userName, String ticketId, boolean preAuthenticated) throws Exception
    {
        ELOIXWrapper ixWrapper = null;
        EloSession ret = null;

    	// querySession leaves preAuthenticated true only when neither a SID session nor a valid
    	// API token was found, so that case is reported as an invalid token or session id.
    	if (preAuthenticated) {
    		throw new ServletException("API token or session id " + userName + " is invalid");
    	}

        boolean isSuccess = false;
        try
        {
            EloSession session = EloSession.create();

            ELOIXConfig ixConfig = (ELOIXConfig) ixBaseConfig.clone();
            if (impersonateUsers && preAuthenticated == false)
                ixConfig.setRunAs(userName);
            ixConfig.setTicketId(ticketId);

            ixWrapper = new ELOIXWrapper(ixConfig);
            // checkConnection runs before the session is registered, so a failed logon throws here
            // and the finally block logs the wrapper out.
            ixWrapper.checkConnection();
            session.setIxWrapper(ixWrapper);
            session.setUserName(userName);

            verifyLicenseCertificate(ixWrapper);

            // A non-empty user is checked against denyUserGroups; a null or empty one runs as the
            // service account, which is accepted because allowEmptyUserName is true.
            if (userName != null && userName.length() != 0)
            {
                if (denyUserGroups != null && denyUserGroups.length > 0)
                {
                    boolean isMemberOfGroups = ixWrapper.isMemberOf(userName, denyUserGroups);
                    if (isMemberOfGroups)
                        throw new ServletException("User " + userName + " that is being logged on must not "
                                + "be a member of the following groups: " + String.join(", ", denyUserGroups));
                }
            }
            else
            {
                if (allowEmptyUserName == false)
                    throw new ServletException("Empty user name parameter is not allowed");
                else if (log.isInfoEnabled())
                    log.info("Running as service user (username is null)");
            }

            // HashMap accepts a null key, so a service-account session created for a null name is
            // stored and reused like any other.
            sessionMap.put(userName, session);
            ret = session;

            isSuccess = true;
        }
        finally
        {
            // Any exception after the wrapper was created logs it out, so a failed attempt leaves
            // no open connection and the unregistered session is dropped.
            if (isSuccess == false && ixWrapper != null)
            {
                ixWrapper.logout();
            }
        }

        return ret;
    }

    public EloSession querySession(String userName, HttpServletRequest req) throws Exception
    {
        // A request URL containing "/json/" counts as preauthenticated, so userName is read as a
        // SID-prefixed session id or an API token rather than a login name.
        String url = req.getRequestURL().toString();
        boolean isJSON = url.contains("/json/");
        return querySession(userName, isJSON);
    }

    public EloSession querySession(String userName, boolean preAuthenticated) throws Exception
    {
        return querySession(userName, preAuthenticated, null);
    }

    /**
     * Resolves userName to a session while holding syncObject. When preAuthenticated, a "SID"
     * prefix selects an existing session by id, and any other value is checked as an API token;
     * otherwise the name is looked up directly. Missing sessions are created by newSession, and
     * the returned session gets its activity time refreshed.
     */
    public EloSession querySession(String userName, boolean preAuthenticated, String ticketId) throws Exception
    {
        EloSession ret = null;

        synchronized (syncObject)
        {
        	String apiKey = null;
        	
            if (preAuthenticated)
            {
                if (userName == null || userName.length() == 0)
                    throw new Exception("Parameter userName is empty string or null");
                               
                if (userName.startsWith("SID")) {
	                // "SIDabc123" gives the session id "abc123", which is then matched
	                // case-sensitively.
	                String sessionId = userName.substring("SID".length());
	                for (EloSession session : sessionMap.values())
	                {
	                    if (session.getSessionId().equals(sessionId))
	                    {
	                        ret = session;
	                        break;
	                    }
	                }
                }
                else if (this.apiTokenDbFile != null && this.tokenDb != null)
                {
                	
                    // Only the first three characters of the token reach the log.
                    boolean isValidToken = this.tokenDb.verifyToken(userName);
                    if (log.isInfoEnabled())
                    	log.info("Trying to check API key [" + userName.substring(0, Math.min(3, userName.length())) + "...] ..."); 
                    
	                if (isValidToken) {
	                	APIToken token = this.tokenDb.getToken(userName);
	                    if (token != null) {
	                    	apiKey = userName;
	                    	userName = token.getUserName();
	                    	// The token's own user name replaces the token, and clearing
	                    	// preAuthenticated lets newSession impersonate that user.
	                    	preAuthenticated = false;
	                    	// Reuses a session already tagged with this key; the nested lock on
	                    	// syncObject is reentrant, so this call does not block.
	                    	ret = findByApiKey(apiKey, false);
	                    }
	                }
	                else if (log.isErrorEnabled())
	                	log.error("API key [" + userName.substring(0, Math.min(3, userName.length())) + "...] is invalid");    	
	            }
            }
            else
            {
                // User name present. Get/Create session for user name
                ret = sessionMap.get(userName);
            }

            if (ret == null) {
                ret = newSession(userName, ticketId, preAuthenticated);
                // Tagging the new session lets later calls with the same token find it through
                // findByApiKey instead of logging on again.
                if (apiKey != null)
                	ret.setApiKey(apiKey);
            }

            // The reaper measures idle time from this stamp, so each lookup keeps a session alive
            // for another full timeout period.
            ret.setLastActivity(System.currentTimeMillis());
        }

        return ret;
    }

    public String getLastLicenseExceptionMessage()
    {
        return lastLicenseExceptionMessage;
    }

    public void setLastLicenseExceptionMessage(String lastLicenseExceptionMessage)
    {
        this.lastLicenseExceptionMessage = lastLicenseExceptionMessage;
    }

    public String getKeyInTranslations()
    {
        return keyInTranslations;
    }

    public void setKeyInTranslations(String keyInTranslations)
    {
        this.keyInTranslations = keyInTranslations;
    }

    public String getKeyOutTranslations()
    {
        return keyOutTranslations;
    }

    public void setKeyOutTranslations(String keyOutTranslations)
    {
        this.keyOutTranslations = keyOutTranslations;
    }

    public String getTargetNamespace()
    {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace)
    {
        this.targetNamespace = targetNamespace;
    }

    public String[] getDenyUserGroups()
    {
        return denyUserGroups;
    }

    public void setDenyUserGroups(String[] denyUserGroups)
    {
        this.denyUserGroups = denyUserGroups;
    }

    public boolean isSoapDebugMode()
    {
        return soapDebugMode;
    }
}
