package eu.fenvatia.ftp4elo.activeimport.xml.convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import eu.fenvatia.ftp4elo.activeimport.xml.IMetaFileReaderHandle;

/**
 * A meta file that is no XML (e.g. INI), read as a stream; close() closes the stream.
 */
public class StreamReaderHandle implements IMetaFileReaderHandle {
	private final File file;
	private InputStream inputStream;

	/**
	 * Private, so fromFile is the only way in and every handle has an open stream.
	 */
	private StreamReaderHandle(File file) {
		this.file = file;
	}

	public static StreamReaderHandle fromFile(File file) throws IOException {
		StreamReaderHandle ret = new StreamReaderHandle(file);
		// The stream opens at once and stays open until the caller calls close().
		ret.inputStream = new FileInputStream(file);
		return ret;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public void close() {
		try {
			// An IOException here is dropped, so close() never throws.
			inputStream.close();
		} catch (IOException ex) {
			// nothing left to do
		}
	}
}
