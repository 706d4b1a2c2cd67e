/*
 * Starts an embedded Tomcat from the HTTP settings of an ELOFtpConfigStore, with up to three
 * connectors (plain HTTP, SSL and proxy). It also sets up a credential realm with combined
 * API-token and basic authentication when a credential store exists. serve builds the whole server
 * and stores it in the tomcat field just before super.initServlets runs, because addServlet needs
 * both tomcat and mainContext to be set. stop shuts the instance down and clears that field.
 * Startup failures are logged rather than thrown, so callers get no signal that the server is not
 * running.
 */
package eu.fenvatia.ftp4elo.http;

import eu.fenvatia.ftp4elo.ELOFtpConfigStore;
import eu.fenvatia.ftp4elo.ELOFtpDaemonImpl;
import eu.fenvatia.ftp4elo.security.APITokenAuthenticator;
import eu.fenvatia.ftp4elo.security.CombinedAuthenticator;
import eu.fenvatia.ftp4elo.security.CredentialStore;
import eu.fenvatia.ftp4elo.security.CredentialStoreRealm;
import eu.fenvatia.ftp4elo.security.UserCredential;

import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ErrorReportValve;
import org.apache.http.util.TextUtils;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The config, ftpDaemon and settings fields, along with adminRoles, getAllRoles and initServlets,
 * come from Ftp4EloWebServerBase.
 */
public class Ftp4EloTomcatServer extends Ftp4EloWebServerBase {
    protected Logger log = LoggerFactory.getLogger(Ftp4EloTomcatServer.class);

    /**
     * Assigned in serve just before the servlets are initialised and cleared by a successful stop;
     * while it is null, addServlet throws.
     */
    private Tomcat tomcat;
    private ELOFtpConfigStore configStore;
    /**
     * The root context (path "") created in serve; addServlet adds servlet mappings and security
     * constraints to it.
     */
    private Context mainContext;
    /**
     * Non-null only when serve finds or creates a credential store, and that decides whether
     * authentication is installed.
     */
    private CredentialStoreRealm realm = null;


    /**
     * Only stores references; nothing is bound or started until start or serve is called.
     */
    public Ftp4EloTomcatServer(ELOFtpConfigStore configStore, ELOFtpDaemonImpl ftpDaemon) {
        this.configStore = configStore;
        this.config = configStore.getConfig();
        this.ftpDaemon = ftpDaemon;
        this.settings = configStore.getConfig().getHttpServerSettings();
    }

    public static void main(String[] args) {
        Tomcat tc = new Tomcat();
        tc.setBaseDir("c:\\temp");

        tc = null;
    }

