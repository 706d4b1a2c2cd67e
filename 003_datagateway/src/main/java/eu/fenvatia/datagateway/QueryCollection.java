/*
 * Holds queries under case-insensitive keys; getByAltName scans them in key order and returns the
 * first whose alternative names contain the given one, or null.
 */
package eu.fenvatia.datagateway;

import java.util.TreeMap;

public class QueryCollection extends TreeMap<String, Query>  {
	private static final long serialVersionUID = 2595510206377075726L;

	public QueryCollection() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
	
	
	
	public Query getByAltName(String altName) {
		Query ret = null;
		
		for (Query q : this.values()) {
			if (q.hasAltName(altName)) {
				ret = q;
				break;
			}
		}
		
		return ret;
	}
}
