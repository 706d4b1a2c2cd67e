package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * A script of an import rule. Type "Expression" adds functions to the expression parser; any
 * other type is an event script.
 */
public class XMLUserScript {
	private String name;
	private String language;
	private String description;
	/**
	 * Starts empty. name, language, description and scriptType start null.
	 */
	private String scriptCode = "";
	/**
	 * Per the class comment, only "Expression" adds parser functions. Any other value marks an
	 * event script.
	 */
	private String scriptType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getScriptCode() {
		return scriptCode;
	}

	public void setScriptCode(String scriptCode) {
		this.scriptCode = scriptCode;
	}

	public String getScriptType() {
		return scriptType;
	}

	public void setScriptType(String scriptType) {
		this.scriptType = scriptType;
	}
}
