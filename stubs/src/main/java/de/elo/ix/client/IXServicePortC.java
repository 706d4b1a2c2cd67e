/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Constants of the service, reached through IXConnection.getCONST(). */
public class IXServicePortC {

    private final SordC sord = new SordC();
    private final EditInfoC editInfo = new EditInfoC();
    private final KeywordC keyword = new KeywordC();
    private final LockC lock = new LockC();

    public SordC getSORD() { return sord; }
    public EditInfoC getEDIT_INFO() { return editInfo; }
    public KeywordC getKEYWORD() { return keyword; }
    public LockC getLOCK() { return lock; }
}
