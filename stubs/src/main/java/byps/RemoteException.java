/* Stand-in for the ELO client API, written from the callers (file-backed, see de.elo.ix.client.LocalRepository). */
package byps;

/** Error of a repository call; every call of the stand-in throws this type. */
public class RemoteException extends de.elo.utils.net.RemoteException {

    private static final long serialVersionUID = 1L;

    public RemoteException(String message) { super(message); }
    public RemoteException(String message, Throwable cause) { super(message, cause); }
}
