/*
 * Converts INI metadata files in an import directory into XML meta documents next to them. execute
 * scans the directory path for .ini and .inf files and skips any file that checkExclusiveAccess
 * reports as locked. Each other file goes through INIConverter, is saved as XML and is then
 * deleted. A file that fails is renamed with an .err suffix instead. destroy can stop a running
 * scan between files. main either converts one file named by the i and o parameters or runs
 * execute over the current working directory.
 */
package eu.fenvatia.ftp4elo.activeimport.ini;

import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

import java.io.File;

@FileBasedAction
public class INIConvertAction extends ActionBase {
	/**
	 * Set by destroy and checked before each file, so a running scan stops only after the file in
	 * progress is done.
	 */
	private boolean shutdownFlag = false;

	public void destroy() {
		this.shutdownFlag = true;
	}

	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {
		boolean ret = true;
		this.initLogger(importDir);

		try {
			File dir = new File(importDir.getPath());

			for (File iniFile : dir.listFiles(
					new ExtensionFilter(new String[] { "*.ini", "*.inf" }, true))) {
				if (shutdownFlag) {
					break;
				}
				try {
					// A locked file is only logged and left in place, so a later run can pick it
					// up.
					if (!checkExclusiveAccess(iniFile)) {
						if (logger.isInfoEnabled()) {
							logger.info("INI file is currently locked: " + iniFile.getName());
						}
					} else {
						if (logger.isInfoEnabled()) {
							logger.info("Processing INI file " + iniFile.getName());
						}
						// Only the last extension is replaced, e.g. order.data.ini becomes
						// order.data.xml in the same folder.
						String fn = iniFile.getName();
						if (fn.contains(".")) {
							fn = fn.substring(0, fn.lastIndexOf(".")) + ".xml";
						}
						File xmlFile = new File(iniFile.getParentFile(), fn);
						// convert the INI
						XMLMetaDocument metaDoc = INIConverter.convertToXMLDocument(iniFile);
						metaDoc.saveTo(xmlFile);
						// The source is deleted only after the XML was saved, because any earlier
						// exception jumps to the rename below instead.
						iniFile.delete();
					}
				} catch (Exception ex) {
					if (this.logger.isErrorEnabled()) {
						this.logger.error("Error while processing INI file " + iniFile.getName() + ": ", ex);
					}
					// A failed file keeps its name plus .err, e.g. order.ini becomes
					// order.ini.err, so it stays next to the output for inspection.
					File errFile = new File(iniFile.getParentFile(), iniFile.getName() + ".err");
					iniFile.renameTo(errFile);
				}
			}
		} catch (Exception ex) {
			if (this.logger.isErrorEnabled()) {
				this.logger.error("INIConvertAction::execute() error occured: ", ex);
			}
		}
		// ret is never changed, so execute always returns true even when single files failed.
		return ret;
	}

	public static void main(String[] args) throws Exception {
		if (args.length >= 2) {

			ImportAction action = ImportAction.fromArgs(args);
			ImportDir importDir = new ImportDir();
			importDir.setPath(System.getProperty("user.dir"));
			if (action.hasParameter("i") && action.hasParameter("o")) {
				File iniFile = new File(action.getString("i"));
				File xmlFile = new File(action.getString("o"));
				XMLMetaDocument metaDoc = INIConverter.convertToXMLDocument(iniFile);
				metaDoc.saveTo(xmlFile);
			} else {
				INIConvertAction convertAction = new INIConvertAction();
				convertAction.execute(importDir, action);
			}
		} else {
			System.out.println("Usage: INIConvertAction inFile outFile");
		}
	}
}
