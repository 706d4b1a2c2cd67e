package eu.fenvatia.ftp4elo.activeimport.csv;

/**
 * One column of a database export: the source (field name or expression), the destination column
 * and, for creating the table, its SQL type and length. "*" as source or destination is the
 * default mapping for columns without one of their own.
 */
public class FieldMapping {
	private String source;
	private String destination;
	/**
	 * Length and SQL type are kept as text and are only used when the table is created.
	 */
	private String length;
	private String sqlType;
	/**
	 * Off unless set: marks the destination column as part of the primary key of the created
	 * table.
	 */
	private boolean primaryKey = false;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getSqlType() {
		return sqlType;
	}

	public void setSqlType(String sqlType) {
		this.sqlType = sqlType;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}
}
