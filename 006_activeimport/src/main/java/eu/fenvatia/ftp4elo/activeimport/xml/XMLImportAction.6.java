package eu.fenvatia.ftp4elo.activeimport.xml;

import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskLine;
import de.elo.ix.client.DocMaskZ;
import de.elo.ix.client.LockC;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;

import eu.fenvatia.elo.easyapi.ELOArcPathCompiler;
import eu.fenvatia.elo.easyapi.ELOIXExpressionParser;
import eu.fenvatia.elo.easyapi.ELOStructureElement;
import eu.fenvatia.elo.easyapi.ELOStructureElementContext;
import eu.fenvatia.elo.easyapi.ELOStructureElementHandler;
import eu.fenvatia.elo.easyapi.ELOStructureGenerator;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.FileBasedAction;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationItem;
import eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationObject;
import eu.fenvatia.parsers.ExpressionUtils;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import org.apache.http.util.TextUtils;

@FileBasedAction
public class XMLImportAction extends ActionBase {
	public class EvalExpressionResult {
		public boolean IsTable = false;
		public String[] Items = new String[0];
		public Object NativeObject = null;
	}

	private boolean isAbsolutePath(String path) {
		boolean ret = false;

		// A leading double backslash (UNC), a leading slash, or a drive letter followed by a colon
		// in the second character, e.g. "C:", count as absolute. Anything else is resolved against
		// the import directory.
		if (path.startsWith("\\\\"))
			ret = true;
		else if (path.startsWith("/"))
			ret = true;
		else if (path.length() >= 2) {
			if (path.substring(1, 2).equals(":"))
				ret = true;
		}

		return ret;
	}

