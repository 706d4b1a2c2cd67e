package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * One level of an archive path: its display name (plain text or expression) and sort mode.
 */
public class XMLStructureElement {
	private String displayName = "";
	/**
	 * 0 unless set. displayName starts empty, so it is null only if set to null.
	 */
	private int sortMode = 0;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getSortMode() {
		return sortMode;
	}

	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}
}
