package eu.fenvatia.elo.easyapi.parameters;

import java.io.InputStream;

/**
 * A new version of an existing document, given as a stream.
 */
public class StoreDocumentVersionParameters {

	/** GUID or id of the document that gets the version. */
	private String guidObject = null;
	/**
	 * The caller opens and closes this stream; nothing in this class does either.
	 */
	private InputStream docStream = null;
	/** File name; its extension decides the document type. */
	private String docFileName = null;
	/**
	 * Starts at -1, which no real file size can be, so an unset size differs from an empty file.
	 */
	private long docFileSize = -1;
	private String comment = null;
	private String version = null;

	public StoreDocumentVersionParameters() {
	}

	public String getGuidObject() {
		return guidObject;
	}

	public void setGuidObject(String guidObject) {
		this.guidObject = guidObject;
	}

	public InputStream getDocStream() {
		return docStream;
	}

	public void setDocStream(InputStream docStream) {
		this.docStream = docStream;
	}

	public String getDocFileName() {
		return docFileName;
	}

	public void setDocFileName(String docFileName) {
		this.docFileName = docFileName;
	}

	public long getDocFileSize() {
		return docFileSize;
	}

	public void setDocFileSize(long docFileSize) {
		this.docFileSize = docFileSize;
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
