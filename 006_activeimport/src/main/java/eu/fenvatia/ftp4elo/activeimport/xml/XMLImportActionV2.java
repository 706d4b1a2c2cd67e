/*
 * Holds only a logger named after this class.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLImportActionV2 {
    
    protected Logger logger=LoggerFactory.getLogger(XMLImportActionV2.class);
}
