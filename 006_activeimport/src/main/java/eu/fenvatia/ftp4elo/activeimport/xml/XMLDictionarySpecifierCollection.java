package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;

/**
 * Holds a collection of {@link XMLDictionarySpecifier} instances
 * @see XMLDictionarySpecifier
 */
public class XMLDictionarySpecifierCollection extends ArrayList<XMLDictionarySpecifier> {

}