    /**
     * Builds connectors, realm, context, servlets and error handling in that order, then starts
     * Tomcat and returns without waiting.
     */
    public void serve() {
        try {
            if (log.isInfoEnabled()) log.info("Starting tomcat web server ...");
            Tomcat tc = new Tomcat();
            tc.setBaseDir(getBaseDir());

            if (log.isInfoEnabled()) log.info("Starting tomcat in base dir " + getBaseDir());

            // Parallel arrays indexed by connector role: 0 is plain HTTP, 1 is SSL and 2 is the
            // proxy connector; the loop index alone decides which role a slot has.
            Boolean[] connectorsEnabled = new Boolean[] {settings.getHttpConnectorEnabled(), settings.getSslConnectorEnabled(), settings.getProxyPortEnabled()};
            Integer[] ports = new Integer[] {settings.getPort(), settings.getSslPort(), settings.getProxyPort()};

            // Default HTTP port
            if (ports[0] == null || ports[0] == 0) ports[0] = 8040;

            // Counts connectors actually installed; the first one reuses Tomcat's default
            // connector, later ones are created and added to the service.
            int connectorIndex = 0;
            // Enable / Add all configured connectors
            boolean sslPortInstalled = false;

            if (log.isInfoEnabled()) log.info("Before installing connectors ...");

            for (int i = 0; i < connectorsEnabled.length; i++) {
                Connector conn = null;

                boolean isHttpPort = (i == 0);
                boolean isSSLPort = (i == 1);
                boolean isProxyPort = (i == 2);
                // the SSL connector needs a key store, the proxy connector the SSL port it stands for
                boolean isSSLConfigOk = isSSLPort && !TextUtils.isEmpty(settings.getKeyStoreFile());
                boolean isProxyConfigOk = isProxyPort && ports[1] != null;

                // A null enable flag is treated the same as false.
                if (connectorsEnabled[i] != null && connectorsEnabled[i]) {
                    // A missing port is derived from the HTTP port, e.g. with HTTP port 8040 the
                    // SSL port becomes 8043 and the proxy port 8049.
                    if (ports[i] == null) {
                        if (i == 0) {
                            ports[0] = 8040;
                        } else if (i == 1) {
                            ports[i] = ports[0] + 3;
                        } else if (i == 2) {
                            ports[i] = ports[0] + 9;
                        } else continue;
                    }

                    if (ftpDaemon.getPortOffset() != null) {
                        ports[0] += ftpDaemon.getPortOffset();
                        if (ports[1] != null) ports[1] += ftpDaemon.getPortOffset();
                        if (ports[2] != null) ports[2] += ftpDaemon.getPortOffset();
                    }

                    if (log.isInfoEnabled()) log.info("Installing HTTP server on ports " + ports[0] + ", " + ports[1] + ", " + ports[2]);

                    // An enabled SSL connector without a key store file, or a proxy connector
                    // without an SSL port, is skipped without a log entry, and connectorIndex is
                    // not advanced.
                    if ((!isSSLPort || isSSLConfigOk) && (!isProxyPort || isProxyConfigOk)) {
                        // add connectors

                        if (connectorIndex == 0) conn = tc.getConnector();
                        else {
                            conn = new Connector();
                            tc.getService().addConnector(conn);
                        }

                        conn.setPort(ports[i]);
                        // Every installed connector gets the same limits: 1000 request parameters,
                        // 1000 threads, 20 s connection timeout and 64 KiB headers.
                        conn.setMaxParameterCount(1000);
                        conn.setProperty("maxThreads", "1000");
                        conn.setProperty("protocol", "HTTP/1.1");
                        conn.setProperty("connectionTimeout", "20000");
                        conn.setProperty("maxHttpHeaderSize", "65536");

                        if (i == 0) {
                            if (log.isInfoEnabled()) log.info("Enabling HTTP Connector on port " + ports[i]);

                            // Compression is enabled only on the plain HTTP connector, for
                            // responses of at least 2048 bytes.
                            conn.setProperty("compression", "on");
                            conn.setProperty("compressionSize", "2048");
                        }

                        if (isSSLPort) {
                            conn.setSecure(true);
                            conn.setProperty("SSLEnabled", "true");
                            SSLHostConfig sslHostConfig = new SSLHostConfig();
                            // The certificate is loaded from the configured key store file with
                            // its password; the key type is left UNDEFINED.
                            SSLHostConfigCertificate cert = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
                            cert.setCertificateKeystoreFile(settings.getKeyStoreFile());
                            cert.setCertificateKeystorePassword(settings.getKeyStorePassword());
                            sslHostConfig.addCertificate(cert);
                            conn.addSslHostConfig(sslHostConfig);
                            sslPortInstalled = true;
                        }

                        if (isProxyPort) {
                            // With a proxy port and name set, Tomcat reports that SSL port and
                            // proxy name as the server port and name of requests on this
                            // connector.
                            conn.setEnableLookups(false);
                            conn.setProxyPort(ports[1]);
                            conn.setProxyName(settings.getProxyName());
                        }

                        // Both the SSL and the proxy connector report the https scheme, so
                        // generated URLs point to the secure port.
                        if (i > 0) conn.setScheme("https");

                        connectorIndex++;
                    }
                } else {
                    if (log.isInfoEnabled()) log.info("Tomcat connector #" + i + " is disabled.");
                }
            }

            if (log.isInfoEnabled()) log.info("Installed " + connectorIndex + " connectors");

            tc.getEngine().setName("Catalina");
            tc.getEngine().setDefaultHost("localhost");

            File catHome = tc.getHost().getCatalinaHome();
            File catBase = tc.getHost().getCatalinaBase();

            if (log.isInfoEnabled()) log.info("Catalina-Home: " + catHome.toString());
            if (log.isInfoEnabled()) log.info("Catalina-Base: " + catBase.toString());

            // Create new credential store if necessary

            if (configStore.getCredentials() == null) {
                // A new empty store is created only when an admin user name is configured; without
                // one, realm stays null and authentication is not installed.
                if (!TextUtils.isEmpty(settings.getUserName())) {
                    if (log.isInfoEnabled()) log.info("Creating new empty credential store for admin user ...");

                    configStore.setCredentials(new CredentialStore());
                }

            } else {
                if (log.isInfoEnabled()) {
                    log.info("Using existing credential store [Total numbers]");
                    log.info("User-Credentials: " + configStore.getCredentials().getUserCredentials().size());
                    log.info("API-Keys: " + configStore.getCredentials().getApiKeys().size());
                    log.info("Trusted-Hosts: " + configStore.getCredentials().getTrustedHosts().size());
                }

            }

            if (configStore.getCredentials() != null) {
                // Add specified http settings as admin user
                if (!TextUtils.isEmpty(settings.getUserName())) {
                    // An existing user with the same name is left untouched, so a changed password
                    // in the HTTP settings does not replace the stored one.
                    UserCredential userCred = configStore.getCredentials().getUserCredentials().getByName(settings.getUserName());

                    if (userCred == null) {
                        if (log.isInfoEnabled()) log.info("Registering admin user from HTTP settings " + settings.getUserName());
                        configStore.getCredentials().registerCredential(settings.getUserName(), settings.getPassword(), Arrays.asList(adminRoles));
                    } else {
                        log.info("Admin user from HTTP settings already registered: " + settings.getUserName());
                    }
                }

                // The realm is set on the engine, so every host and context authenticates against
                // the credential store.
                realm = new CredentialStoreRealm(configStore.getCredentials());
                tc.getEngine().setRealm(realm);
            }

            // The root context uses the Catalina home directory as its document base.
            String docBase = catHome.getAbsolutePath();
            mainContext = tc.addContext("", docBase);

            // #########################################
            // AUTHENTICATION
            // #########################################
            if (realm != null) {
                if (log.isInfoEnabled()) log.info("Installing credential realm in Tomcat ...");

                // Every role known to the base class is declared, so constraints added later in
                // addServlet can refer to any of them.
                for (String role : this.getAllRoles()) {
                    if (log.isInfoEnabled()) log.info("Installing role " + role);

                    mainContext.addSecurityRole(role);
                }

                mainContext.setLoginConfig(TomcatTools.createCombinedLoginConfig());
                // The valve combines an API-token authenticator built on the same credential store
                // with Tomcat's BasicAuthenticator.
                mainContext.getPipeline().addValve(new CombinedAuthenticator(new APITokenAuthenticator(configStore.getCredentials()), new BasicAuthenticator()));

            } else {
                if (log.isWarnEnabled()) {
                    log.warn("Authentication disabled. No credential store configured. Setting up authenticationless server");
                    log.warn("Create a credential store through ConfigTool, or specify an administrative user");
                    log.warn("HTTP will show 403 forbidden for most servlets");
                }
            }

            // Must happen before initServlets, because addServlet throws while tomcat is null.
            tomcat = tc;

            super.initServlets();

            // A null development flag counts as off, so the hardened setup is the default.
            if (settings.getDevelopmentMode() != null && settings.getDevelopmentMode()) {
                if (log.isWarnEnabled()) log.warn("Development mode is on. Turn off for production (will deliver version information to callers)");
            } else {
                if (log.isInfoEnabled()) log.info("Setting up hardened configuration");

                Host host = tc.getHost();
                ErrorReportValve valve = new ErrorReportValve();
                // Error pages then carry neither the exception report nor the server version.
                valve.setShowReport(false);
                valve.setShowServerInfo(false);
                host.getPipeline().addValve(valve);
            }

            // Tomcat.start does not block; requests are served on Tomcat's own threads after serve
            // returns.
            tc.start();

            // We do not wait for the server to stop
            if (log.isInfoEnabled()) log.info("Tomcat engine started");
        } catch (LifecycleException | NoSuchAlgorithmException ex) {
            // If start itself fails, tomcat is already assigned, so a later stop will still try to
            // stop that instance.
            if (log.isErrorEnabled()) log.error("Error starting embedded tomcat web server: ", ex);
        } catch (Exception ex) {
            if (log.isErrorEnabled()) log.error("General exception starting embedded tomcat web server: ", ex);
        }
       
        catch (Error e) {
            // Errors are caught too, so even a failure inside Tomcat's startup never leaves serve.
            if (log.isErrorEnabled()) log.error("General error starting embedded tomcat web server: ", e);
        }
    	
    }

