/*
 * Contract with two methods: getFile returns a File; close takes no arguments.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.io.File;

public interface IMetaFileReaderHandle {
	public File getFile();
	public void close();
}
