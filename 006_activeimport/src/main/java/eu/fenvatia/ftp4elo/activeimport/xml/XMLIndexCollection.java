package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;

public class XMLIndexCollection extends ArrayList<XMLIndex> {
	private static final long serialVersionUID = 1L;

	/**
	 * returns an index by a given name
	 * @param name
	 * @return
	 */
	public XMLIndex getByName(String name) {
		XMLIndex ret = null;
		for(XMLIndex xi : this) {
			// The match ignores case and returns the first index found. A null name throws, while
			// a null index name never matches.
			if(name.equalsIgnoreCase(xi.getName())) {
				ret = xi;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * check: does the index with name exist?
	 * @param name name of index
	 * @return true if there is an index with name "name"
	 */
	public boolean hasIndex(String name) {
		// Same case-insensitive matching as getByName.
		if(getByName(name)!= null)
			return true;
		return false;
	}
}
