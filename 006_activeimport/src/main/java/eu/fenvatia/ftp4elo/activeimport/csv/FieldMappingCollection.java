/*
 * A list of field mappings with a lookup by destination column name.
 */
package eu.fenvatia.ftp4elo.activeimport.csv;

import java.util.ArrayList;

public class FieldMappingCollection extends ArrayList<FieldMapping>
	{
	private static final long serialVersionUID = -8656881278757203024L;

	/**
	 * Returns the first mapping whose destination equals name ignoring case, or null if none does.
	 */
	public FieldMapping getByDestinationName(String name)
		{
		FieldMapping ret=null;
		
		for(FieldMapping fieldMapping : this)
			{
			if(name.equalsIgnoreCase(fieldMapping.getDestination()))
				{
				ret=fieldMapping;
				break;
				}
			}
		
		return ret;
		}
	
	}
