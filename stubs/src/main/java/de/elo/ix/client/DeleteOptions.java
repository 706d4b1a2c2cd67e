/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Options of deleteSord. */
public class DeleteOptions {

    private boolean deleteFinally;

    public boolean isDeleteFinally() { return deleteFinally; }
    public void setDeleteFinally(boolean deleteFinally) { this.deleteFinally = deleteFinally; }
}
