package eu.fenvatia.elo.easyapi;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The content of a downloaded document version together with its document info.
 */
public class ELODocumentInputStream extends FilterInputStream {

	private final ELODocumentInfo docInfo;

	/**
	 * Closing this stream closes in; docInfo describes the version that in delivers.
	 */
	public ELODocumentInputStream(InputStream in, ELODocumentInfo docInfo) {
		super(in);
		this.docInfo = docInfo;
	}

	public ELODocumentInfo getDocInfo() {
		return docInfo;
	}
}
