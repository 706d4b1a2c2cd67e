/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Result of a login. */
public class LoginResult {

    private UserInfo user;

    public UserInfo getUser() { return user; }
    public void setUser(UserInfo user) { this.user = user; }
}