    @Override
    public void start() {
        // Delegates to serve, so start also returns immediately and reports failures only through
        // the log.
        serve();
    }

    /**
     * Does nothing if the server was never built or has already been stopped; if stopping fails
     * the field is kept, so stop can be called again.
     */
    public void stop() {
        if (this.tomcat != null) {
            try {
                tomcat.stop();
                this.tomcat = null;
            } catch (LifecycleException ex) {
                if (log.isErrorEnabled()) log.error("Error stopping embedded tomcat web server: ", ex);
            }
        }
    }

    @Override
    public void addServlet(String path, Servlet servlet, String servName, String[] requiredRoles) {
        // Precondition: serve must have reached the point where tomcat is assigned, and stop must
        // not have cleared it.
        if (this.tomcat == null) throw new NullPointerException("Tomcat instance not yet saved in class or already disposed");

        try {
            // Name lookup order is the given name, then the HttpServlet's own name, then the class
            // name; an exception from getServletName leaves the name null.
            if (servName == null && servlet instanceof HttpServlet) {
                try {
                    servName = ((HttpServlet) servlet).getServletName();
                } catch (Exception ex) {

                }
            }
            if (servName == null || servName.length() == 0) servName = servlet.getClass().getName();

            // Registers the servlet in the context with path "", which is mainContext.
            tomcat.addServlet("", servName, servlet);
            if (requiredRoles != null && requiredRoles.length > 0) {
                if (log.isInfoEnabled()) log.info("Installing security constraint for " + path + "(Roles: " + String.join(", ", requiredRoles) + ")");

                // The collection name is derived from the servlet name, so each servlet gets its
                // own constraint collection.
                String secCollName = "sec_coll_" + servName;
                SecurityConstraint constraint = TomcatTools.createSecurityConstraint(path, requiredRoles, "Authentication for " + servName, secCollName);
                mainContext.addConstraint(constraint);
            }
            // Servlets without required roles are mapped with no constraint, so access to them
            // depends only on the combined authenticator valve.
            mainContext.addServletMappingDecoded(path, servName);

            if (log.isInfoEnabled()) log.info("Installed servlet " + servlet + " / " + servName + " on path " + path);
        } catch (Exception ex) {
            // Only the message is logged and nothing is rethrown, so a caller cannot tell whether
            // the servlet was installed.
            if (log.isErrorEnabled()) log.error("Error installing servlet " + servName + ": " + ex.getMessage());
        }
    }
}
