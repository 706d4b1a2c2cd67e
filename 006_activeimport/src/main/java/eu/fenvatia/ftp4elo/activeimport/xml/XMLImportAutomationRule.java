/*
 * Holds a document mask plus work and error folder IDs, all null until set.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

public class XMLImportAutomationRule {
    private String docMask=null;
    private String workFolderId=null;
    private String errorFolderId=null;
    
	public String getDocMask() {
		return docMask;
	}
	
	public void setDocMask(String docMask) {
		this.docMask = docMask;
	}
	
	/**
	 * The parent-folder accessors read and write the workFolderId field.
	 */
	public String getParentFolderId() {
		return workFolderId;
	}
	
	public void setParentFolderId(String workFolderId) {
		this.workFolderId = workFolderId;
	}
	
	public String getErrorFolderId() {
		return errorFolderId;
	}
		
	public void setErrorFolderId(String errorFolderId) {
		this.errorFolderId = errorFolderId;
	}
      
}
