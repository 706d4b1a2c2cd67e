package eu.fenvatia.ftp4elo.activeimport.xml;
import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.LockC;
import eu.fenvatia.elo.easyapi.ELOJdbcBase;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.csv.CSVImportAction;
import eu.fenvatia.ftp4elo.activeimport.csv.CSVImportSettings;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationObject;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionUtils;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.util.TextUtils;

@FileBasedAction
public class XMLImportAction extends ActionBase {

	protected void processVersionInfo(XMLImportContext ctx) throws Exception {
		logger.info("Processing version information ...");

		if(ctx.ImportRule.getVersionNumber()!=null && ctx.ImportRule.getVersionNumber().length()>0)
		{
			// The version number and comment are evaluated only when the rule defines them.
			// Otherwise the context keeps its previous values.
			ctx.VersionNumber = evalExpression(ctx.ImportRule.getVersionNumber(),ctx.ExpressionParser,ctx.Dic,ctx.MetaDocument,"¶","");
		}
		if(ctx.ImportRule.getVersionComment()!=null && ctx.ImportRule.getVersionComment().length()>0)
		{
			ctx.VersionComment = evalExpression(ctx.ImportRule.getVersionComment(),ctx.ExpressionParser,ctx.Dic,ctx.MetaDocument,"¶","");
		}
	}