	protected XMLDiscoverFilesInfo discoverFiles(XMLImportContext ctx) throws Exception {
		XMLDiscoverFilesInfo ret = new XMLDiscoverFilesInfo();

		{
			String filePattern = ctx.ImportRule.getDocFileName();
			if (filePattern != null && filePattern.length() > 0) {
				if (logger.isInfoEnabled())
					logger.info("Checking for document file ...");
				filePattern = (String) ctx.ExpressionParser.eval(filePattern, ctx.Dic);
				File docFile;
				// Only the document file pattern may be absolute. Signature, attachment and
				// preview patterns are always resolved against ctx.Dir.
				if (isAbsolutePath(filePattern)) {
					docFile = new File(filePattern);
				} else {
					docFile = new File(ctx.Dir, filePattern);
				}
				// The document file is recorded even when it does not exist, so the later count
				// and array sizing are based on it either way.
				ctx.MetaDocument.setDocFile(new File[] { docFile });
				if (docFile.isFile()) {
					if (logger.isInfoEnabled())
						logger.info("Document file found: " + docFile.getName());
					ctx.Dic.put("{$DocFileName}", docFile.getName());
					ctx.Dic.put("{$DocFileName.FullPath}", docFile.getPath());
				} else {
					if (logger.isInfoEnabled())
						logger.info("Document file not found: " + docFile.getName());
					ret.MissingDocFiles.add(docFile.getName());
				}
			}
		}

		// The signature, preview and attachment arrays are sized by the document file count. When
		// no document file is configured, the count is 0, and a found signature or preview file
		// then fails when it is stored at index 0.
		int docFilesCount = ctx.MetaDocument.getDocFile() != null ? ctx.MetaDocument.getDocFile().length : 0;

		File[] sigFileNames = new File[docFilesCount];
		File[] prevFileNames = new File[docFilesCount];
		File[] attFileNames = new File[docFilesCount];
		{
			String filePattern = ctx.ImportRule.getSigFileName();
			if (filePattern != null && filePattern.length() > 0) {
				if (logger.isInfoEnabled())
					logger.info("Checking for signature file ...");
				filePattern = (String) ctx.ExpressionParser.eval(filePattern, ctx.Dic);
				ctx.SigFile = new File(ctx.Dir, filePattern);
				if (ctx.SigFile.isFile()) {
					if (logger.isInfoEnabled())
						logger.info("Signature file found: " + ctx.SigFile.getName());
					ctx.Dic.put("{$SigFileName}", ctx.SigFile.getName());
					sigFileNames[0] = ctx.SigFile;
				} else {
					if (logger.isInfoEnabled())
						logger.info("Signature file not found: " + ctx.SigFile.getName());
					ret.MissingSigFiles.add(ctx.SigFile.getName());
				}
			}
		}

		{
			String filePattern = ctx.ImportRule.getAttFileName();
			if (filePattern != null && filePattern.length() > 0) {
				logger.info("Checking for attachment file ...");
				filePattern = (String) ctx.ExpressionParser.eval(filePattern, ctx.Dic);
				File attFile = new File(ctx.Dir, filePattern);
				if (attFile.isFile()) {
					if (ctx.MetaDocument.getLinkedFiles() == null)
						ctx.MetaDocument.setLinkedFiles(new ArrayList<File>());
					ctx.MetaDocument.getLinkedFiles().add(attFile);
				} else {
					if (logger.isInfoEnabled())
						logger.info("Attachment file not found: " + attFile.getName());
					ret.MissingAttFiles.add(attFile.getName());
				}
			}
		}

		{
			String filePattern = ctx.ImportRule.getPreviewFileName();
			if (filePattern != null && filePattern.length() > 0) {
				if (logger.isInfoEnabled())
					logger.info("Checking for preview file ...");
				filePattern = (String) ctx.ExpressionParser.eval(filePattern, ctx.Dic);

				if (filePattern != null && filePattern.length() > 0) {
					ctx.PreviewFile = new File(ctx.Dir, filePattern);
					if (ctx.PreviewFile.isFile()) {
						logger.info("Preview file found: " + ctx.PreviewFile.getName());
						ctx.Dic.put("{$PreviewFileName}", ctx.PreviewFile.getName());
						prevFileNames[0] = ctx.PreviewFile;
					} else {
						// Fehlende Preview-Datei ist nur ein Fehler, wenn sie erforderlich ist
						// und als Dokumentversion dient
						String fileRequiredExp = ctx.ImportRule.getPreviewFileRequired();
						// With no PreviewFileRequired expression, the preview counts as required.
						// The import is aborted only when it is required and also serves as the
						// document version; otherwise the absence is only logged.
						boolean fileRequired = true;
						if (!TextUtils.isEmpty(fileRequiredExp)) {
							fileRequired = ExpressionUtils.convertToBool(ctx.ExpressionParser.eval(fileRequiredExp, ctx.Dic));
						}
						if (fileRequired) {
							logger.info("Preview file not found: " + ctx.PreviewFile.getName());
							if (ctx.ImportRule.isPreviewAsDocVersion())
								throw new Exception("Preview file not found, but necessary: " + ctx.PreviewFile.getName());
						}
					}
				}
			}
		}

		ctx.MetaDocument.setSigFile(sigFileNames);
		ctx.MetaDocument.setPreviewFile(prevFileNames);
		ctx.MetaDocument.setAttFile(attFileNames);

		if (ctx.MetaDocument.getLinkedFiles() != null && !ctx.MetaDocument.getLinkedFiles().isEmpty()) {
			for (File f : ctx.MetaDocument.getLinkedFiles()) {
				File absFile = f;
				if (!absFile.isAbsolute())
					absFile = new File(ctx.MetaDocument.getFile().getParentFile(), absFile.getName());
				if (!absFile.isFile()) {
					if (logger.isWarnEnabled())
						logger.warn("Missing linked file " + absFile.toString());
					ret.MissingLinkFiles.add(absFile.getName());
				}
			}
		}

		File[] emptyFiles = ret.getEmptyFiles();
		File[] lockedFiles = ret.getLockedFiles();
		boolean filesMissing = ret.areFilesMissing();
		boolean filesEmpty = emptyFiles.length > 0;
		boolean filesLocked = lockedFiles.length > 0;
		if (filesMissing && logger.isWarnEnabled()) {
			logger.warn("One or more linked or document files missing. Postponing document...");
			for (String m : ret.allMissingFiles()) {
				logger.warn("File missing: " + m);
			}
		}
		if (filesEmpty && logger.isWarnEnabled()) {
			logger.warn("One or more linked or document empty. Postponing document...");
			for (File m : emptyFiles) {
				logger.warn("File empty: " + m.getName());
			}
		}
		if (filesLocked && logger.isWarnEnabled()) {
			logger.warn("One or more linked or document locked. Postponing document...");
			for (File m : lockedFiles) {
				logger.warn("File locked: " + m.getName());
			}
		}
		// Non-short-circuit OR on booleans; all three flags are already computed, so the result
		// equals ||. Any of missing, empty or locked files postpones the document by throwing
		// below.
		ctx.SkipDocument = filesMissing | filesEmpty | filesLocked;
		if (ctx.SkipDocument) {
			// wurde die maximale Wartezeit überschritten?
			XMLImportActionException.ExceptionCode exCode = XMLImportActionException.ExceptionCode.DiscoverErrorTemporary;
			long metaFileAge = ctx.getMetaFileAgeInSeconds();
			long param = ctx.MaxFileAge.intValue();
			// A MaxFileAge of zero or less disables the timeout, so the error stays temporary and
			// the document is retried. Example: MaxFileAge 600 with a meta file 650 seconds old
			// makes the error permanent and triggers the ".errmissing" error action.
			if (param > 0 && metaFileAge >= param) {
				exCode = XMLImportActionException.ExceptionCode.DiscoverErrorPermanent;
				if (ctx.ImportFileHandle != null)
					ctx.ImportFileHandle.executeErrorAction(".errmissing");
			}

			// The anonymous subclass attaches the discovery result through an instance
			// initializer, so callers can read which files were missing from the exception.
			throw new XMLImportActionException("discoverFiles not successful (" + exCode + ", AgeInSeconds := " + metaFileAge + ")", true, exCode) {
				private static final long serialVersionUID = 1L;
				{
					setDiscoverInfo(ret);
				}
			};
		}

		return ret;
	}

