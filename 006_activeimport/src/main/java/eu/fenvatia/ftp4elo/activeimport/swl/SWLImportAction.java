/*
 * Imports each .swl keyword list file in an import directory into ELO as a keyword group named
 * after the file without its extension. For each file whose exclusive-access check passes, it
 * checks out the existing group with a lock and checks in the new tree built by
 * SWLFileTransformer. It then deletes the IDs that disappeared and removes the file. One static
 * ELOIXWrapper is shared by all instances; it is built lazily from the first configured repository
 * and logged out in destroy.
 */
package eu.fenvatia.ftp4elo.activeimport.swl;

import de.elo.ix.client.Keyword;
import de.elo.ix.client.LockC;
import de.elo.ix.client.LockZ;

import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.ExtensionFilter;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.FileLockChecker;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;

@FileBasedAction
public class SWLImportAction extends ActionBase {
	// Wrapper for the ELO Connection
	private static ELOIXWrapper ixWrapper = null;
	
	public SWLImportAction() {
	}
	
	@Override
	public void destroy(){
		// Errors from logout are swallowed, so destroy never throws.
		try{
			if(ixWrapper!=null){
				ixWrapper.logout();
			}
		} catch(Exception ex){
			ex.toString();
		}
	}
	
	/**
	 * Lazily creates the shared wrapper with the user, password and URL of the first configured
	 * repository but its own application ID. Later calls reuse it and only re-run checkConnection.
	 */
	protected ELOIXWrapper getIxWrapper() throws Exception {
		ELOIXWrapper retVal = ixWrapper;
		if(retVal == null){
			String appID = "FTP4ELO SWLImporter";
			ELOIXConfig ixConfigSrc = ELOFtpConfig.getCurrentConfig().repositories().getELORepositories()[0];
			ELOIXConfig ixConfigDst=new ELOIXConfig();
			ixConfigDst.setApplicationID(appID);
			
			ixConfigDst.setUserName(ixConfigSrc.getUserName());
			ixConfigDst.setPassword(ixConfigSrc.getPassword());
			ixConfigDst.setRepositoryUrl(ixConfigSrc.getRepositoryUrl());
			retVal = new ELOIXWrapper(ixConfigDst);
			retVal.checkConnection();
			ixWrapper = retVal;
		} else {
			retVal.checkConnection();
		}
		return retVal;
	}
	
	@Override
	public boolean checkExclusiveAccess(File file) {
		return FileLockChecker.checkExclusiveAccess(file);
	}

	@Override
	public boolean execute(ImportDir importDir, ImportAction action)  {
		initLogger(importDir);
		// Stays true even when an error is caught and logged below.
		boolean retVal = true;
		try{
			ELOIXWrapper wrapper = getIxWrapper();
			File dir = new File(importDir.getPath());
			Keyword[] keywordsOld = null;
			Keyword[] keywordsNew = null;
			for(File swlFile : dir.listFiles(new ExtensionFilter("*.swl",true))){
				if(logger.isInfoEnabled()){
					logger.info("Processing keyword list " + swlFile.getName());
				}
				// Files that fail the access check are skipped and not deleted.
				if(checkExclusiveAccess(swlFile)){
					
					String groupName = swlFile.getName();
					// Stays NO when checkout fails, so check-in and delete then run without a
					// lock.
					LockZ lockz = LockC.NO;
					
					// Strips only the last extension: "tags.v2.swl" becomes "tags.v2".
					if(groupName.indexOf(".")!=-1){
						groupName = groupName.substring(0,groupName.lastIndexOf("."));
					}
					
					keywordsOld = null;
					try{
						//Bestehende Keywords mit Lock auschecken
						keywordsOld = wrapper.getIx().ix().checkoutKeywords(new String[] {groupName} ,wrapper.getCons().getKEYWORD().getMbEdit(),-1,wrapper.getCons().getLOCK().getYES());
						lockz = wrapper.getCons().getLOCK().getYES();
					} catch (Exception ex){
						ex.toString();
					}
					try{
						keywordsNew = SWLFileTransformer.transformSWLFile(swlFile, groupName);
						//nun einfach checkin
						wrapper.getIx().ix().checkinKeywords(keywordsNew,lockz);
					} catch (Exception ex){
						// Writes the unchanged old keywords back to release the lock, then
						// rethrows. The outer catch logs the error and stops processing of any
						// remaining files.
						if(keywordsOld!=null){
							try{
								// Unveraenderte Keywords zurueckschreiben, um den Lock freizugeben
								wrapper.getIx().ix().checkinKeywords(keywordsOld,lockz);
							} catch (Exception ex2){
								ex2.toString();
							}
						}
						throw ex;
					}
	
					// Deletion runs only when old keywords were read, by comparing the flattened
					// IDs of the old and new trees.
					if(keywordsOld!=null){
						// nicht mehr vorhandene Keywords loeschen
						String[] deleteKeywords = SWLFileTransformer.getDeleteKeywords(keywordsOld, keywordsNew);
						if(deleteKeywords.length>0){
							wrapper.getIx().ix().deleteKeywords(deleteKeywords, lockz);
						}
					}
					
					//datei loeschen
					swlFile.delete();
				}
			}
		}catch(Exception ex){
			logger.error("SWLImportAction::execute() error occured: ", ex);
		}
		return retVal;
	}
	
}
