package eu.fenvatia.ftp4elo.activeimport;

import java.util.ArrayList;

/**
 * The import dirs of server.xml, in the order of the file.
 */
public class ImportDirCollection extends ArrayList<ImportDir> {
	private static final long serialVersionUID = -2731873524458911046L;

	/**
	 * @return the import dirs that are enabled
	 */
	public ImportDir[] getEnabledImportDirs() {
		ArrayList<ImportDir> ret = new ArrayList<ImportDir>();
		for (ImportDir importDir : this) {
			if (importDir.isEnabled()) {
				ret.add(importDir);
			}
		}
		// Returns a new array in list order; with no entries or none enabled it is empty, never
		// null.
		return ret.toArray(new ImportDir[0]);
	}
}
