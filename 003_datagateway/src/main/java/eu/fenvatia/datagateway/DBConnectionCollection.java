package eu.fenvatia.datagateway;

import java.util.TreeMap;

/**
 * The DBConnectionCollection class is a collection (Map) of DBConnection 
 */
public class DBConnectionCollection extends TreeMap<String, DBConnection> {

	private static final long serialVersionUID = -281057618725799526L;
	
	public DBConnectionCollection() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

}
