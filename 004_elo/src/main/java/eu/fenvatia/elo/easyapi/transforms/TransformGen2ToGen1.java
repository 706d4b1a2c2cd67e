/*
 * Moves every object of a source mask, optionally only the children of one parent, onto a
 * destination mask. process pages through the search results 200 at a time and hands each Sord to
 * processSord. processSord first tries to switch the mask in place. Only if that fails does it
 * build a replacement object, copy mapped metadata and content into it, and then move or delete
 * the source as the delete mode says. The settings and the wrapper must be supplied by the
 * constructor or by configure before process runs, and every call shares them. An error on a
 * single object is logged and does not stop the run.
 */
package eu.fenvatia.elo.easyapi.transforms;

import byps.RemoteException;

import de.elo.ix.client.FindByIndex;
import de.elo.ix.client.FindChildren;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;

import eu.fenvatia.elo.easyapi.ELODocumentInputStream;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.elo.easyapi.ELOSord;
import eu.fenvatia.elo.easyapi.ELOSourceDeleteMode;
import eu.fenvatia.elo.easyapi.parameters.StoreDocumentVersionParameters;
import eu.fenvatia.elo.easyapi.plugins.parameters.UpdateDocVersionParameters;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransformGen2ToGen1 implements TransformInterface
{
	protected Logger log = LoggerFactory.getLogger(TransformGen2ToGen1.class);

	private TransformSettings settings;
	private ELOIXWrapper ixWrapper;
	
	/**
	 * Leaves settings and ixWrapper null, so configure must be called before process.
	 */
	public TransformGen2ToGen1() {
	}

	public TransformGen2ToGen1(TransformSettings settings, ELOIXWrapper ixWrapper) {
		super();
		this.settings = settings;
		this.ixWrapper = ixWrapper;
	}

	
	@Override
	public void configure(String jsonConfig, ELOIXWrapper ixWrapper) throws Exception
	{
		this.ixWrapper = ixWrapper;
		this.settings = TransformSettings.fromJson(jsonConfig);
	}
	
	@Override
	public void process() throws RemoteException {
		
		int findStep = 200;
		FindByIndex fbi = new FindByIndex();
		fbi.setMaskId(this.settings.getSrcMask());
		
		FindInfo finfo = new FindInfo();
		finfo.setFindByIndex(fbi);
		
		if (this.settings.hasParentId()) {
			FindChildren fc = new FindChildren();
			fc.setParentId(this.settings.getParentId());
			finfo.setFindChildren(fc);
		}
		
		// ORs one extra flag onto the lean member set. The same SordZ is passed to every later
		// page, so all pages carry the same fields.
		SordZ sordz = new SordZ( SordC.mbLean.getBset() | 0x8000000L );
		FindResult fr = this.ixWrapper.getIx().ix().findFirstSords(finfo, findStep, sordz);
		
		try {
			// totalIndex counts the Sords received so far and is passed as the start index of the
			// next page: after two full pages of 200, the third request starts at 400.
			int totalIndex = 0;
			
			for (;;) {
				
				// A page with null or no Sords adds nothing to totalIndex. The loop ends only when
				// the result reports no more results.
				if ((fr.getSords() != null) && (fr.getSords().length > 0)) {
					
					// processSords
					for (Sord sord : fr.getSords()) {
						try {
							if (log.isInfoEnabled()) {
								log.info("Processing sord " + sord.getGuid());
							}
							processSord(sord);
						}
						catch (Exception ex) {
							if (log.isErrorEnabled()) {
								log.error("Error processing sord: ", ex);
							}
						}
					}
					
					totalIndex += fr.getSords().length;
				}
				
				if (fr.isMoreResults()) {
					fr = this.ixWrapper.getIx().ix().findNextSords(fr.getSearchId(), totalIndex, findStep, sordz);
				} else {
					break;
				}
			}	

		}
		finally{
			// Closing in finally releases the search even when processing or a findNextSords call
			// throws.
			if (fr != null) {
				this.ixWrapper.getIx().ix().findClose(fr.getSearchId());
			}
		}
		
	}

	
	/**
	 * First tries an in-place mask change, saved at once; only if that throws does it build a copy
	 * under the same parent.
	 */
	public void processSord(Sord sord) throws Exception {

		ELOSord srcSord = new ELOSord(sord, this.ixWrapper);
		try {
			// If the mask change and the save both succeed, the object keeps its identity and
			// nothing else happens. An exception from either call switches to the copy path below.
			srcSord.changeSordMask(this.settings.getDstMask());
			srcSord.save();
		}
		catch (Exception ex) {
			ELOSord dstSord = null;
			try {
				
				boolean isMove = (this.settings.getDeleteMode() == ELOSourceDeleteMode.Move);

				this.settings.getMappings().size();
				
				// The copy is created under the same parent as the source.
				String newParentId = Integer.toString(srcSord.getParentId());
				
				String docFileName = null;
				
				// In Move mode the copy is always a folder, because the source is moved beneath it
				// instead of having its content copied. Otherwise a document source gets a new
				// document and a folder source gets a new folder.
				if (srcSord.isDocument() && !isMove) { 
					dstSord = this.ixWrapper.newDocument(this.settings.getDstMask(), newParentId);
				}
				else {
					dstSord = this.ixWrapper.newFolder(this.settings.getDstMask(), newParentId);
				}

				// copy the minimum of sord data
				dstSord.setParentId(srcSord.getParentId());
				dstSord.setShortName(srcSord.getShortName());
				
				// clone acl
				dstSord.setAcl(srcSord.getAcl());
				
				// mapping
				for (Map.Entry<String, String> entry :  this.settings.getMappings().entrySet() ) {
					// Only mapped fields whose source value is non-null are copied. Map keys name
					// source fields and map values name target fields, so a mapping {"A":"B"}
					// writes the source's A into the copy's B.
					Object val = srcSord.getMetaValue(entry.getKey());
					if (val != null) {
						dstSord.setMetaValue(entry.getValue(), val);
					}
				}				
				
				// The file name field is copied in addition to the mappings, so the version upload
				// below can reuse it.
				if (srcSord.hasDocument()) {
					docFileName = (String)srcSord.getMetaValue("ELO_FNAME");
					if (docFileName != null) {
						dstSord.setMetaValue("ELO_FNAME", docFileName);
					}
				}
				
				// Saving before the move or the upload gives the copy the guid that moveObject and
				// storeDocumentVersion need.
				dstSord.save();

				boolean useRegisteredFunction = false;

				if (isMove) {
					if (log.isInfoEnabled()) {
						log.info("Moving object to new parent (" + dstSord.getGuid() + ") ...");
					}
					// Move mode returns here, so the source is neither uploaded again nor deleted,
					// whatever the delete mode.
					this.ixWrapper.moveObject(srcSord.getGuid(), dstSord.getGuid());
					return;
				}
				
				if (!useRegisteredFunction) {
					if (srcSord.hasDocument()) {
						try (ELODocumentInputStream dis = this.ixWrapper.downloadDocumentAsStream(srcSord.getGuid());){
							// Without a stored file name, one is built from the short name
							// followed by the extension that the download's document info reports.
							if (docFileName == null) {
								docFileName = srcSord.getShortName() + dis.getDocInfo().getExtension();
							}
							// The new version takes its stream, size, comment and version label
							// from the source's current document. try-with-resources closes the
							// download stream after the store.
							StoreDocumentVersionParameters para = new StoreDocumentVersionParameters();
							para.setDocStream(dis);
							para.setDocFileName(docFileName);
							para.setDocFileSize(dis.getDocInfo().getSize());
							para.setGuidObject(dstSord.getGuid());
							para.setComment(dis.getDocInfo().getComment());
							para.setVersion(dis.getDocInfo().getVersion());
							
							this.ixWrapper.storeDocumentVersion(para);
						}
						catch (Exception disEx) {
							throw disEx;
						}
					}
				}
				else {
					UpdateDocVersionParameters para = new UpdateDocVersionParameters();
					para.setObjectId(srcSord.getGuid());
					para.setNewObjectId(dstSord.getGuid());
				}

				// Keep leaves the source in place. Finally passes true to deleteObject, and every
				// other non-Keep mode passes false.
				if (this.settings.getDeleteMode() != ELOSourceDeleteMode.Keep) {
					boolean deleteFinally = (this.settings.getDeleteMode() == ELOSourceDeleteMode.Finally);
					this.ixWrapper.deleteObject(srcSord.getGuid(), deleteFinally);
				}
				
			}
			catch (Exception copyException) {
				
				// remove the partially created copy
				if ((dstSord != null) && (!dstSord.isNewSord())) {
					// Only a copy that has been saved exists on the server, so an unsaved one
					// needs no cleanup. The copy exception is then rethrown to the caller.
					dstSord.delete(true);
				}			
				throw copyException;
				
			}

		}
		

	}
	
}
