/*
 * Carries the parameters of a schema query: ids or names to fetch, an optional search regex, a
 * schema type, query flags and the serialization type wanted for the result.
 */
package at.elo.remoting;

public class EloSchemaQuery {
	private String[] idNameArray = null;
	private EloSchemaQueryFlags flags = EloSchemaQueryFlags.None;
	private String searchRegex = null;
	private EloSchemaSerializationType serializationType = EloSchemaSerializationType.Default;
	/**
	 * Unlike the other enum fields, type starts as null, so getType returns null until setType is
	 * called.
	 */
	private EloSchemaType type = null;

	public String[] getIdNameArray() {
		return idNameArray;
	}

	public void setIdNameArray(String[] idArray) {
		this.idNameArray = idArray;
	}

	public String getSearchRegex() {
		return searchRegex;
	}

	public void setSearchRegex(String searchRegex) {
		this.searchRegex = searchRegex;
	}

	public EloSchemaType getType() {
		return type;
	}

	public void setType(EloSchemaType type) {
		this.type = type;
	}

	public EloSchemaSerializationType getSerializationType() {
		return serializationType;
	}

	public void setSerializationType(EloSchemaSerializationType returnType) {
		this.serializationType = returnType;
	}

	public EloSchemaQueryFlags getFlags() {
		return flags;
	}

	public void setFlags(EloSchemaQueryFlags flags) {
		this.flags = flags;
	}

}
