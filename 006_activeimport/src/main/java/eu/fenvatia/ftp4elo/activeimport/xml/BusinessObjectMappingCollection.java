/*
 * List of BusinessObjectMapping whose getById scans in order and returns the first entry whose
 * inherited id equals the UUID, else null.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;
import java.util.UUID;

@SuppressWarnings("serial")
public class BusinessObjectMappingCollection extends ArrayList<BusinessObjectMapping> {
	public BusinessObjectMapping getById(UUID id)
	{
		BusinessObjectMapping retVal = null;
		
		for ( BusinessObjectMapping bo: this){
			if (bo.getId().compareTo(id) == 0) {
				retVal = bo;
				break;
			}
		}

		return retVal;
	}

}
