/* Stand-in for the ELO client API, written from the callers (file-backed, see de.elo.ix.client.LocalRepository). */
package de.elo.security;

/** API token: the token text and the user it logs in as. */
public class APIToken {

    private String token;
    private String userName;

    public String getToken() { return token; }
    public String getUserName() { return userName; }
}
