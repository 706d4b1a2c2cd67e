/*
 * Mapping record holding an object UUID, a mask name and a collection of property mappings. Its
 * getId, used by the collections, comes from IDObjectBase.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.UUID;

public class BusinessObjectMapping extends IDObjectBase {
	protected UUID objectID;	
	protected String maskName;
	protected BusinessObjectPropertyMappingCollection propertyMappings;

	public BusinessObjectMapping () {
		super();
		// Starts with an empty collection, so getPropertyMappings is non-null unless a setter
		// replaces it.
		propertyMappings = new BusinessObjectPropertyMappingCollection();
	}

	public UUID getObjectID() {
		return objectID;
	}

	public void setObjectID(UUID objectID) {
		this.objectID = objectID;
	}

	public String getMaskName() {
		return maskName;
	}

	public void setMaskName(String maskName) {
		this.maskName = maskName;
	}

	public BusinessObjectPropertyMappingCollection getPropertyMappings() {
		return propertyMappings;
	}

	public void setPropertyMappings(
			BusinessObjectPropertyMappingCollection propertyMappings) {
		this.propertyMappings = propertyMappings;
	}
	
	

}
