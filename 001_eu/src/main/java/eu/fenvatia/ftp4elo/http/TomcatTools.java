/*
 * Builds Tomcat login and security-constraint objects for the embedded server. The three factory
 * methods differ only in the auth method name they set. createSecurityConstraint turns a servlet
 * path into a URL pattern and binds it to the given roles.
 */
package eu.fenvatia.ftp4elo.http;

import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;

public class TomcatTools {
    public static final String BASIC_AUTH_METHOD = "BASIC";
    public static final String CLIENT_CERT_AUTH_METHOD = "CLIENT-CERT";
    public static final String API_TOKEN_AUTH_METHOD = "APITOKEN";
    public static final String COMBINED_AUTH_METHOD = "COMBINED";

    public static LoginConfig createBasicLoginConfig() {
        LoginConfig config = new LoginConfig();
        config.setAuthMethod(TomcatTools.BASIC_AUTH_METHOD);
        return config;
    }

    public static LoginConfig createCombinedLoginConfig() {
        LoginConfig config = new LoginConfig();
        config.setAuthMethod(TomcatTools.COMBINED_AUTH_METHOD);
        return config;
    }

    public static LoginConfig createPKILoginConfig() {
        LoginConfig config = new LoginConfig();
        config.setAuthMethod(TomcatTools.CLIENT_CERT_AUTH_METHOD);
        return config;

    }


    public static SecurityConstraint createSecurityConstraint(String path, String[] requiredRoles, String displayName, String secCollectionName) {
        if (!path.contains(".") && !path.endsWith("/*")) {
            if (!path.endsWith("/")) path += "/";
            path += "*";
        }

        boolean requireSsl = false;
        SecurityConstraint securityConstraint = new SecurityConstraint();
        securityConstraint.setDisplayName(displayName);

        // Each constraint carries exactly one collection holding the single pattern.
        SecurityCollection securityCollection = new SecurityCollection(secCollectionName, "");
        securityCollection.addPattern(path);
        securityConstraint.addCollection(securityCollection);

        // A null role array throws a NullPointerException here, and an empty array adds no roles.
        for (String role : requiredRoles) {
            securityConstraint.addAuthRole(role);
        }
        // Marks the constraint as requiring authorization, so only the roles added above are
        // granted access.
        securityConstraint.setAuthConstraint(true);
        if (requireSsl) securityConstraint.setUserConstraint("CONFIDENTIAL");
        return securityConstraint;
    }
}
