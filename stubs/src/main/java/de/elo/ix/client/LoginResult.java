/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Result of a login. */
public class LoginResult {

    private UserInfo user;
    private ClientInfo clientInfo;

    public UserInfo getUser() { return user; }
    public void setUser(UserInfo user) { this.user = user; }
    /** The session's client info; its ticket logs in again through IXConnFactory.createFromTicket. */
    public ClientInfo getClientInfo() { return clientInfo; }
    public void setClientInfo(ClientInfo clientInfo) { this.clientInfo = clientInfo; }
}
