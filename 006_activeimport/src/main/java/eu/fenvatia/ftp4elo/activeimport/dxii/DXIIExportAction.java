/*
 * Exports the direct children of one repository object to DXII exchange folders, one stack per
 * document, and can write keywording values back to each exported entry. The action reads its
 * settings from the import action and fills a DXIIExporterConfig that the single DXIIExporter
 * shares. Before each export it sets that entry's mandatory value on the config, so the exporter
 * uses it. Any exception makes the action return false, and the child search is closed whenever it
 * was opened.
 */
package eu.fenvatia.ftp4elo.activeimport.dxii;

import byps.RemoteException;

import de.elo.ix.client.FindChildren;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.activeimport.IXActionBase;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.util.regex.Pattern;

import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DXIIExportAction extends IXActionBase {

	protected Logger logger = LoggerFactory.getLogger(DXIIExportAction.class);

	@Override
	public boolean execute(ImportDir importDir, ImportAction action) {

		this.initLogger(importDir);
		
		FindResult fr = null;
		ELOIXWrapper ixWrapper = null;
		
		try {
			ixWrapper = super.getIxWrapper(importDir);
			DXIIExporterConfig exporterConfig = new DXIIExporterConfig();
			DXIIExporter dxiiExporter = new DXIIExporter(exporterConfig, ixWrapper);
			String subSystem = action.getString("subsystem");
			String mandatoryFieldName = action.getString("mandatoryfieldname");
			String category = action.getString("category");
			String objId = action.getString("repositoryobjectid");
			String updateFields = action.getString("updatefields");
			
			// The update fields string is checked before any document is exported, so an odd
			// number of ¶-separated parts fails the action before any export is made.
			if (!TextUtils.isBlank(updateFields)) {
				String[] fields = updateFields.split(Pattern.quote("¶"));
				if (fields.length % 2 != 0) {
					throw new Exception("Total number of elements of update fields declaration elements must be even");
				}
			}
			
			if (subSystem != null) {
				exporterConfig.setSubSystem(subSystem);
			}
			
			if (category != null) {
				exporterConfig.setCategory(category);
			}
			
			// The import directory path replaces the exchange directory that the config would
			// otherwise derive from its install path.
			exporterConfig.setExchangeDir(importDir.getPath());
			exporterConfig.setAppendArchiveName(true);

			
			FindInfo findInfo = new FindInfo();
			FindChildren fc = new FindChildren();
			fc.setParentId(objId);
			fc.setMainParent(false);
			findInfo.setFindChildren(fc);
			// A single search call returns up to 200 children of the given object id, with the
			// lean member selection.
			fr = ixWrapper.getIx().ix().findFirstSords(findInfo, 200,
					SordC.mbLean);

			for (Sord sord : fr.getSords()) {
				
				if (shutdownFlag) {
					// shutdownFlag can be used to intercept long running actions
					break;
				}
				
				// Reset for each entry, so an entry without the field gets an empty value instead
				// of the previous entry's one. The first case-insensitive name match with data
				// wins, and only its first value is used.
				String mand = "";
				
				// mandatory handling
				if (!TextUtils.isBlank(mandatoryFieldName)) {
					for (ObjKey objKey : sord.getObjKeys()) {
						if (objKey.getName().equalsIgnoreCase(mandatoryFieldName)) {
							if (objKey.getData() != null && objKey.getData().length > 0) {
								mand = objKey.getData()[0];
								break;
							}
						}
					}
				}
				
				exporterConfig.setMandatory(mand);
				
				dxiiExporter.exportSingleSord(sord);
				
				if (!TextUtils.isBlank(updateFields)) {
					
					// Parts alternate name and value: "A¶1¶B¶2" gives names [A, B] and values [1,
					// 2]. The even count was checked before the loop.
					String[] fields = updateFields.split(Pattern.quote("¶"));
					String[] names = new String[fields.length / 2];
					String[] values = new String[fields.length / 2];
					
					for (int i = 0;i < fields.length; i += 2) {
						names[i / 2] = fields[i];
						values[i / 2] = fields[i+1];
					}
					
					// Runs only after the entry's export has returned, so a failing export leaves
					// that entry's fields unchanged.
					ixWrapper.setKeywordingFormElements(sord.getGuid(), names, values);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("DXII export failed", e);
			// Failures are logged and the action reports failure.
			return false;
		} finally {
			// fr stays null when anything before the search fails, so only an opened search is
			// closed. A failure while closing is printed and does not change the result.
			if (fr != null) {
				try {
					ixWrapper.getIx().ix().findClose(fr.getSearchId());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Also reached when the shutdown flag stops the loop early.
		return true;
	}

}
