/*
 * Declares a public class that has no fields, constructors or methods.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

public class XMLImportRuleDictionary {
			
}
