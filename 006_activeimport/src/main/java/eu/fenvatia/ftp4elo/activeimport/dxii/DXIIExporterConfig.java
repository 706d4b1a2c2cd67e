/*
 * Holds the settings for one DXIIExporter: where stack folders are written, how their names and
 * stack headers are built, and which trigger file extension is used. Values are plain mutable
 * fields that the exporter reads at each step, so a setter called between exports changes the next
 * stack. The only derived value is the exchange directory. When no exchange directory is set, it
 * falls back to a path under the install directory taken from the SF_INSTALL_DIR environment
 * variable.
 */
package eu.fenvatia.ftp4elo.activeimport.dxii;

import java.io.File;

public class DXIIExporterConfig {

	/**
	 * When null, getExchangeDir derives the directory. The export action always sets it to the
	 * import directory path.
	 */
	private String exchangeDir = null;
	/**
	 * Per-document value that the export action sets before each export. When non-empty, it is
	 * lowercased into the folder name and uppercased into the $RecipientNo stack attribute.
	 */
	private String mandatory = null;
	/**
	 * Category and subSystem default to Invoice and go into the STACK header. subSystem also names
	 * one level of the derived exchange directory.
	 */
	private String category = "Invoice";
	private String subSystem = "Invoice";
	/**
	 * File name of the stack XML inside each stack folder.
	 */
	private String xmlFileName = "import.xml";
	/**
	 * Appended after a dot to the stack folder path to name the trigger file. The exporter's
	 * collision check also tests this name.
	 */
	private String triggerFileExt = "SF_IMPORT_START";
	/**
	 * Adds _<archive name> as the last part of the folder name.
	 */
	private boolean appendArchiveName = true;
	private boolean queryReceiptDate = false;
	private String groupNameStackID = null;
	private String groupNameReceiptDate = null;
	private String docMaskName = null;
	private String docXtractorPath = null;
	private boolean makePageCount = false;
	/**
	 * Adds the running stack counter after the timestamp, so folders created within the same
	 * second differ even before the collision check.
	 */
	private boolean stackPerDocument = false;
	private boolean writeStack = false;
	private String workflowTemplateName = null;
	private boolean useFolder = false;
	private String archiveTargetPath = null;
	private String importDir = null;
	
	// optional string appended to the mandatory name
	private String mandatorySuffix = null;
	
	
	public DXIIExporterConfig() {
		// Null when the variable is unset. getExchangeDir then returns the explicit exchange
		// directory, or null if none is set.
		this.docXtractorPath = System.getenv("SF_INSTALL_DIR");
	}
	
	public String getMandatory() {
		return mandatory;
	}

	public void setMandatory(String mandatory) {
		this.mandatory = mandatory;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSubSystem() {
		return subSystem;
	}

	public void setSubSystem(String subSystem) {
		this.subSystem = subSystem;
	}

	public String getXmlFileName() {
		return xmlFileName;
	}

	public void setXmlFileName(String xmlFileName) {
		this.xmlFileName = xmlFileName;
	}

	public String getTriggerFileExt() {
		return triggerFileExt;
	}

	public void setTriggerFileExt(String triggerFileExt) {
		this.triggerFileExt = triggerFileExt;
	}

	public String getExchangeDir() {
		
		String ret = exchangeDir;
		
		if (exchangeDir == null && docXtractorPath != null) {
			// For example, install path /opt/sf and subSystem Invoice give
			// /opt/sf/Invoice/Exchange on a Unix-style file system.
			ret = new File(new File(new File(docXtractorPath),subSystem),"Exchange").toString();
		}
		
		return ret;
	}

	public void setExchangeDir(String exchangeDir) {
		this.exchangeDir = exchangeDir;
	}

	public boolean isAppendArchiveName() {
		return appendArchiveName;
	}

	public void setAppendArchiveName(boolean appendArchiveName) {
		this.appendArchiveName = appendArchiveName;
	}

	public boolean isQueryReceiptDate() {
		return queryReceiptDate;
	}

	public void setQueryReceiptDate(boolean queryReceiptDate) {
		this.queryReceiptDate = queryReceiptDate;
	}

	public String getGroupNameStackID() {
		return groupNameStackID;
	}

	public void setGroupNameStackID(String groupNameStackID) {
		this.groupNameStackID = groupNameStackID;
	}

	public String getDocMaskName() {
		return docMaskName;
	}

	public void setDocMaskName(String docMaskName) {
		this.docMaskName = docMaskName;
	}

	public String getDocXtractorPath() {
		return docXtractorPath;
	}

	public void setDocXtractorPath(String docXtractorPath) {
		this.docXtractorPath = docXtractorPath;
	}

	public boolean isMakePageCount() {
		return makePageCount;
	}

	public void setMakePageCount(boolean makePageCount) {
		this.makePageCount = makePageCount;
	}

	public boolean isStackPerDocument() {
		return stackPerDocument;
	}

	public void setStackPerDocument(boolean stackPerDocument) {
		this.stackPerDocument = stackPerDocument;
	}

	public boolean isWriteStack() {
		return writeStack;
	}

	public void setWriteStack(boolean writeStack) {
		this.writeStack = writeStack;
	}

	public String getWorkflowTemplateName() {
		return workflowTemplateName;
	}

	public void setWorkflowTemplateName(String workflowTemplateName) {
		this.workflowTemplateName = workflowTemplateName;
	}

	public boolean isUseFolder() {
		return useFolder;
	}

	public void setUseFolder(boolean useFolder) {
		this.useFolder = useFolder;
	}

	public String getGroupNameReceiptDate() {
		return groupNameReceiptDate;
	}

	public void setGroupNameReceiptDate(String groupNameReceiptDate) {
		this.groupNameReceiptDate = groupNameReceiptDate;
	}

	public String getArchiveTargetPath() {
		return archiveTargetPath;
	}

	public void setArchiveTargetPath(String archiveTargetPath) {
		this.archiveTargetPath = archiveTargetPath;
	}

	public String getImportDir() {
		return importDir;
	}

	public void setImportDir(String importDir) {
		this.importDir = importDir;
	}

	public String getMandatorySuffix() {
		return mandatorySuffix;
	}

	public void setMandatorySuffix(String mandatorySuffix) {
		this.mandatorySuffix = mandatorySuffix;
	}
}