	protected void commitDocActions(XMLImportContext ctx) throws Exception {
		if(logger.isInfoEnabled())
		{
			logger.info("Committing document actions ...");
		}
		if(ctx.hasSimGraph()){
			// In simulation only a step is recorded. Nothing is checked in, and neither events nor
			// workflows run.
			ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Checkin actions");
		}else {
			callEventMethod(ctx, "beforeCommitDocActions");
			if(ctx.DocumentGuid.length()==0)
			{
				String itemType = ctx.ImportRule.isFolder()?"folder":"document";
				if(logger.isInfoEnabled())
				{
					logger.info(new StringBuilder("Archiving new ").append(itemType).append("...").toString());
				}

				int iParentId = 0;
				// A parent guid of "0" means no parent lookup is done, and the parent id stays 0.
				if(!ctx.ParentGuid.equalsIgnoreCase("0"))
				{
					iParentId = ctx.IXWrapper.getSordId(ctx.ParentGuid);
				}

				if(logger.isInfoEnabled())
				{
					logger.info(new StringBuilder("Setting parent id to ").append(iParentId).toString());
				}

				// Only objects without a positive id yet get their parent set here. Existing ones
				// keep theirs and are moved further down if it differs.
				if(ctx.Sord.getId()<=0)
				{
					ctx.Sord.setParentId(iParentId);
				}
				if(ctx.ImportRule.isFolder()){
					// New folders derive their type from the parent's type: 9999 gives 1, 253 is
					// kept, anything else is incremented (e.g. parent type 3 gives 4). A
					// non-positive parent type leaves the type unchanged.
					if(ctx.NewFolder && iParentId>0){
						int type = ctx.IXWrapper.getSordType(ctx.ParentGuid);
						if(type>0){
							if(type==9999){
								ctx.Sord.setType(1);
							}else if(type==253) {
								ctx.Sord.setType(type);
							}else {
								ctx.Sord.setType(type + 1);
							}
						}
					}
					// The folder is checked in before the document loop because child documents
					// are stored with DocumentGuid as their parent when no checkout id exists.
					ctx.IXWrapper.getIx().ix().checkinSord(ctx.Sord, EditInfoC.mbSordDocAtt.getSordZ(), LockC.YES);
					ctx.DocumentGuid = ctx.Sord.getGuid();
				}
				if(ctx.MetaDocument.getDocFile()!=null)
				{
					// The doc, sig and att arrays are indexed in parallel, so the sig and att
					// arrays must be at least as long as the doc array.
					for (int i=0;i<ctx.MetaDocument.getDocFile().length;i++) {
						if(ctx.ImportRule.isFolder()){
							File docFile = ctx.MetaDocument.getDocFile()[i];
							File sigFile = ctx.MetaDocument.getSigFile()[i];
							String iDate = ctx.Sord.getIDateIso();
							String xDate = ctx.Sord.getXDateIso();
							String parentGuid = ctx.CheckoutID;
							String aclItems = null;
							String maskId = "(E10E1000-E100-E100-E100-E10E10E10E30)";
							if(TextUtils.isBlank(parentGuid))
							{
								parentGuid = ctx.DocumentGuid;
							}
							if(!TextUtils.isBlank(ctx.ImportRule.getChildDocType()))
							{
								maskId = ctx.ImportRule.getChildDocType();
							}

							if(log.isInfoEnabled())
							{
								log.info(new StringBuilder("Archiving document file ")
										.append(docFile.getName())
										.append(" as child document [MaskId := ")
										.append(maskId)
										.append(", ParentId := ")
										.append(parentGuid)
										.append("] ...").toString());
							}
							String baseName = FilenameUtils.getBaseName(docFile.getName());
							String newDocId = ctx.IXWrapper.storeDocument(docFile,sigFile,baseName,null,iDate,xDate,maskId,new String[0],new String[0],parentGuid,aclItems);
							ctx.ChildDocIdList.add(newDocId);
						}else {
							// For documents each file is stored as a new object and DocumentGuid
							// is overwritten. When several files are given, only the last one's
							// guid is kept for the later steps.
							ctx.DocumentGuid = ctx.IXWrapper.storeDocumentVersion(null, ctx.MetaDocument.getDocFile()[i], ctx.MetaDocument.getSigFile()[i], ctx.VersionNumber, ctx.VersionComment, ctx.EditInfo);
							if(ctx.MetaDocument.getAttFile()[i]!=null)
							{
								ctx.IXWrapper.addAttachment(ctx.DocumentGuid, ctx.MetaDocument.getAttFile()[i].getPath());
							}
						}
					}
				}
				// With a checkout id but no guid yet (e.g. a document rule without doc files), the
				// sord is checked in directly.
				if(TextUtils.isEmpty(ctx.DocumentGuid) && !TextUtils.isEmpty(ctx.CheckoutID))
				{
					if(log.isInfoEnabled())
					{
						log.info(new StringBuilder("Checkin of automated object ").append(ctx.CheckoutID).toString());
					}
					ctx.IXWrapper.getIx().ix().checkinSord(ctx.Sord, EditInfoC.mbSordDocAtt.getSordZ(), LockC.YES);
					ctx.DocumentGuid = ctx.Sord.getGuid();
				}
				// A move happens only for a positive parent that differs from the sord's parent
				// id. ACL copy and linked-object moves depend on that move.
				if(iParentId!=ctx.Sord.getParentId() && iParentId > 0)
				{
					ctx.IXWrapper.moveObject(ctx.DocumentGuid,Integer.toString(iParentId));
					if(iParentId > 0 && ctx.ImportRule.isTransportACL())
					{
						ctx.IXWrapper.copyACL(Integer.toString(iParentId),ctx.DocumentGuid);
					}
					if(iParentId > 0 && ctx.ImportRule.isMoveLinkedObjects()){
						if(logger.isInfoEnabled()){
							logger.info(new StringBuilder("Moving linked objects for object ").append(ctx.DocumentGuid).toString());
						}
						ctx.IXWrapper.moveLinkedObjects(ctx.DocumentGuid,null);
					}
				}
				if(ctx.PreviewFile != null && ctx.PreviewFile.isFile())
				{
					if(!ctx.ImportRule.isPreviewAsDocVersion())
					{
						ctx.IXWrapper.storeDocumentPreview(ctx.DocumentGuid, ctx.PreviewFile.getPath());
					}else {
						ctx.IXWrapper.storeDocumentVersion(ctx.DocumentGuid,ctx.PreviewFile,ctx.SigFile,"1.0","Auto-Generated Preview");
					}
				}
				if(logger.isInfoEnabled()){
					if(!TextUtils.isEmpty(ctx.CheckoutID))
						logger.info(new StringBuilder("Handled existing document/folder through automation logic with id := ").append(ctx.CheckoutID).toString());
					else
						logger.info(new StringBuilder("Document/folder archived with id := '").append(ctx.DocumentGuid).append("'").toString());
				}

				if(ctx.ReferenceIds.size()>0)
				{
					if(logger.isInfoEnabled())
					{
						logger.info(new StringBuilder("Total number of references: ").append(ctx.ReferenceIds.size()).toString());
					}
					for(String refTargetId:ctx.ReferenceIds)
					{
						try
						{
							// A failing reference is logged and skipped. It does not abort the
							// remaining references or the commit.
							ctx.IXWrapper.createReference(ctx.DocumentGuid,refTargetId);
							if(logger.isInfoEnabled())
							{
								logger.info(new StringBuilder("Reference created to parent id ").append(refTargetId).toString());
							}
						}catch(Exception ex)
						{
							if(logger.isErrorEnabled())
								logger.error(new StringBuilder("Unable to create reference to parent id ").append(refTargetId).append(": ").toString(),ex);
						}
					}
				}
			}else
			{
				if(ctx.MetaDocument.getDocFile()!=null)
				{
					for (int i=0;i<ctx.MetaDocument.getDocFile().length;i++) {
						// For existing objects each file becomes a new version with empty version
						// number and comment. The VersionNumber and VersionComment from
						// processVersionInfo are not used here.
						ctx.IXWrapper.storeDocumentVersion(ctx.DocumentGuid, ctx.MetaDocument.getDocFile()[i], ctx.MetaDocument.getSigFile()[i], "", "");
						if(ctx.MetaDocument.getAttFile()[i]!=null)
						{
							ctx.IXWrapper.addAttachment(ctx.DocumentGuid, ctx.MetaDocument.getAttFile()[i].getPath());
						}
					}
				}
				if(ctx.ImportRule.getCalcMetaMD5())
				{
					// store MD5 hash to the object
					ctx.IXWrapper.setKeywordingFormElement(ctx.DocumentGuid,ctx.ImportRule.getMetaMD5FieldName(),ctx.MetaMD5);
				}
			}

			if(ctx.MetaDocument.getLinkedFiles()!=null && !ctx.MetaDocument.getLinkedFiles().isEmpty())
			{
				// Linked documents are filed under the object's current parent, read after any
				// move above, not under the object itself.
				String actualParentId = ctx.IXWrapper.getParentID(ctx.DocumentGuid);
				for(File file:ctx.MetaDocument.getLinkedFiles())
				{
					File absLinkFile = file;
					File linkBaseDir = ctx.MetaDocument.getFile().getParentFile();
					// A relative linked file is resolved by its name alone against the metadata
					// file's folder, so any directory part it carries is dropped.
					if(!absLinkFile.isAbsolute())
						absLinkFile = new File(linkBaseDir,absLinkFile.getName());
					// Linked files that resolve outside the metadata file's folder are skipped
					// with a warning. They are never stored or deleted.
					if(!isInsideFolder(absLinkFile, linkBaseDir))
					{
						logger.warn(new StringBuilder("Associated linked file ").append(file.getPath()).append(" is outside of the import folder and is skipped").toString());
						continue;
					}
					logger.info(new StringBuilder("Storing associated linked file ").append(file.getName()).append("...").toString());
					try
					{
						String linkedFileDocId = ctx.IXWrapper.storeDocument(absLinkFile,null,file.getName(),"","","","0",null,null,actualParentId,"");
						logger.info(new StringBuilder("Linked document stored with ID := ").append(linkedFileDocId).toString());
						ctx.IXWrapper.addLink(linkedFileDocId,ctx.DocumentGuid);
						// The source file is deleted only after both the store and the link
						// succeeded. On any failure it is kept and renamed with an ERRLINK_<guid>_
						// prefix in its own folder instead.
						absLinkFile.delete();
					}catch(Exception ex)
					{
						logger.warn(new StringBuilder("Error while storing associated file ").append(file.getName()).toString());
						File errFileName = new File(absLinkFile.getParentFile(),new StringBuilder("ERRLINK_").append(ctx.DocumentGuid).append("_").append(file.getName()).toString());
						absLinkFile.renameTo(errFileName);
					}
				}
			}

			callEventMethod(ctx, "afterCommitDocActions");

			executeWorkflowActions(ctx,ctx.DocumentGuid,ctx.IXWrapper,ctx.ImportRule,ctx.ExpressionParser,ctx.Dic);

			if(logger.isInfoEnabled())
			{
				logger.info(new StringBuilder("Document stored successfully with id ").append(ctx.DocumentGuid).toString());
			}
		}
	}

