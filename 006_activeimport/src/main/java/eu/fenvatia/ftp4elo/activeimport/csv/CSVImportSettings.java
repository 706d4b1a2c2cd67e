/*
 * Holds one CSV import configuration read from an XML element: parse walks the element's child
 * elements, matches each tag name case-insensitively against known setting names and stores the
 * tag's text. A fieldmappings child is handed to parseFieldMappings, which appends one
 * FieldMapping per child element to the shared collection. Settings absent from the XML keep their
 * defaults: enabled and updateTableDefinition are true and importMode is INSERT. isEmpty lets
 * callers spot a configuration with no table, no data source and no mappings.
 */
package eu.fenvatia.ftp4elo.activeimport.csv;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CSVImportSettings {
	private String condition = null;
	private String dataSourceName = null;
	private String delimChar = null;
	private boolean enabled = true;
	/**
	 * Created here so fieldMappings() never returns null and parseFieldMappings can append to it
	 * directly.
	 */
	private FieldMappingCollection fieldMappings = new FieldMappingCollection();
	private String tableName = null;
	private String metadataTableName = null;
	private boolean updateTableDefinition = true;
	/**
	 * Default used when the XML has no importmode element; parse stores whatever text it finds
	 * there without checking it.
	 */
	private String importMode="INSERT";

	public FieldMappingCollection fieldMappings() {
		return fieldMappings;
	}

	public static CSVImportSettings parse(Element csvImportElement) {
		CSVImportSettings ret = new CSVImportSettings();

		NodeList nlItems = csvImportElement.getChildNodes();
		for (int i = 0; i < nlItems.getLength(); i++) {
			// Child nodes also include the text and whitespace between tags, so only elements are
			// read, and tags with unknown names are skipped. A tag given twice overwrites the
			// earlier value, except fieldmappings, whose entries add up.
			if (nlItems.item(i) instanceof Element) {
				Element el = (Element) nlItems.item(i);
				String name = nlItems.item(i).getNodeName();
				String value = el.getTextContent();

				if (name.compareToIgnoreCase("tablename") == 0) {
					ret.tableName = value;
				} else if (name.compareToIgnoreCase("datasource") == 0) {
					ret.dataSourceName = value;
				} else if (name.compareToIgnoreCase("delimchar") == 0) {
					ret.delimChar = value;
				} else if (name.compareToIgnoreCase("metadatatablename") == 0) {
					ret.metadataTableName = value;
				} else if (name.compareToIgnoreCase("updatetabledefinition") == 0) {
					// Only the text "false", in any case, turns the flag off; "0", "no" or an
					// empty element leave it true, and enabled below follows the same rule.
					ret.updateTableDefinition = (value.compareToIgnoreCase("false") == 0) ? false : true;
				} else if (name.compareToIgnoreCase("enabled") == 0) {
					ret.enabled = (value.compareToIgnoreCase("false") == 0) ? false : true;
				} else if (name.compareToIgnoreCase("condition") == 0) {
					ret.setCondition(value);
				} else if (name.compareToIgnoreCase("importmode") == 0) {
					ret.setImportMode(value);
				} else if (name.compareToIgnoreCase("fieldmappings") == 0) {
					parseFieldMappings(ret, el);
				}

			}
		}

		return ret;
	}

	private static void parseFieldMappings(CSVImportSettings settings, Element feElement) {
		NodeList nlItems = feElement.getChildNodes();
		for (int i = 0; i < nlItems.getLength(); i++) {
			if (nlItems.item(i) instanceof Element) {
				Element el = (Element) nlItems.item(i);
				// Every child element becomes a mapping, whatever its tag name is.
				FieldMapping fieldMapping = new FieldMapping();
				// DOM getAttribute returns an empty string for a missing attribute, so the length
				// checks below leave that property of the mapping unset.
				String source = el.getAttribute("src");
				String dst = el.getAttribute("dst");
				String length = el.getAttribute("length");
				String sqlType = el.getAttribute("sqltype");
				String primKey = el.getAttribute("primarykey");
				if (source != null && source.length() > 0) {
					fieldMapping.setSource(source);
				}
				if (dst != null && dst.length() > 0) {
					fieldMapping.setDestination(dst);
				}
				if (length != null && length.length() > 0) {
					fieldMapping.setLength(length);
				}
				if (sqlType != null && sqlType.length() > 0) {
					fieldMapping.setSqlType(sqlType);
				}
				// Both "1" and "true", in any case, mark the primary key; any other value,
				// including a missing attribute, leaves the mapping's default.
				if ("1".equalsIgnoreCase(primKey) || "true".equalsIgnoreCase(primKey)) {
					fieldMapping.setPrimaryKey(true);
				}
				settings.fieldMappings().add(fieldMapping);
			}
		}
	}

	/**
	 * True only when the table name and data source are both null or empty and there are no field
	 * mappings; settings with only a delimiter still count as empty.
	 */
	public boolean isEmpty() {
		boolean ret = false;

		if ((tableName == null || tableName.length() == 0) && (dataSourceName == null || dataSourceName.length() == 0)
				&& (fieldMappings().isEmpty() == true)) {
			ret = true;
		}
		return ret;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getDelimChar() {
		return delimChar;
	}

	public void setDelimChar(String delimChar) {
		this.delimChar = delimChar;
	}

	public String getMetadataTableName() {
		return metadataTableName;
	}

	public void setMetadataTableName(String metadataTableName) {
		this.metadataTableName = metadataTableName;
	}

	public boolean isUpdateTableDefinition() {
		return updateTableDefinition;
	}

	public void setUpdateTableDefinition(boolean updateTableDefinition) {
		this.updateTableDefinition = updateTableDefinition;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getImportMode() {
		return importMode;
	}

	public void setImportMode(String importMode) {
		this.importMode = importMode;
	}

}
