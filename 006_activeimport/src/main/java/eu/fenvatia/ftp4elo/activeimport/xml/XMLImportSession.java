package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.parsers.ExpressionDictionary;

import java.io.File;
import java.util.UUID;

/**
 * Implements import context which is used to transfer global objects to the import engine
 */
public class XMLImportSession {

	
	/**
	 * import dictionary - global import flow variables are added
	 */
	private ExpressionDictionary Dic = new ExpressionDictionary();

	

	/**
	 * UUID used to identify the session
	 */
	private UUID sessionId = UUID.randomUUID();
	
	
	/**
	 * temporary directory assigned to this import session
	 */
	private File tempDir = null;
	
	/**
	 * The session holds nothing that needs releasing, so this does nothing.
	 */
	public void destroy() {
	}
	
	public XMLImportSession() {
	}
	
	/**
	 * @return the tempDir
	 */
	public File getTempDir() {
		// This is never assigned in this class, so it stays null unless it is set by reflection.
		return tempDir;
	}	
	
	
	/**
	 * gets an object from the import context variable
	 * @param varName variable name without <>
	 * @return null if variable does not exists
	 */
	public Object getVariable(String varName) {
		return getVariable(varName,null);
	}
	
	/**
	 * gets an object from the import context variable
	 * @param varName variable name without <>
	 * @param def default value
	 * @return def if variable does not exists
	 */
	public Object getVariable(String varName, Object def) {
		Object ret = def;
		// The key is lower-cased and wrapped in angle brackets, for example "Foo" becomes "<foo>".
		// A null varName throws.
		if(Dic.containsKey("<"+varName.toLowerCase()+">")) {
			ret = Dic.get("<"+varName.toLowerCase()+">");
		}
		return ret;
	}
	
	/**
	 * sets a new context variable
	 * @param varName  variable name without <>
	 * @param var value
	 */
	public void setVariable(String varName, Object var) {
		// The key is lower-cased and wrapped in angle brackets, the same form getVariable looks up.
		Dic.put("<"+varName.toLowerCase()+">", var);
	}
}
