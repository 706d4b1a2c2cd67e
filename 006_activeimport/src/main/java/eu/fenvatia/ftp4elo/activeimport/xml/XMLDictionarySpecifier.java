package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * Turns the rows of a response table into dictionary entries {@code {<name field>} = <value field>}.
 */
public class XMLDictionarySpecifier {
	/**
	 * Example: nameField "KEY" and valueField "TEXT" turn a row KEY=plant, TEXT=Vienna into
	 * {plant} = Vienna.
	 */
	private String tableName;
	private String nameField;
	private String valueField;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getNameField() {
		return nameField;
	}

	public void setNameField(String nameField) {
		this.nameField = nameField;
	}

	public String getValueField() {
		return valueField;
	}

	public void setValueField(String valueField) {
		this.valueField = valueField;
	}
}