	protected void processStructures(XMLImportContext ctx) throws RemoteException, Exception {
		if (logger.isInfoEnabled())
			logger.info("Processing archiving structures ...");

		// In simulation mode only a step is recorded; no events run and no repository paths are
		// resolved.
		if (ctx.hasSimGraph()) {
			ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep("Parsing structures");
			return;
		}

		callEventMethod(ctx, ctx.Events.beforeProcessStructures);

		// SkipStep is set by the before-event and reset here, so it skips only this one step.
		if (ctx.SkipStep) {
			ctx.SkipStep = false;
			if (logger.isInfoEnabled())
				logger.info("Skipping archiving structures step. SkipStep := true");
			return;
		}

		// Path sources are used in a fixed priority: explicit archive paths, then ELOAutoIndex
		// mode, then the structure tree, then the plain structure list. In each, the first
		// resolved target becomes the parent and every later one is added as a reference.
		if (ctx.MetaDocument.arcPaths().size() > 0) {
			int idx = 0;
			for (String arcPath : ctx.MetaDocument.arcPaths()) {
				arcPath = arcPath.trim();
				if (arcPath.startsWith("[")) {
					// A bracketed path such as "[/A/B]" loses its first and last character. The
					// closing bracket is assumed to be present and is not checked.
					arcPath = arcPath.substring(1, arcPath.length() - 1);
				}
				String targetId = ctx.IXWrapper.lookupRepositoryPath(arcPath, ctx.IXWrapper.getDefaultDelimiter(), true);
				if (idx == 0)
					ctx.ParentGuid = targetId;
				else
					ctx.ReferenceIds.add(targetId);
				idx++;
			}
		} else if (ctx.ImportRule.getStructuresMode().compareToIgnoreCase("ELOAutoIndex") == 0) {
			String eloAutoIndex = ctx.ImportRule.getEloAutoIndex();
			if (eloAutoIndex == null || eloAutoIndex.length() == 0)
				eloAutoIndex = ctx.DocMask.getIndex();
			String[] autoIndexes = eloAutoIndex.split("\\|");
			ELOArcPathCompiler apCompiler = new ELOArcPathCompiler();
			for (int i = 0; i < autoIndexes.length; i++) {
				String arcPath = apCompiler.compile(autoIndexes[i], ctx.Sord);
				String targetId = null;
				if (arcPath.startsWith(ctx.IXWrapper.getDefaultDelimiter())) {
					targetId = ctx.IXWrapper.lookupRepositoryPath(arcPath, ctx.IXWrapper.getDefaultDelimiter(), true);
				} else if (arcPath.contains("=")) {
					// The split is limited to 2 parts, so "KEY=a=b" searches field KEY for the
					// value "a=b".
					String[] searchParts = arcPath.split("\\=", 2);
					targetId = ctx.IXWrapper.findFirstSord(searchParts[0], searchParts[1], null);
					if (targetId == null || targetId.length() == 0) {
						throw new Exception("Cannot resolve automatic index [AutoIndex := " + autoIndexes[i] + ", ArcPath := " + arcPath + "]");
					}
				} else {
					// Unvollständige Konfiguration
					throw new Exception("Invalid auto index definition for doc mask " + autoIndexes[i]);
				}
				// A ParentGuid of "0" means no parent has been assigned yet.
				if (ctx.ParentGuid.compareTo("0") == 0)
					ctx.ParentGuid = targetId;
				else
					ctx.ReferenceIds.add(targetId);
			}
		} else if (ctx.ImportRule.getStructureTree().size() > 0) {
			ELOStructureElementHandler handler = new ELOStructureElementHandler() {
				@Override
				public void afterCheckin(ELOStructureElementContext eleCtx) throws Exception {
					XMLImportAction.this.callEventMethod(ctx, ctx.Events.afterCreateUpdateStructure, eleCtx);
				}

				@Override
				public void beforeCheckin(ELOStructureElementContext eleCtx) throws Exception {
					ELOStructureElement ele = eleCtx.getElement();
					Object omappingId = ele.getExtendedProperties().get("businessobjectmappingid");
					if (omappingId instanceof UUID) {
						Sord sord = eleCtx.getTargetSord();
						UUID mappingId = (UUID) omappingId;
						BusinessObjectMapping bom = ctx.ImportRule.businessObjectMappings().getById(mappingId);
						BusinessObject bo = ctx.ImportRule.businessObjects().getById(bom.getObjectID());

						boolean needsCheckin = false;

						// 1. Set docmask
						DocMask docMask = ctx.IXWrapper.getIx().ix().checkoutDocMask(bom.getMaskName(), new DocMaskZ(2251799813685249L),
								LockC.NO);
						if (bom.getMaskName() != null) {
							int maskId = docMask.getId();
							if (sord.getMask() != maskId) {
								sord.setMask(maskId);
								needsCheckin = true;
							}
						}

						// 2. Vorhandene ObjKeys lesen und gemappte Werte setzen
						ArrayList<ObjKey> objKeyList = new ArrayList<ObjKey>();
						if (sord.getObjKeys() != null)
							objKeyList.addAll(Arrays.asList(sord.getObjKeys()));
						for (BusinessObjectPropertyMapping bopm : bom.getPropertyMappings()) {
							BusinessObjectProperty prop = bo.getProperties().getById(bopm.getPropertyID());
							String keyName = bopm.getExportMapping();
							String importMapping = bopm.getImportMapping();
							if (importMapping == null || importMapping.length() == 0)
								importMapping = "{" + bo.getName() + "." + prop.getName() + "}";
							String keyVal = evalSingleVal(importMapping, ctx, null, null);
							ObjKey okeyTarget = null;
							for (ObjKey okey : objKeyList) {
								if (okey.getName().equalsIgnoreCase(keyName)) {
									okeyTarget = okey;
									break;
								}
							}
							if (okeyTarget == null) {
								okeyTarget = new ObjKey();
								// -1 marks keys added here. Their ids are filled from the mask
								// lines in step 3, and a key whose name matches no mask line keeps
								// -1.
								okeyTarget.setId(-1); // Anm.: Id wird in 3.
								// (unten) ermittelt...
								okeyTarget.setName(keyName);
								objKeyList.add(okeyTarget);
							}
							// Every mapped property forces a checkin, even when the value did not
							// change.
							okeyTarget.setData(eloSplitString(keyVal));
							needsCheckin = true;
						}

						// 3. Ids für neu hinzugefügte ObjKeys bestimmen
						for (ObjKey objKey : objKeyList) {
							if (objKey.getId() == -1) {
								// Id aus den Maskenzeilen bestimmen (key:id)
								for (DocMaskLine dml : docMask.getLines()) {
									if (dml.getKey().equalsIgnoreCase(objKey.getName())) {
										objKey.setId(dml.getId());
										break;
									}
								}
							}
						}

						// 4. Leere ObjKeys für fehlende Maskenzeilen ergänzen
						for (DocMaskLine dml : docMask.getLines()) {
							boolean foundKey = false;
							for (ObjKey objKey : objKeyList) {
								if (dml.getId() == objKey.getId()) {
									foundKey = true;
									break;
								}
							}
							if (!foundKey) {
								ObjKey okeyTarget = new ObjKey();
								okeyTarget.setId(dml.getId());
								okeyTarget.setName(dml.getKey());
								okeyTarget.setData(new String[0]);
								objKeyList.add(okeyTarget);
							}
						}

						// 5. ObjKeys zurück in Sord
						sord.setObjKeys(objKeyList.toArray(new ObjKey[0]));

						eleCtx.setNeedsCheckin(needsCheckin);
						XMLImportAction.this.callEventMethod(ctx, ctx.Events.onCreateUpdateStructure, eleCtx);
					}
				}
			};

			if (ctx.ArcPathList.size() > 0) {
				// Geskriptete Archivpfade
				if (logger.isInfoEnabled())
					logger.info("Creating structure using arc path list from scripting ...");
				int idx = 0;
				for (int i = 0; i < ctx.ArcPathList.size(); i++) {
					String arcPath = ctx.ArcPathList.get(i);
					// Each scripted path's first character is taken as its delimiter, e.g.
					// "¶Root¶Sub" is split on "¶". Empty or null entries are skipped and do not
					// advance idx.
					String arcPathParentId = "1";
					String delimiter = null;
					if (arcPath != null && arcPath.length() > 0) {
						delimiter = arcPath.substring(0, 1);
						String targetId = ctx.IXWrapper.createRepositoryPath(arcPath, delimiter);
						if (idx == 0)
							ctx.ParentGuid = targetId;
						else
							ctx.ReferenceIds.add(targetId);
						idx++;
					}
				}
			} else {
				// Standard Archivpfade erstellen
				if (logger.isInfoEnabled())
					logger.info("Creating structure using structure generator ...");
				ELOStructureGenerator sgenerator = new ELOStructureGenerator(ctx.IXWrapper, null, handler);
				sgenerator.generate(ctx.ImportRule.getStructureTree(), ctx.Dic);
				// The parent is the generator's explicit parent id. If there is none, it is the
				// first reference key in the key set's iteration order, and the remaining keys
				// become references.
				Set<String> keySet = sgenerator.getReferences().keySet();
				String[] resIdArray = keySet.toArray(new String[0]);
				int startIndex = 0;
				if (sgenerator.getParentId() != null) {
					ctx.ParentGuid = sgenerator.getParentId();
				} else if (resIdArray.length > 0) {
					ctx.ParentGuid = resIdArray[startIndex++];
				}
				for (int i = startIndex; i < resIdArray.length; i++)
					ctx.ReferenceIds.add(resIdArray[i]);
			}
		} else {
			for (XMLStructure structure : ctx.ImportRule.structures()) {
				String[] parts = new String[structure.size()];
				String[] sortModes = new String[structure.size()];
				for (int i = 0; i < structure.size(); i++) {
					XMLStructureElement element = structure.get(i);
					String displayName = element.getDisplayName();
					parts[i] = ctx.ExpressionParser.eval(displayName, ctx.Dic).toString();
					sortModes[i] = element.getSortMode() + "";
				}

				String arcPath = ctx.IXWrapper.getDefaultDelimiter() + ExpressionUtils.join(parts, ctx.IXWrapper.getDefaultDelimiter());
				// This sort-mode path is built but not passed to the lookup.
				String arcPathSortMode = ctx.IXWrapper.getDefaultDelimiter() + ExpressionUtils.join(sortModes, ctx.IXWrapper.getDefaultDelimiter());
				String targetId = ctx.IXWrapper.lookupRepositoryPath(arcPath, ctx.IXWrapper.getDefaultDelimiter(), true);
				if (ctx.ParentGuid.compareTo("0") == 0)
					ctx.ParentGuid = targetId;
				else
					ctx.ReferenceIds.add(targetId);
			}
		}

		callEventMethod(ctx, ctx.Events.afterProcessStructures);
	}

