/*
 * List of BusinessObject whose getById scans in order and returns the first element whose UUID
 * compares equal to the given id, or null.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;
import java.util.UUID;

@SuppressWarnings("serial")
public class BusinessObjectCollection extends ArrayList<BusinessObject> {
	
	public BusinessObject getById(UUID id)
	{
		BusinessObject retVal = null;
		
		for ( BusinessObject bo: this){
			if (bo.getId().compareTo(id) == 0) {
				retVal = bo;
				break;
			}
		}

		return retVal;
	}


}
