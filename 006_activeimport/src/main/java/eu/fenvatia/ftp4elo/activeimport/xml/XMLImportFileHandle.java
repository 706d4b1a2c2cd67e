package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.elo.easyapi.ELOIXExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds file handle data processed within the import
 * engine
 */
public class XMLImportFileHandle {

	protected Logger logger = LoggerFactory.getLogger(XMLImportFileHandle.class);
	
	/**
	 * default constructor
	 */
	public XMLImportFileHandle() {
		
	}
	
	/**
	 * constructor 
	 * @param ctx XMLImportContext - the import context which is used to get the rule context
	 */
	public XMLImportFileHandle(XMLImportContext ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * import context
	 */
	private XMLImportContext ctx;
	
	/**
	 * internal file name
	 */
	private String name;
	/**
	 *  internal file object
	 */
	private File file;
	
	/**
	 * internal meta data handle
	 */
	private XMLMetaDocument[] metaDocument;
	
	/**
	 * temporary log file which is renamed after importing a file(error cases)
	 */
	private File oldLogFile;
	/**
	 * new name for log file
	 */
	private File newLogFile;
	
	/**
	 * If an exception occurs all further general exceptions will be caught
	 * and added to this member
	 * see also error member
	 */
	private Exception exception;

	/**
	 * If an error occurs
	 * it will be caught and added to this member
	 * see also exception member
	 */
	private Error error;
	
	/**
	 * contains object id
	 */
	private String objectId;

	/**
	 * contains id of workflow to be started on import of file
	 */
	private String workflowId;
	
	/**
	 * Uses ".err" as the extension that is appended and removed again when the log file name is
	 * derived.
	 */
	public void executeErrorAction() {
		executeErrorAction(".err");
	}
	
	
	/**
	 * @param extension to use by error action (default is .err)
	 */
	public void executeErrorAction(String extension) {
		XMLImportAutomationRule rule;
		if(file != null) {
			// The default error name keeps the full original name and appends the extension, for
			// example "a.xml" becomes "a.xml.err".
			String errFileName = file.getName()+extension;
			if(ctx!=null && ctx.ImportRule!=null && ctx.ImportRule.hasErrFileName()) {
				try {
					// The configured error file name is only used when it is an expression.
					// Otherwise a warning is logged and the default name is kept.
					if(!ELOIXExpressionParser.isExpression(ctx.ImportRule.getErrFileName()))
						throw new Exception("Error file name must be an expression");
					// The expression is evaluated against the context dictionary, so it can use
					// the flow variables of the current file.
					errFileName = ExpressionUtils.convertToString(ctx.ExpressionParser.eval(ctx.ImportRule.getErrFileName(), ctx.Dic));
				}
				catch(Exception ex) {
					logger.warn("Error building error file name from expression: ",ex);
				}
			}
			// only add the extension if necessary
			if(!errFileName.toLowerCase().endsWith(extension))
				errFileName +=extension;
			// The error file always stays in the directory of the source file. Only the name
			// changes.
			File errFile = new File(file.getParentFile(),errFileName);
			// check if error file already exists and rename it
			if(errFile.isFile()) {
				// When an error file of that name already exists, a timestamp suffix is added so
				// the earlier error file is not overwritten.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				String baseName, ext;
				baseName = errFile.getName();
				Date dat = new Date();
				// This holds the part before the first dot, not the extension. It is appended
				// after the timestamp, so "a.xml.err" becomes "a.xml.err_20240101120000a".
				if(baseName.contains(".")) 
					ext = baseName.substring(0, baseName.indexOf("."));
				else
					ext = "";
				baseName +="_"+sdf.format(dat);
				baseName += ext;
				
				errFile = new File(errFile.getParentFile(),baseName);
			}
			// The message is only built when info logging is enabled.
			if(logger.isInfoEnabled())
				logger.info("Renaming file "+file.getName()+" -->  "+errFile.getName());
			
			// rename the file
			file.renameTo(errFile);
			
			// remember following log file operations
			String logFileName1 = file.getName()+".log";
			// Only the literal ".err" is stripped. For any other extension, the log name keeps
			// that extension before ".log".
			String logFileName2 = errFile.getName().replace(".err","")+".log";
			// A log rename is only scheduled when the names differ, ignoring case. renameLogFile
			// acts on these two fields later.
			if(!logFileName1.equalsIgnoreCase(logFileName2)) {
				oldLogFile = new File(file.getParent(),logFileName1);
				newLogFile = new File(file.getParent(),logFileName2);
			}	
		}
		else {
			// With no file object, ctx must not be null here, or this line throws a
			// NullPointerException.
			rule = ctx.AutomationRule;
		}
	}

	/**
	 * renames log file if there is one and its name differs from the
	 * name of the error file
	 */
	public void renameLogFile() {
		// Does nothing unless executeErrorAction has scheduled a rename and the old log file
		// exists as a regular file.
		if(oldLogFile != null && newLogFile != null) {
			if(oldLogFile.isFile()) {
				logger.info("Renaming log file "+this.oldLogFile.getName()+" --> "+this.newLogFile.getName());
				oldLogFile.renameTo(newLogFile);
			}
		}
	}
	
	/**
	 * @return file path, or the name if there is no file object
	 */
	public String getPath() {
		if(file != null)
			return file.getPath();
		// This may still be null when neither a name nor a file has been set.
		return this.getName();
	}
	
	/**
	 * returns the file object
	 * @return
	 */
	public File getFile() {
		return this.file;
	}
	
	/**
	 * sets the internal file object
	 * @param f file object
	 */
	public void setFile(File f) {
		this.file = f;
	}

	
	/**
	 * returns the internal meta document (if avail)
	 * @return
	 */
	public XMLMetaDocument[] getMetaDocument() {
		return this.metaDocument;
	}
	
	/**
	 * sets the internal meta document member
	 * @param metaDocument
	 */
	public void setMetaDocument(XMLMetaDocument[] metaDocument) {
		this.metaDocument = metaDocument;
	}

	/**
	 * gets the name of the file to import
	 * in Database Import cases / it can be set to the document uri
	 * @return
	 */
	public String getName() {
		// An explicitly set name takes precedence over the file's own name.
		String ret = this.name;
		if(ret == null && file != null)
			ret = file.getName();
		return ret;
	}
	
	
	/**
	 * sets the name which can be set to the document uri
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * defines the internal import context for this file handle
	 * @param ctx
	 */
	public void setContext (XMLImportContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * @return the exception
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * @param exception the exception to set
	 */
	public void setException(Exception exception) {
		this.exception = exception;
	}

	/**
	 * @return the error
	 */
	public Error getError() {
		return error;
	}

	/**
	 * @param error the error to set
	 */
	public void setError(Error error) {
		this.error = error;
	}

	/**
	 * @return true if an error or an exception has been thrown
	 */
	public boolean hasErrorException() {
		// True as soon as either a Throwable kind has been recorded.
		if(error == null && exception == null)
			return false;
		return true;
	}
	
	/**
	 * @return the objectId
	 */
	public String getObjectId() {
		return objectId;
	}

	/**
	 * @param objectId the objectId to set
	 */
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/**
	 * @return the workflowId
	 */
	public String getWorkflowId() {
		return workflowId;
	}

	/**
	 * @param workflowId the workflowId to set
	 */
	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}
	
	
	/**
	 * checks if a workflow is started for this file
	 * @return
	 */
	public boolean isWorkflow() {
		// A workflow counts as started only when the id is non-null and non-empty.
		if(workflowId != null && workflowId.length()>0)
			return true;
		return false;
	}

	
	/**
	 * pm variable: local filehandle variables
	 */
	private XMLVariableCollection variables = new XMLVariableCollection();

	/**
	 * @return the variables
	 */
	public XMLVariableCollection getVariables() {
		return variables;
	}

	/**
	 * @param variables the variables to set
	 */
	public void setVariables(XMLVariableCollection variables) {
		this.variables = variables;
	}
	

}
