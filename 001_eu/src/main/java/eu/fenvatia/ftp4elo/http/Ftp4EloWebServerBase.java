/*
 * Provides the shared setup for the embedded web server: the role lists, the lookup of a base
 * directory, and the registration of each servlet the daemon exposes over HTTP. Subclasses perform
 * the actual registration through the abstract four-argument addServlet. initServlets calls that
 * method once per endpoint, passing the role list that guards it. The settings, config and
 * ftpDaemon fields are read by these methods, so they are set before getBaseDir or initServlets is
 * called.
 */
package eu.fenvatia.ftp4elo.http;

import eu.fenvatia.datagateway.DataGateway;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.servlet.ConfigFileServlet;
import eu.fenvatia.ftp4elo.servlet.Ftp4EloServlet;
import eu.fenvatia.ftp4elo.servlet.RemoteControlServlet;
import eu.fenvatia.ftp4elo.servlet.StatusMonitorServlet;
import eu.fenvatia.ftp4elo.servlet.XMLImportServlet;
import eu.fenvatia.servlet.filetransfer.FileTransferServlet;

import jakarta.servlet.Servlet;

import java.util.ArrayList;

public abstract class Ftp4EloWebServerBase implements IJavaWebServer {
    /**
     * A role may appear in several of these lists, as admin does; getAllRoles collapses the
     * duplicates.
     */
    protected String[] adminRoles = { "admin", "manager", "remoteControl" };
    protected String[] configRoles = { "admin", "manager", "configReader" };
    protected String[] dataRoles = { "dataReader", "dataWriter", "admin" };
    protected String[] eloSoapUserRole = { "eloSoapUser" };
    protected String[] xmlImporterRole = { "xmlImporter" };
    protected String[] rfcCallerRole = { "rfcCaller" };
    
    protected HttpServerSettings settings;
    protected ELOFtpConfig config = null;
    protected ELOFtpDaemonImpl ftpDaemon;

    public void addServlet(String path, Servlet servlet, String servName) {
    	
        // Passes null as the role list, so the subclass decides what an unguarded servlet means.
        addServlet(path, servlet, servName, null);
    }

    public abstract void addServlet(String path, Servlet servlet, String servName, String[] requiredRoles);

    public String getBaseDir() {

        // An empty or missing server root falls back to the tmp environment variable, then to
        // temp; if both are unset, the result is null.
        String ret = settings.getServerRoot();
        if (ret == null || ret.length() == 0) {
            String tmpDir = System.getenv("tmp");
            if (tmpDir == null || tmpDir.length() == 0) tmpDir = System.getenv("temp");

            ret = tmpDir;
        }

        return ret;

    }

    public String[] getAllRoles() {
        // Roles are kept in first-seen order, and each role is added only once, so admin, which
        // appears in three lists, is returned a single time.
        ArrayList<String> ret = new ArrayList<>();

        for (String[] roleList : new String[][] { adminRoles, configRoles, dataRoles, eloSoapUserRole, xmlImporterRole, rfcCallerRole }) {
            for (String role : roleList)
                if (!ret.contains(role)) ret.add(role);
        }

        return ret.toArray(new String[0]);
    }

    protected void initServlets() {
        addServlet("/start", new Ftp4EloServlet(), null, adminRoles);
        addServlet("/xmlimport", new XMLImportServlet(this.config, ftpDaemon), null, xmlImporterRole);
        addServlet("/config.zip", new ConfigFileServlet(this.config), null, configRoles);
        addServlet("/status/*", new StatusMonitorServlet(this.config), null, adminRoles);
        addServlet("/remotecontrol/*", new RemoteControlServlet(this.config), null, adminRoles);
        addServlet("/sdg/sdg", new DataGateway(config.getConfDir().toString()), null, dataRoles);

        if (config != null) {
            for (ImportDir idir : config.importdirs()) {

                String servName = "fileTransfer" + idir.getAlias();
                String transferPath = "/transfer/" + idir.getAlias();
		        String transferUserName = config.getHttpServerSettings().getUserName();
		        String transferPass = config.getHttpServerSettings().getPassword();
		        
		        addServlet(transferPath+"/*", new FileTransferServlet(idir.getPath(), transferPath),servName, dataRoles);

            }
        }

    }
}