	protected void processVariables(XMLImportContext ctx, String eventName) throws Exception {
		String message = "Processing variables ";
		if (eventName != null)
			message += "for event " + eventName;
		// A null eventName selects the variables that are not bound to an event, and only that
		// pass fires the before and after variable events.
		XMLVariableCollection vars = ctx.ImportRule.variables().filter(eventName);
		message += ", count := " + vars.size() + "...";
		logger.info(message);

		SimulationObject variablesSim = null;
		if (ctx.hasSimGraph()) {
			ctx.SimulationStep = ctx.SimulationGraph.addSimulationStep(message);
			variablesSim = ctx.SimulationStep.addObject("variables");
		}

		if (eventName == null)
			callEventMethod(ctx, ctx.Events.beforeProcessVariables);
		for (XMLVariable var : vars) {
			SimulationItem varExpr = variablesSim != null ? variablesSim.addData(var.getName()) : null;
			try {
				boolean castAsString = false;
				String joinPrefix = "¶¶";
				Object varVal;
				// A leading "!" forces evaluation and is stripped. Values that are neither
				// "!"-prefixed nor expressions are stored literally.
				if (var.getValue().startsWith("!") || ELOIXExpressionParser.isExpression(var.getValue())) {
					String evalTerm = var.getValue();
					if (evalTerm.startsWith("!"))
						evalTerm = var.getValue().substring(1);
					// castAsString is always false here, so the native result object is stored
					// rather than a joined string.
					if (castAsString)
						varVal = evalExpression(evalTerm, ctx.ExpressionParser, // The expression parser
								ctx.Dic, // Variable dictionary
								ctx.MetaDocument, // Metadata source
								"¶", // Multi-Line delimiter
								joinPrefix); // Table prefix
					else {
						EvalExpressionResult res = evalExpressionDetail(evalTerm, ctx.ExpressionParser, // The expression parser
								ctx.Dic, // Variable dictionary
								ctx.MetaDocument);
						varVal = res.NativeObject;
					}
				} else {
					varVal = var.getValue();
				}
				// A null result leaves any earlier value under the same name in the dictionary.
				if (varVal != null) {
					String varName = "<" + var.getName() + ">";
					if (logger.isInfoEnabled())
						logger.info("Putting variable " + varName + " --> " + varVal);
					// Variables are stored with angle brackets, e.g. variable Foo is stored under
					// "<Foo>".
					ctx.Dic.put("<" + var.getName() + ">", varVal);
					if (varExpr != null)
						varExpr.setValue(varVal);
				}
			} catch (Exception ex) {
				if (logger.isWarnEnabled())
					logger.warn("Error processing variable " + var.getName() + ":", ex);
				if (varExpr != null)
					varExpr.setException(ex);
			}
		}
		if (eventName == null)
			callEventMethod(ctx, ctx.Events.afterProcessVariables);
	}

}
