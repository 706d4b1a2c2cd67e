package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * A rule variable, stored in the dictionary as {@code <name>}. Variables are evaluated in rank
 * order (lowest first); an event name binds the variable to that event.
 */
public class XMLVariable implements Comparable<XMLVariable> {
	private String name;
	private String value = "";
	private String description;
	/**
	 * An Integer, so it may be set to null. compareTo treats null as 0.
	 */
	private Integer rank = 0;
	private String eventName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	@Override
	public int compareTo(XMLVariable o) {
		// Equal ranks compare as 0, so a stable sort keeps their list order. Example: ranks 2,
		// null, -1 sort to -1, null, 2.
		return Integer.compare(rank == null ? 0 : rank, o.rank == null ? 0 : o.rank);
	}
}
