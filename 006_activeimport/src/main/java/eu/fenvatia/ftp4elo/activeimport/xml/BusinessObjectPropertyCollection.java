/*
 * List of BusinessObjectProperty whose getById scans in order and returns the first entry whose id
 * compares equal to the given UUID, else null.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;
import java.util.UUID;

@SuppressWarnings("serial")
public class BusinessObjectPropertyCollection extends ArrayList<BusinessObjectProperty> {
	public BusinessObjectProperty getById(UUID id)
	{
		BusinessObjectProperty retVal = null;
		
		for ( BusinessObjectProperty bo: this){
			if (bo.getId().compareTo(id) == 0) {
				retVal = bo;
				break;
			}
		}

		return retVal;
	}

}
