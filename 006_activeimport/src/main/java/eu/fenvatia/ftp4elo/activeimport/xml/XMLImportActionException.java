/*
 * An import failure that carries a code for the failing stage and a flag that tells whether the
 * failure is temporary. It can also carry the discovery result, which lists missing and found
 * files. The constructor sets the code and the flag, and both can be changed later.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

public class XMLImportActionException extends Exception {
    
    public enum ExceptionCode {
        DiscoverErrorTemporary,
        DiscoverErrorPermanent,
        CommitDocsError,
        ProcessError        
    }
    
    private static final long serialVersionUID = 23586631671937277L;

    public XMLImportActionException(String msg, boolean temporary, ExceptionCode code) {
        super(msg);
        this.temporary=temporary;
        this.code=code;        
    }
    
    private boolean temporary;
    private ExceptionCode code;
    /**
     * Stays null unless set; callers must check it before reading the missing-file lists.
     */
    private XMLDiscoverFilesInfo discoverInfo=null;
    
    public boolean isTemporary() {
        return temporary;
    }
    
    public void setTemporary(boolean temporary) {
        this.temporary=temporary;
    }
    
    public ExceptionCode getCode() {
        return code;
    }
    
    public void setCode(ExceptionCode code) {
        this.code=code;
    }

    public XMLDiscoverFilesInfo getDiscoverInfo() {
        return discoverInfo;
    }

    public void setDiscoverInfo(XMLDiscoverFilesInfo discoverInfo) {
        this.discoverInfo=discoverInfo;
    }
    
}
