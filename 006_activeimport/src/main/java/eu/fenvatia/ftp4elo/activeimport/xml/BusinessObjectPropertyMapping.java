package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.UUID;

/**
 * Maps a business object property: the import mapping gives its value (expression or literal),
 * the export mapping names the mask field it is written to.
 */
public class BusinessObjectPropertyMapping extends IDObjectBase {
	/**
	 * propertyID holds the id of a BusinessObjectProperty, not its name. Both ids are null until
	 * set.
	 */
	private UUID propertyID;
	private String importMapping;
	private String exportMapping;
	private UUID validityCheckID;

	public UUID getPropertyID() {
		return propertyID;
	}

	public void setPropertyID(UUID propertyID) {
		this.propertyID = propertyID;
	}

	public String getImportMapping() {
		return importMapping;
	}

	public void setImportMapping(String importMapping) {
		this.importMapping = importMapping;
	}

	public String getExportMapping() {
		return exportMapping;
	}

	public void setExportMapping(String exportMapping) {
		this.exportMapping = exportMapping;
	}

	public UUID getValidityCheckID() {
		return validityCheckID;
	}

	public void setValidityCheckID(UUID validityCheckID) {
		this.validityCheckID = validityCheckID;
	}
}
