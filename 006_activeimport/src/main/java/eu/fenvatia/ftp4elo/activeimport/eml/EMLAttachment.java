/*
 * Holds one email attachment's name, content type, size and content source, and copies that
 * content to a local file. The content comes from a stream set with setStream when present,
 * otherwise from the mail body part, so one of them must be set before saving. The directory form
 * of saveTo builds the target name and hands off to the single-file form.
 */
package eu.fenvatia.ftp4elo.activeimport.eml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;

public class EMLAttachment {
	
	private String contentType = null;
	private String fileName = null;
	private File localFile = null;
	private long size = 0;
	private BodyPart bodyPart = null;
	private InputStream stream = null;
	
	/**
	 * Takes the text after the last dot, so "scan.v2.pdf" gives "pdf"; a null name or one without
	 * a dot gives an empty string.
	 */
	public String getExtension() {
		String ret = "";
		if (fileName != null && fileName.contains(".")) {
			ret = fileName.substring(fileName.lastIndexOf(".") + 1);
		}
		return ret;	
	}

	public String getFileName() {
		return this.fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}

	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public File getLocalFile() {
		return localFile;
	}
	public void setLocalFile(File localFile) {
		this.localFile = localFile;
	}

	public BodyPart getBodyPart() {
		return bodyPart;
	}
	public void setBodyPart(BodyPart bodyPart) {
		this.bodyPart = bodyPart;
	}
	
	public File saveTo(File dir, String baseFileName) throws IOException, FileNotFoundException, MessagingException {
		// With base "m.eml_0" and extension "pdf" this yields "m.eml_0.pdf"; an empty extension
		// leaves a trailing dot.
		String attFileName = baseFileName + "." + getExtension();
		return saveTo(new File(dir, attFileName));
	}

	public File saveTo(File localFile) throws FileNotFoundException, IOException, MessagingException {
		InputStream is = null;
		OutputStream os = null;
		try {
			if (stream == null) {
				is = bodyPart.getInputStream();
			}
			else {
				is = stream;
			}
			os = new FileOutputStream(localFile);
			byte[] buffer = new byte[16384];
		    int read;
		    while ((read = is.read(buffer, 0, buffer.length)) > 0) {
		      os.write(buffer, 0, read);
		    }
		    return localFile;
		}
		finally {
			// Both streams are closed here, including one supplied through setStream, so such a
			// stream can feed only one save.
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
		}
	}

	public InputStream getStream() {
		return stream;
	}

	public void setStream(InputStream stream) {
		this.stream = stream;
	}
}
