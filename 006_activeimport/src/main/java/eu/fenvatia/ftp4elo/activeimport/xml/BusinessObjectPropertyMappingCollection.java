/*
 * List of BusinessObjectPropertyMapping whose getById walks the entries in order and returns the
 * first one whose id compares equal to the given UUID, or null when none matches.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;
import java.util.UUID;

@SuppressWarnings("serial")
public class BusinessObjectPropertyMappingCollection extends ArrayList<BusinessObjectPropertyMapping> {
	public BusinessObjectPropertyMapping getById(UUID id)
	{
		BusinessObjectPropertyMapping retVal = null;
		
		for ( BusinessObjectPropertyMapping bo: this){
			if (bo.getId().compareTo(id) == 0) {
				retVal = bo;
				break;
			}
		}

		return retVal;
	}

}
