/* Stand-in for the ELO client API, written from the callers (file-backed, see de.elo.ix.client.LocalRepository). */
package de.elo.utils.net;

/** Error of a repository call (base of byps.RemoteException). */
public class RemoteException extends java.rmi.RemoteException {

    private static final long serialVersionUID = 1L;

    public RemoteException(String message) { super(message); }
    public RemoteException(String message, Throwable cause) { super(message, cause); }
}