	/**
	 * Returns true only when the canonical path of file lies strictly below folder. Symlinks and
	 * ".." segments are resolved first. A null folder means the working directory. A trailing
	 * separator is added to the base so that "/in/a" does not count "/in/ab/x" as inside.
	 */
	private static boolean isInsideFolder(File file, File folder) throws IOException {
		String base = (folder != null ? folder : new File(".")).getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	@SuppressWarnings("unchecked")
	protected void processDatabaseExports(XMLImportContext ctx) throws Exception {
		SimulationObject recordsSimObject = null;
		if(ctx.hasSimGraph()){
			ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Database exports");
			recordsSimObject=ctx.SimulationStep.addObject("records");
		}
		if(ctx.ImportRule.csvimportsettings()!=null && !ctx.ImportRule.csvimportsettings().isEmpty() && !ctx.ImportRule.csvimportsettings().get(0).isEmpty())
		{
			boolean hasCheckoutId = ctx.hasCheckoutId();
			// A checkout id takes precedence over DocumentGuid. Both the guid and the numeric id
			// are put into the dictionary whichever form docId has.
			String docId = hasCheckoutId ? ctx.CheckoutID : ctx.DocumentGuid;

			if(logger.isInfoEnabled())
			{
				logger.info(new StringBuilder("Processing database exports for document id ")
						.append(docId)
						.append("(HasCheckoutId:=")
						.append(hasCheckoutId)
						.append(")")
						.append("...")
						.toString());
			}
			if(ExpressionUtils.isNumeric(docId))
			{
				Integer idocid = Integer.parseInt(docId);
				ctx.Dic.put("{$Sord.guid}",ctx.IXWrapper.getSordGuid(idocid));
				ctx.Dic.put("{$Sord.id}",docId);
			}else{
				ctx.Dic.put("{$Sord.guid}",docId);
				ctx.Dic.put("{$Sord.id}",ctx.IXWrapper.getSordId(docId));
			}
			CSVImportAction csvImport = new CSVImportAction();
			// The connection is opened with the first settings entry, and all later settings share
			// that one connection and transaction.
			csvImport.setSettings(ctx.ImportRule.csvimportsettings().get(0));

			ELOJdbcBase dbConnection = csvImport.openConnection(ctx.ImportDir);
			// Auto-commit is off, so every enabled settings entry and every table row is committed
			// together, or all of them are rolled back on the first exception.
			dbConnection.getConnection().setAutoCommit(false);
			try
			{
				for(CSVImportSettings csvSettings:ctx.ImportRule.csvimportsettings())
				{
					if(csvSettings.isEmpty() || !csvSettings.isEnabled())
						continue;

					ExpressionDictionary refDic = ctx.Dic;
					csvImport.setSettings(csvSettings);
					if(csvSettings.getMetadataTableName()!=null && csvSettings.getMetadataTableName().length()>0)
					{
						// When the named metadata table is absent, this settings entry writes
						// nothing.
						XMLMetaTable table = ctx.MetaDocument.tables().get(csvSettings.getMetadataTableName());
						int rowIndex = 0;
						if(table!=null)
						{
							for(XMLMetaTableRow row:table.rows())
							{
								// Each row gets a fresh dictionary holding only the sord ids, the
								// row index, the row's columns and the "<"-prefixed entries. Other
								// context entries are not visible to row-based exports.
								refDic = new ExpressionDictionary();
								refDic.put("{$Sord.guid}",ctx.Dic.get("{$Sord.guid}"));
								refDic.put("{$Sord.id}",ctx.Dic.get("{$Sord.id}"));
								refDic.put("{$Index}",rowIndex);
								refDic.put("{$RowIndex}",rowIndex);
								for(String colName:table.fieldNames())
								{
									String fieldValue = (String) row.keys().get(colName);
									refDic.put(new StringBuilder("{").append(colName).append("}").toString(),fieldValue);
								}
								// carry over entries whose keys start with "<" into the row dictionary
								for(Map.Entry<String, Object> entry:ctx.Dic.entrySet())
								{
									if(entry.getKey().startsWith("<"))
										refDic.put(entry.getKey(),entry.getValue());
								}
								if("UPDATE".equalsIgnoreCase(csvSettings.getImportMode()))
								{
									csvImport.updateRecord(refDic, dbConnection);
								}else
								{
									csvImport.importRecord(refDic, dbConnection);
								}
								rowIndex++;
							}
						}
					}else
					{
						// Without a metadata table name, a single record is written using the full
						// context dictionary.
						if("UPDATE".equalsIgnoreCase(csvSettings.getImportMode()))
						{
							csvImport.updateRecord(refDic, dbConnection);
						}else
						{
							csvImport.importRecord(refDic, dbConnection);
						}
					}
				}
				dbConnection.getConnection().commit();
			}catch(Exception ex)
			{
				if(logger.isErrorEnabled())
					logger.error("Error processing database exports: ",ex);

				dbConnection.getConnection().rollback();
				throw ex;
			}
			finally
			{
				if(dbConnection!=null)
				{
					// Errors on close are ignored, so they cannot hide the commit result or the
					// rethrown exception.
					try{dbConnection.close();}catch(Exception ex){}
				}
			}
		}
	}

}
