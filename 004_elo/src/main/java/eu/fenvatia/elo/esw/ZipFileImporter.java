/*
 * Walks an exported archive held in a zip file. The EXPINFO.ini entry is read first as an
 * ESWRawInfo, and its sub items are listed. Each sub item's ".es8" entry is read in turn, and
 * folder entries recurse into their own sub items. main builds the connection settings from the
 * arguments, logs in, runs the import and logs out. The wrapper passed in is kept for the
 * importer's lifetime.
 */
package eu.fenvatia.elo.esw;

import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileImporter {

	private ELOIXWrapper ixWrapper;
	
	public ZipFileImporter(ELOIXWrapper ixWrapper) {
		this.ixWrapper = ixWrapper;
	}
	
	private void processSubItem(String parentFolder, ZipFile zipFile, String subItemName, String basePath) throws IOException {
		
		// The entry name is the path plus the item plus ".es8". A top-level item "Root" reads
		// "Root.es8", and its children are looked up under "Root/".
		ZipEntry itemEntry = zipFile.getEntry(basePath + subItemName + ".es8");
		ESWRawInfo rawInfo = new ESWRawInfo(zipFile.getInputStream(itemEntry));
		
		// Recurse into the entries of a folder
		if(rawInfo.isFolder()) {
			for(String item : rawInfo.getSubItems()) {
				processSubItem(parentFolder, zipFile, item, basePath + subItemName + "/");
			}
		}
	}
	
	public void importZipFile(File file) throws IOException, Exception {
		
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
				
			String targetId = null;
			
			// Search for root entry
			ZipEntry rootEntry = zipFile.getEntry("EXPINFO.ini");
			// An archive without the root entry is rejected before any item is read.
			if(rootEntry == null) {
				throw new Exception("Cannot find root entry EXPINFO.ini");
			}
			
			ESWRawInfo rawInfo = new ESWRawInfo(zipFile.getInputStream(rootEntry));
			
			// Process childrens
			for(String item : rawInfo.getSubItems()) {
				processSubItem(targetId, zipFile, item, "");
			}			
			

		} finally {
			if(zipFile != null)
				zipFile.close();			
		}
	}

	public static void main(String[] args) {
	 	ELOIXConfig ixConfig = ELOIXConfig.fromArgs(args);
    	ELOIXWrapper ixWrapper = null;
		try {
			ixWrapper = new ELOIXWrapper(ixConfig);
			ixWrapper.login();
			
			File file = null; // TODO
			
			ZipFileImporter zfi = new ZipFileImporter(ixWrapper);
			zfi.importZipFile(file);
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			// Logout runs only if the wrapper was constructed, even when login or import failed.
			if(ixWrapper != null)
				ixWrapper.logout();
		}
	}
}
