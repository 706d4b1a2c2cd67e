package eu.fenvatia.elo.easyapi;

/**
 * Facts about one document version, filled by the wrapper when it looks up or downloads a document.
 */
public class ELODocumentInfo {

	/**
	 * Fields stay null until the wrapper sets them, except extension, which starts empty, and
	 * size, which starts at 0.
	 */
	private String objectId = null;
	private String docGuid = null;
	private String url = null;
	/** File extension as the IX stores it, without the dot, e.g. "pdf"; empty when unknown. */
	private String extension = "";
	private long size = 0;
	private String comment = null;
	private String version = null;

	public ELODocumentInfo() {
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getDocGuid() {
		return docGuid;
	}

	public void setDocGuid(String docGuid) {
		this.docGuid = docGuid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getExtension() {
		return extension;
	}

	/**
	 * The value is stored as given, so setting null replaces the empty default.
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
