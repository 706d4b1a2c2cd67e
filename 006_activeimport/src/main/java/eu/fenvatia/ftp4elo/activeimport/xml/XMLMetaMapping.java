package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * One mapping of an import rule: source (meta key in braces, literal or expression), destination
 * field and an optional condition.
 */
public class XMLMetaMapping {
	/**
	 * All three start as the empty string, not null, so an unset condition reads as empty.
	 */
	private String source = "";
	private String destination = "";
	private String condition = "";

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

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}
}
