/*
 * Serves the remote object operations against the repository index server through the wrapper held
 * by each session: creating and updating objects, running move, delete, reference and script
 * actions, reading masks, counters and users, fetching object details and paging searches. Each
 * public method except login resolves the session from the session manager by session id and the
 * current request, then calls the index server through that session's wrapper. Inbound key names
 * are translated with the key-in table in createUpdate and searchObject, and outbound ones with
 * the key-out table in convertToEloObject. searchObject keeps the next absolute offset of each
 * open search in the session's offset map between calls, so paging only works within the same
 * session.
 */
package at.elo.remoting;

import de.elo.ix.client.CheckoutUsersC;
import de.elo.ix.client.CounterInfo;
import de.elo.ix.client.DocMask;
import de.elo.ix.client.DocMaskC;
import de.elo.ix.client.DocMaskLine;
import de.elo.ix.client.DocVersion;
import de.elo.ix.client.EditInfo;
import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.EditInfoZ;
import de.elo.ix.client.FileData;
import de.elo.ix.client.FindByFulltextCtrl;
import de.elo.ix.client.FindByIndex;
import de.elo.ix.client.FindByType;
import de.elo.ix.client.FindChildren;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindOptions;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.IXConnIXServicePortIF_2;
import de.elo.ix.client.KeyValue;
import de.elo.ix.client.LockC;
import de.elo.ix.client.LockZ;
import de.elo.ix.client.MapData;
import de.elo.ix.client.MapValue;
import de.elo.ix.client.MaskName;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.SearchModeC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordZ;
import de.elo.ix.client.UserInfo;
import de.elo.utils.ISODate;

import eu.fenvatia.elo.easyapi.ELOASScript;
import eu.fenvatia.elo.easyapi.ELODateUtils;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.net.soap.SOAPCallCookie;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;
import eu.fenvatia.serialization.xml.XMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on the webService field inherited from the base class, whose wsContext is used on every
 * call to reach the shared session manager.
 */
public class EloServiceImpl extends EloServiceBase {
	protected static Logger log = LoggerFactory.getLogger(EloServiceImpl.class);
	
	public EloServiceImpl(EloServiceObject webService) {
		super(webService);
	}

	/**
	 * Returns true for null or a zero-length string. Whitespace counts as content, so " " gives
	 * false.
	 */
	private boolean isEmpty(String str) {
		if(str != null && str.length() > 0)
			return false;
		return true;
	}
	
	/**
	 * True only for one or more ASCII digits, so "42" gives true and "", "-5" or "4a" give false.
	 * The argument must not be null, because Pattern.matches throws on a null input.
	 */
	private boolean isNumeric(String s) {
		return Pattern.matches("\\d+", s);
	}

	/**
	 * Passes no input and no wrapper. allVersions and attachDocData therefore keep EloObject's
	 * defaults, and no map fields are loaded. searchObject uses this form.
	 */
	private EloObject convertToEloObject(Sord sord, EditInfo einfo, EloSession session, SOAPCallCookie call) throws Exception {
		return convertToEloObject(sord, einfo, session, call, null, null);
	}
	
	/**
	 * Builds a fresh EloObject from a sord. Copies its identity, dates, name and memo, translates
	 * its index keys to outbound names, lists its document versions with download URLs, and can
	 * also embed version bytes and load map domains. When input is given, its allVersions,
	 * attachDocData and mapDomains settings steer the result, and ixWrapper must then be non-null
	 * if map domains are requested.
	 */
	private EloObject convertToEloObject(Sord sord, EditInfo einfo, EloSession session, SOAPCallCookie call, EloObject input, ELOIXWrapper ixWrapper) throws Exception {
		EloObject ret = new EloObject();
		if(input != null) {
			ret.setAllVersions(input.getAllVersions());
			ret.setAttachDocData(input.getAttachDocData());
		}
		// Keeps both the GUID and the numeric id, because callers use either form to refer to the
		// object.
		ret.setId(sord.getGuid());
		ret.setIdNumeric(sord.getId());
                ret.setParentId(Integer.toString(sord.getParentId()));
		ret.setMaskId(sord.getMaskName());
		ret.setType(sord.getType());
		// ISO dates are read in the JVM default time zone, so the same repository value can give
		// different Date instants on servers in different zones.
		ret.setXDate(ISODate.toDate(sord.getXDateIso(), TimeZone.getDefault()));
		ret.setIDate(ISODate.toDate(sord.getIDateIso(), TimeZone.getDefault()));
		ret.setShort(sord.getName());
		ret.setUploadUrl(calcUploadUrl(sord.getGuid(), session, call.getRequest()));
		ret.setMemo(sord.getDesc());

		// The translator maps repository key names to the names clients expect. The mapping table
		// comes from the session manager shared by all sessions.
		EloSessionManager eloSessionMgr = EloSessionManager.getInstance(webService.wsContext);
		EloKeyNameTranslator tOut = new EloKeyNameTranslator(eloSessionMgr.getKeyOutTranslations());
		
		if(sord.getObjKeys() != null) {
			EloMap metamap = new EloMap();
			for(ObjKey key : sord.getObjKeys()) {
				String keyName = tOut.translate(key.getName());
				String keyVal = null;
				
				// Keys with null or empty data are left out of the metadata. A single value is
				// used as is, and several values are joined with the session delimiter, so
				// ["a","b"] with delimiter "|" becomes "a|b".
				if(key.getData() != null && key.getData().length > 0) {
					if(key.getData().length == 1)
						keyVal = key.getData()[0];
					else if(key.getData().length == 0)
						keyVal = "";
					else
						keyVal = ExpressionUtils.join(key.getData(), session.getDelimiter());
									
					metamap.put(keyName, keyVal);
				}
			}

			// Metadata is set only when the sord carries object keys. Otherwise it keeps the
			// EloObject default.
			ret.setMetadata(
				metamap
			);
		}

		DocVersion[] versions = new DocVersion[0];
		EloDocVersion currentVersion = null;
		EloDocVersion[] allocVersions = null;
		
		// The full version list comes from the EditInfo document only when all versions are asked
		// for and an EditInfo exists. Otherwise just the sord's own document version is used, or
		// none if it has none.
		if(ret.getAllVersions() && einfo != null)
			versions = einfo.getDocument().getDocs();
		else {
			if(sord.getDocVersion() != null)
				versions = new DocVersion[] { sord.getDocVersion() };
		}

		allocVersions = new EloDocVersion[versions.length];
		
		int idx = 0;
		for(DocVersion ver : versions) {
			EloDocVersion vItem = new EloDocVersion();
			String date = null;
			String ext = ver.getExt();
			TimeZone tz = TimeZone.getDefault();

			// Drops one leading dot from the extension, so ".pdf" is reported as "pdf".
			if(ext != null && ext.startsWith("."))
				ext = ext.substring(1);

			// The update date wins when it is present and non-empty; otherwise the creation date
			// is reported.
			if(ver.getUpdateDateIso() != null && ver.getUpdateDateIso().length() > 0)
				date = ver.getUpdateDateIso();
			else
				date = ver.getCreateDateIso();

			vItem.setComment(ver.getComment());
			vItem.setDate(ISODate.toDate(date, tz));
			vItem.setUserName(ver.getOwnerName());
			vItem.setName(ver.getVersion());
			vItem.setId(ver.getGuid());
			vItem.setMd5(ver.getMd5());
			vItem.setDownloadUrl(calcDownloadUrl(sord.getGuid(), ver.getGuid(), session, call.getRequest(), null));
			vItem.setExtension(ext);
			vItem.setSize(ver.getSize());

			// When attachDocData is set, each version's content is downloaded in full into memory,
			// so large or many versions raise memory use and response size accordingly.
			if(ret.getAttachDocData()) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				HTTPProxyClass.download(new URL(ver.getUrl()), bos);
				vItem.setData(bos.toByteArray());
				bos.close();
			}

			// The work version becomes the current version. If several versions are flagged, the
			// last flagged one wins.
			if(ver.isWorkVersion())
				currentVersion = vItem;
                        
			allocVersions[idx] = vItem;
			idx++;
		}

		// Falls back to the first listed version, so three versions with none flagged give the
		// first as current, and an empty list leaves current null.
		if(currentVersion == null && allocVersions.length > 0)
			currentVersion = allocVersions[0];

		ret.setCurrentVersion(currentVersion);

		// The full array is exposed only when all versions were asked for. Otherwise the caller
		// sees just the current version.
		if(ret.getAllVersions()) {
			ret.setDocVersions(allocVersions);
		}

		// Only the first reference path is reported as the target path.
		if(sord.getRefPaths() != null && sord.getRefPaths().length > 0) 
			ret.setTargetArcPath(sord.getRefPaths()[0].getPathAsString());

		// Each requested map domain is read for this object's numeric id without a lock. The
		// collected fields are set even when some domains fail.
		if(input != null && input.getMapDomains() != null) {
			EloMap mapFields = new EloMap();
			for(String mapDomain : input.getMapDomains()) {
				String objID = Integer.toString(sord.getId());

				try {
					if(log.isInfoEnabled())
						log.info("Collecting values for map domain " + mapDomain);
	
					MapData md = ixWrapper.getIx().ix().checkoutMap(mapDomain, objID, null, LockC.NO);

					if(md.getItems() != null) {
						boolean newVariant = false;

						if(newVariant) {
							for(java.util.Map.Entry<String, MapValue> kv : md.getMapItems().entrySet()) {
								EloMapElement meItem = new EloMapElement();
								MapValue mv = kv.getValue();
	
								meItem.setKey(kv.getKey());
	
								if(mv.getBlobValue() != null) {
									FileData fdBlob = mv.getBlobValue();
									byte[] blobData = fdBlob.getData();
	
									try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
										if(blobData != null) {
											bos.write(blobData, 0, blobData.length);
										} else {
											blobData = new byte[16*1024]; /* use 16k blocks */
											try(InputStream strm = fdBlob.getStream()) {
												int readed = 0;
												do {
													readed = strm.read(blobData, 0, blobData.length);
													if(readed > 0)
														bos.write(blobData, 0, readed);
												} while(readed > 0);
											}
										}
	
										if(bos.size() > 0) {
											String blobStr = Base64.getEncoder().encodeToString(bos.toByteArray());							
											meItem.setValue(blobStr);
										}
									}
								} else {
									meItem.setValue(mv.getValue());
								}

								mapFields.getMapData().add(meItem);
							}
						} else {
							// Copies each key and value as it stands and tags it with the domain
							// it came from, so entries from several domains can share one list.
							for(KeyValue kv : md.getItems()) {
								EloMapElement meItem = new EloMapElement();
								meItem.setKey(kv.getKey());
								meItem.setValue(kv.getValue());
								meItem.setMapDomain(md.getDomainName());
								mapFields.getMapData().add(meItem);
							}
						}
					}
				} catch(Exception ex) {
					// A domain that cannot be read is only logged. Loading goes on with the
					// remaining domains, and the call does not fail.
					log.warn("Cannot load requested map " + mapDomain + " for object " + objID);
				}
			}

			ret.setMapFields(mapFields);
		}

		return ret;
	}
	
	@Override
	public EloObject createUpdate(SOAPCallCookie call, String sessionId, EloObject input) throws Exception {
		if(EloLicenseDatabase.hasInstance())
			EloLicenseDatabase.getInstance().writeActivityAsync(sessionId, LicenseActivityType.Write);

		EloSessionManager eloSessionMgr = EloSessionManager.getInstance(webService.wsContext);
		EloSession session = eloSessionMgr.querySession(sessionId, call.getRequest());
		EloKeyNameTranslator tIn = new EloKeyNameTranslator(eloSessionMgr.getKeyInTranslations());
		
		IXConnIXServicePortIF_2 ix = session.getIxWrapper().getIx().ix();
		ELOIXWrapper ixWrapper = session.getIxWrapper();
		String guid = input.getId();
		EditInfo einfo = null;
		// The same flag set drives checkout or creation, and its sord part is reused for
		// checkinSord below.
		EditInfoZ einfoFlags = EditInfoC.mbSordDoc;
		LockZ lockFlags = LockC.NO;
		// A value of -1 means no parent was requested, so an existing object stays where it is and
		// a new one keeps the parent createDoc gave it.
		int parentId = -1;

		if(input.getTargetArcPath() != null && input.getTargetArcPath().length() > 0) {
			String delimiter;
			String arcPath = input.getTargetArcPath();

			// A leading "!" marks the rest of the path as an expression. Each metadata value is
			// available as "[key]", so a key Year with value 2020 can be referenced as [Year]. The
			// result is cast to String, so the expression must yield one.
			if(arcPath.startsWith("!")) {
				ExpressionDictionary dictionary = new ExpressionDictionary();

				if(input.getMetadata() != null) {
					for(EloMapElement ele : input.getMetadata().getMapData()) {
						dictionary.put("[" + ele.getKey() + "]", ele.getValue());
					}
				}

				arcPath = (String)ExpressionParser.Eval(arcPath.substring(1), dictionary);
			}

			if(log.isDebugEnabled()) {
				log.debug("Target-Arcpath: " + arcPath );
			}
			
			// The first character of the resolved path is its delimiter, so "/Archive/2020" uses
			// "/". The path is created as needed.
			delimiter = arcPath.substring(0, 1);

			try {
				String newId = ixWrapper.createRepositoryPath(arcPath, delimiter);
				// The returned id may be numeric or not. A non-numeric id is resolved to the
				// numeric sord id, because parentId is compared and stored as an int.
				if(!isNumeric(newId))
					parentId = ixWrapper.getSordId(newId);
				else
					parentId = Integer.parseInt(newId);
			} catch(Exception ex) {
				if(log.isErrorEnabled()) {
					log.error("Error creating arcpath: " + arcPath + ", delimiter: " + delimiter);
				}

				// The error is logged with the path and delimiter and then rethrown unchanged, so
				// no object is created or changed.
				throw ex;
			}
		} else if(input.getParentId() != null && input.getParentId().length() > 0) {
			// Same rule as for the path: a non-numeric parent id is resolved to its numeric sord
			// id.
			if(!isNumeric(input.getParentId()))
				parentId = ixWrapper.getSordId(input.getParentId());
			else
				parentId = Integer.parseInt(input.getParentId());
		}
		
		boolean needsMove = false;

		if(guid != null && guid.length() != 0) {
			// An existing object is checked out without a lock. A move is flagged only when a
			// parent was requested and it differs from the current one, and the move is done after
			// checkin.
			einfo = ix.checkoutDoc(guid, null, einfoFlags, lockFlags);

			if(parentId != -1 && einfo.getSord().getParentId() != parentId)
				needsMove = true;
		} else {
			// The new object is only prepared here and is stored by checkinSord below.
			einfo = ix.createDoc(null, "0", null, einfoFlags);
			Date nulldate = new Date();
			
			// Missing dates default to now. Only the external date is written to the sord below;
			// the insert date is set on the input alone.
			if(input.getIDate() == null)
				input.setIDate(nulldate);
			
			if(input.getXDate() == null)
				input.setXDate(nulldate);

			// A new object gets its parent directly, so it never needs a move.
			if(parentId != -1)
				einfo.getSord().setParentId(parentId);
		}

		Sord si = einfo.getSord();
		DocMask mask = null;
		
		if(input.getMaskId() != null && input.getMaskId().length() > 0) {
			// The mask is checked out with all its lines so that key ids can be resolved against
			// them further down.
			mask = ixWrapper.getIx().ix().checkoutDocMask(input.getMaskId(), DocMaskC.mbAll, LockC.NO);
			si.setMask(mask.getId());
		}

		// The name is always overwritten, even with null, while a type of 0 leaves the current
		// type untouched.
		si.setName(input.getShort());

		if(input.getType() != 0)
			si.setType(input.getType());

		if(input.getXDate() != null)
			si.setXDateIso(ISODate.parseDate(input.getXDate(), TimeZone.getDefault()));

		/* checkin metadata */
		EloMap metamap = input.getMetadata();

		// When metadata is given, the collected keys replace the sord's whole key array. Keys left
		// out of the input are therefore not kept.
		if(metamap != null) {
			ArrayList<ObjKey> objkeys = new ArrayList<ObjKey>();
			
			for(EloMapElement element : metamap.getMapData()) {
				ObjKey objkey = null;

				for(ObjKey o : objkeys) {
					if(o.getName().equalsIgnoreCase(element.getKey())) {
						objkey = o;
						break;
					}
				}

				objkey = new ObjKey();

				String inKey = element.getKey();
				// The client key name is mapped to the repository key name. An empty translation
				// is only warned about, and the empty name is still written.
				String transKey = tIn.translate(inKey);

				if(log.isInfoEnabled())
					log.info("Key (" + inKey + " --> " + transKey + ") := " + element.getValue());

				if(transKey == null || transKey.length() == 0) {
					if(log.isWarnEnabled())
						log.warn("Input key " + element.getKey() + " translated value is empty");
				}

				objkey.setName(transKey);
				
				// A non-empty value array is written as multiple values; otherwise the single
				// value becomes a one-element array.
				if(element.getValueArray() != null && element.getValueArray().length > 0)
					objkey.setData(element.getValueArray());
				else
					objkey.setData(new String[] { element.getValue() });
				
				/* the file name key has a fixed id, all others are resolved from the mask */
				if(element.getKey().compareToIgnoreCase("ELO_FNAME") == 0) {
					objkey.setId(51);
				} else {
					// -1 marks the key id as not yet known, to be resolved against the mask lines
					// below.
					objkey.setId(-1);
				}

				objkeys.add(objkey);
			}

			// Resolves each unresolved key by a case-insensitive match of its name against the
			// mask line keys. Without a mask, or without a match, the id stays -1.
			if(mask != null) {
				for(ObjKey objkey : objkeys) {
					if(objkey.getId() != -1)
						continue;

					for(DocMaskLine dml : mask.getLines()) {
						if(dml.getKey().compareToIgnoreCase(objkey.getName()) == 0) {
							objkey.setId(dml.getId());
							break;
						}
					}
				}
			}

			si.setObjKeys(objkeys.toArray(new ObjKey[0]));
		}

		try {
			// checkinSord returns the numeric object id. For a new object the GUID is looked up
			// from it, because the input and the upload URL use the GUID.
			int retObjId = ix.checkinSord(si, einfoFlags.getSordZ(), lockFlags);

			if(guid == null || guid.length() == 0)
				guid = ixWrapper.getSordGuid(retObjId);

			// The move happens after checkin, so the updated data is already stored even if the
			// move then fails.
			if(needsMove) {
				ixWrapper.moveObject(guid, Integer.toString(parentId));
			}

			input.setId(guid);
			input.setUploadUrl(calcUploadUrl(guid, session, call.getRequest()));
		} catch(Exception ex) {
			// The input is dumped for diagnosis, and the error is rethrown with the sord GUID and
			// the original cause attached.
			EloServiceObject.dumpObject(input);
			throw new Exception("Error creating/updating object " + si.getGuid() + ": ", ex);
		}

		return input;
	}
	
	@Override
	public EloAction executeAction(SOAPCallCookie call, String sessionId, EloAction input) throws Exception {	
		EloSessionManager eloSessionMgr = EloSessionManager.getInstance(webService.wsContext);
		EloSession session = eloSessionMgr.querySession(sessionId, call.getRequest());
		ELOIXWrapper ixWrapper = session.getIxWrapper();

		if(input.getActionType() == EloActionType.MoveObject) {
			if(input.getSourceObjectID() == null || input.getSourceObjectID().length() == 0)
				throw new Exception("No source object ID has been specified");

			if(input.getDestinationObjectID() == null || input.getDestinationObjectID().length() == 0)
				throw new Exception("No destination object ID has been specified");

			ixWrapper.moveObject(input.getSourceObjectID(), input.getDestinationObjectID());
		} else if(input.getActionType() == EloActionType.Delete) {
			if(input.getSourceObjectID() == null || input.getSourceObjectID().length() == 0)
				throw new Exception("No source object ID has been specified");
	
			ixWrapper.deleteObject(input.getSourceObjectID());
		} else if(input.getActionType() == EloActionType.CreateReference) {
			if(input.getSourceObjectID() == null || input.getSourceObjectID().length() == 0)
				throw new Exception("No source object ID has been specified");

			if(input.getDestinationObjectID() == null || input.getDestinationObjectID().length() == 0)
				throw new Exception("No destination object ID has been specified");

			ixWrapper.createReference(input.getSourceObjectID(), input.getDestinationObjectID());
		} else if(input.getActionType() == EloActionType.AutomationServices) {
			ELOASScript script = session.getScriptHost().getASScript();
			Object ret = script.executeRule(input.getRulesetName(), input.getParameters(), Integer.toString(ixWrapper.getActiveUserId()));

			if(ret == null)
				input.setResultString(null);
			else
				input.setResultString(ret.toString());
		}

		return input;
	}

	@Override
	public EloSchemaInfo getSchema(SOAPCallCookie call, String sessionId, EloSchemaInfo input) throws Exception {
		EloSessionManager eloSessionMgr = EloSessionManager.getInstance(webService.wsContext);
		EloSession session = eloSessionMgr.querySession(sessionId, call.getRequest());
		IXConnIXServicePortIF_2 ix = session.getIxWrapper().getIx().ix();
		ELOIXWrapper ixWrapper = session.getIxWrapper();

		if(input.getQueries() == null || input.getQueries().length == 0)
			throw new Exception("schemaInfo::queries must not be empty");

		HashMap<String, EloSchemaObject> hmObjects = new HashMap<>();
		EditInfoZ editz = new EditInfoZ(0, new SordZ(0));
		DocMask[] maskList = null;
		CounterInfo[] counters = null;
		MaskName[] maskNames = null;

		EloSchemaSerializationType[] serMasks = input.containsType(EloSchemaType.DocumentMask);
		EloSchemaSerializationType[] serCounters = input.containsType(EloSchemaType.Counter);

		if(serMasks.length > 0) {
			// createDoc is called here only to read the list of mask names it returns, using the
			// bits set on editz.
			editz.setBset(1L);
			String[] idArray = input.collectIdArray(EloSchemaType.DocumentMask);
			String[] regexArray = input.collectSearchRegexArray(EloSchemaType.DocumentMask);
			maskNames = ix.createDoc("0", "0", null, editz).getMaskNames();
			// Each regex is compiled once before the loop, so an invalid pattern fails the whole
			// call before any mask is looked at.
			Pattern[] patterns = new Pattern[regexArray.length];
			for(int r = 0; r < regexArray.length; r++)
				patterns[r] = Pattern.compile(regexArray[r]);
			
			for(int i = 0; i < maskNames.length; i++) {
				boolean skipEntry = false;

				/* with filters, a mask is taken when its id, name or GUID is asked for or a regex matches its name */
				if(idArray.length > 0 || regexArray.length > 0) {
					skipEntry = true;
					for(String id : idArray)
						if(id.equals(Integer.toString(maskNames[i].getId())) || id.equalsIgnoreCase(maskNames[i].getName()) || id.equalsIgnoreCase(maskNames[i].getGuid()))
							skipEntry = false;
					// matches() needs the whole name to match, so the pattern Invoice accepts
					// "Invoice" but not "Invoice 2020".
					for(Pattern pattern : patterns)
						if(pattern.matcher(maskNames[i].getName()).matches())
							skipEntry = false;
				}

				if(skipEntry)
					continue;

				EloSchemaObject eso = new EloSchemaObject();
				eso.setType(EloSchemaType.DocumentMask);
				eso.setName(maskNames[i].getName());
				eso.setGuid(maskNames[i].getGuid());
				eso.setId(maskNames[i].getId());

				if(maskNames[i].isDocumentMask())
					eso.pushAttribute(EloSchemaAttributeType.Documents);

				if(maskNames[i].isFolderMask())
					eso.pushAttribute(EloSchemaAttributeType.Folders);

				if(maskNames[i].isSearchMask())
					eso.pushAttribute(EloSchemaAttributeType.Search);

				// For descriptor or package serialization, the full mask is checked out. Its lines
				// become MaskLine children, and the mask itself is serialized to XML bytes as the
				// descriptor.
				if(Utils.containsObject(serMasks, EloSchemaSerializationType.Descriptor) ||
				   Utils.containsObject(serMasks, EloSchemaSerializationType.Package)) {
					DocMask dm = ix.checkoutDocMask(maskNames[i].getGuid(), DocMaskC.mbAll, LockC.NO);
					EloSchemaObject[] keys = new EloSchemaObject[dm.getLines().length];
					int idx = 0;

					for(DocMaskLine dml : dm.getLines()) {
						EloSchemaObject ess = new EloSchemaObject();
						ess.setType(EloSchemaType.MaskLine);
						ess.setName(dml.getKey());
						ess.setId(dml.getId());
						ess.setCaption(dml.getName());
						keys[idx++] = ess;
					}

					eso.setChildren(keys);
					
					ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
					XMLSerializer.serialize(dm, bos);

					EloInlineFile descriptor = new EloInlineFile();
					descriptor.setByteArray(bos.toByteArray());
					bos.close();

					eso.setDescriptor(descriptor);
				}

				hmObjects.put("M" + eso.getGuid(), eso);
			}
		}

		if(serCounters.length > 0) {
			String[] idArray = input.collectIdArray(EloSchemaType.Counter);

			// An empty id list is passed to checkoutCounters as null rather than as an empty
			// array.
			if(idArray.length == 0)
				idArray = null;

			counters = ix.checkoutCounters(idArray, false, LockC.NO);

			for(CounterInfo cinfo : counters) {
				EloSchemaObject eso = new EloSchemaObject();
				eso.setType(EloSchemaType.Counter);
				eso.setName(cinfo.getName());
				// The counter's current value is attached as a string attribute.
				eso.pushAttribute(EloSchemaAttributeType.Value, Integer.toString(cinfo.getValue()));
				hmObjects.put("C" + cinfo.getName(), eso);
			}
		}

		Set<java.util.Map.Entry<String, EloSchemaObject>> es = hmObjects.entrySet();
		// Copies the collected objects into an array sized to the map.
		EloSchemaObject[] objs = new EloSchemaObject[hmObjects.size()];
		int idx = 0;
		
		for(java.util.Map.Entry<String, EloSchemaObject> e : es) {
			objs[idx++] = e.getValue();
		}

		input.setObjects(objs);
		return input;
	}

    @Override
    public EloUserInfoHolder getUserInfos(SOAPCallCookie call, String sessionId, EloUserInfoHolder input) throws Exception {
        EloSessionManager eloSessionMgr = EloSessionManager.getInstance(webService.wsContext);
        EloSession session = eloSessionMgr.querySession(sessionId, call.getRequest());
        IXConnIXServicePortIF_2 ix = session.getIxWrapper().getIx().ix();
        ELOIXWrapper ixWrapper = session.getIxWrapper();
        ArrayList<String> sIds = new ArrayList<>();
        ArrayList<EloUserInfo> eloUserInfos = new ArrayList<>();

        String[] ids = null;

        // the users asked for by id, else by name; none asked for: all users
        if (input != null && input.getUsers() != null)
            for (EloUserInfo u : input.getUsers())
                sIds.add(u.getId() >= 0 ? Integer.toString(u.getId()) : u.getName());
        if (sIds.size() > 0)
            ids = sIds.toArray(new String[0]);

        // BY_IDS is used whether the entries are numeric ids or names, and ids stays null when no
        // user was asked for.
        UserInfo[] uis = ix.checkoutUsers(ids, CheckoutUsersC.BY_IDS, LockC.NO);

        for (UserInfo ui : uis) {
            EloUserInfo eui = new EloUserInfo();
            int[] groups = ui.getGroupList();
            String[] memberOfIds = (groups == null) ? new String[0] : new String[groups.length];

            for (int i = 0; groups != null && i < groups.length; i++) {
                memberOfIds[i] = Integer.toString(groups[i]);
            }

            eui.setGuid(ui.getGuid());
            eui.setId(ui.getId());
            eui.setName(ui.getName());
            // Takes the first user property as the NT name, if there is one.
            eui.setNtName(ui.getUserProps() != null && ui.getUserProps().length > 0 ? ui.getUserProps()[0] : null);
            eui.setMemberOfIdList(memberOfIds);

            eloUserInfos.add(eui);
        }

        return new EloUserInfoHolder(eloUserInfos.toArray(new EloUserInfo[0]));
    }
	
	@Override
	public String login(SOAPCallCookie call, String userName, String password) throws Exception {
		throw new Exception("Function not implemented");
	}

	@Override
	public EloObject queryDetails(SOAPCallCookie call, String sessionId, EloObject input) throws Exception {
		if(EloLicenseDatabase.hasInstance())
			EloLicenseDatabase.getInstance().writeActivityAsync(sessionId, LicenseActivityType.Read);
		
		EloSessionManager eloSessionMgr = EloSessionManager.getInstance(webService.wsContext);
		EloSession session = eloSessionMgr.querySession(sessionId, call.getRequest());
		IXConnIXServicePortIF_2 ix = session.getIxWrapper().getIx().ix();
		ELOIXWrapper ixWrapper = session.getIxWrapper();
		EditInfo einfo;

		if(input == null)
			throw new Exception("eloObject parameter must not be null");
	
		String guid = input.getId();

		if(guid == null || guid.length() == 0)
			throw new Exception("eloObject::id must not be empty");

		// The flag values are copied into new objects, so the memo bit ORed in below does not
		// change the shared mbSordDocAtt constant.
		EditInfoZ eiz = new EditInfoZ(EditInfoC.mbSordDocAtt.getBset(), new SordZ(EditInfoC.mbSordDocAtt.getSordZ().getBset()));
		LockZ lz = LockC.NO;

		String version = null;

		// The version argument is "-1" when all versions are asked for and null otherwise. In the
		// first case convertToEloObject reads the version list from the EditInfo document.
		if(input.getAllVersions())
			version = "-1";

		/* include the memo (description) field */
		if(input.isIncludeMemoField())
			eiz.getSordZ().setBset(eiz.getSordZ().getBset() | 0x200000L);

		einfo = ix.checkoutDoc(guid, version, eiz, lz);
		
		input = convertToEloObject(einfo.getSord(), einfo, session, call, input, ixWrapper);
		return input;
	}

	@Override
	public EloSearchDataHolder searchObject(SOAPCallCookie call, String sessionId, EloSearchDataHolder input) throws Exception {
		if(EloLicenseDatabase.hasInstance())
			EloLicenseDatabase.getInstance().writeActivityAsync(sessionId, LicenseActivityType.Search);
		
		EloSessionManager eloSessionMgr = EloSessionManager.getInstance(webService.wsContext);
		EloSession session = eloSessionMgr.querySession(sessionId, call.getRequest());
		IXConnIXServicePortIF_2 ix = session.getIxWrapper().getIx().ix();
		ELOIXWrapper ixWrapper = session.getIxWrapper();
		FindResult find = null;
		SordZ sordz = new SordZ(ixWrapper.getCons().getSORD().getMbLean().getBset());
		EloSearchResultStatus returnStatus = EloSearchResultStatus.NoResults;
		EloSortOrder order = input.getSortOrder();
		String searchId = input.getSearchId();
		EloKeyNameTranslator tInTranslation = new EloKeyNameTranslator(eloSessionMgr.getKeyInTranslations());	

		// A batch size of 0 is taken as 100.
		if(input.getBatchSize() == 0)
			input.setBatchSize(100);

		/* if a search is in progress, fetch the next results according to the searchDirection */
		if(input.getSearchId() != null && input.getSearchId().length() > 0) {
			/* Destruct search immediately */
			if(input.getAction() == EloSearchAction.Destroy) {
				ix.findClose(input.getSearchId());
				return input;
			}

			int initialOffset = 0;
			int offset = 0;

			// The stored offset is removed here and written back after the fetch, so an unknown
			// search id starts from offset 0.
			if(session.getSearchOffsets().containsKey(input.getSearchId())) {
				initialOffset = session.getSearchOffsets().get(searchId);
				session.getSearchOffsets().remove(searchId);
			}

			// Previous steps back two batches from the stored next offset. For example, stored 300
			// with batch 100 gives 100, which is the page before the one last shown. A value below
			// 0 is clamped to 0.
			if(input.getAction() == EloSearchAction.Next)
				offset = initialOffset;
			else if(input.getAction() == EloSearchAction.Previous)
				offset = initialOffset - 2 * input.getBatchSize();				
			else if(input.getAction() == EloSearchAction.First)
				offset = 0;

			if(offset < 0)
				offset = 0;
			
			// The same offset is fetched again while the batch comes back empty but the server
			// still reports more results.
			do {
				find = ix.findNextSords(input.getSearchId(), offset, input.getBatchSize(), sordz);
			} while((find.getSords() == null || find.getSords().length == 0) && find.isMoreResults());

			/* Store offset next call: next absolute offset */
			session.getSearchOffsets().put(searchId, offset + input.getBatchSize());
		} else {
			/* start a new search */
			EloMap criteria = input.getCriteria();
			FindInfo finfo = new FindInfo();
			FindByIndex fbi = new FindByIndex();
			FindOptions fo = new FindOptions();

			/* translate the incoming map data to an array of ObjKeys */
			if(criteria != null) {
				// Each criterion becomes an ObjKey with its translated name, preferring a
				// non-empty value array over the single value.
				ListIterator<EloMapElement> it = criteria.getMapData().listIterator();
				ObjKey[] objkeys = new ObjKey[criteria.getMapData().size()];
				int idx = 0;

				while(it.hasNext()) {
					EloMapElement element = it.next();
					ObjKey searchkey = new ObjKey();
					searchkey.setName(tInTranslation.translate(element.getKey()));
					
					if(element.getValueArray() != null && element.getValueArray().length > 0)
						searchkey.setData(element.getValueArray());
					else
						searchkey.setData(new String[] { element.getValue() });
	
					objkeys[idx++] = searchkey;
				}

				fbi.setObjKeys(objkeys);
			}

			String parentId = input.getParentId();

			// When no parent id is given, the path is resolved to one, using its first character
			// as the delimiter.
			if(isEmpty(parentId) && !isEmpty(input.getArcPath())) {
				String delimiter = input.getArcPath().substring(0,1);
				parentId = ixWrapper.lookupRepositoryPath(input.getArcPath(), delimiter);
			}

			if(!isEmpty(parentId)) {
				FindChildren fc = new FindChildren();
				// Searches below the given parent, down to searchDepth levels when that depth is
				// positive.
				fc.setMainParent(false);
				fc.setParentId(parentId);

				if(input.getSearchDepth() > 0)
					fc.setEndLevel(input.getSearchDepth());

				finfo.setFindChildren(fc);
				
				/* use the sort order of the parent folder */
				if(order == EloSortOrder.Default) {
					SordZ sz = new SordZ(16L);
					EditInfoZ einfoz = new EditInfoZ(0, sz);
					// Checks out the parent sord and reads the sort order from its details. An
					// explicit order set further down replaces it, because that mapping only
					// applies to non-default orders.
					EditInfo ei = ixWrapper.getIx().ix().checkoutSord(parentId, einfoz, LockC.NO);
					fo.setSortOrder(ei.getSord().getDetails().getSortOrder());
				}
			}

			// Each requested extra ORs one bit into the lean member set so the found sords carry
			// that member. The memo bit is the same one queryDetails adds.
			if(input.getReturnArcPath())
				sordz.setBset(sordz.getBset() | 0x800000000000000L);

			if(input.getIncludeMemoField())
				sordz.setBset(sordz.getBset() | 0x200000L);

			if(input.getIncludeDocVersion())
				sordz.setBset(sordz.getBset() | 0x40000000000000L);

			// A type filter is added only when one kind is excluded. Excluding both sets both
			// flags to false.
			if(!input.getIncludeDocuments() || !input.getIncludeFolders()) {
				FindByType fbt = new FindByType();
				fbt.setTypeDocuments(input.getIncludeDocuments());
				fbt.setTypeStructures(input.getIncludeFolders());
			
				finfo.setFindByType(fbt);
			}

			String dateToFrom = "";

			// The from date is written as an ISO date in the default time zone; an absent from
			// date leaves the string empty.
			if(input.getDateFrom() != null)
				dateToFrom = ISODate.parseDate(input.getDateFrom(), TimeZone.getDefault());

			// A range is "from...to". With only to, it becomes "...to"; with only from, it becomes
			// "from...".
			if(input.getDateTo() != null)
				dateToFrom = dateToFrom + "..." + ISODate.parseDate(input.getDateTo(), TimeZone.getDefault());
			else if(dateToFrom.length() > 0)
				dateToFrom = dateToFrom + "...";

			// The date field picks the index date the range applies to. Timestamp instead sets a
			// timestamp range on the find options.
			if(dateToFrom.length() > 0) {
				EloDateField df = input.getDateField();

				/* input.dateField == default || insert: idate / externaldate: xdate */
				if(df == EloDateField.Default || df == EloDateField.InsertDate)
					fbi.setIDateIso(dateToFrom);
				else if(df == EloDateField.ExternalDate)
					fbi.setXDateIso(dateToFrom);
				else if(df == EloDateField.DeletionDate)
					fbi.setDelDateIso(dateToFrom);
				else if(df == EloDateField.Timestamp) {
					/* the full text control variant is disabled */
					boolean useFullTextCtl = false;

					if(useFullTextCtl) {
						FindByFulltextCtrl ctl = new FindByFulltextCtrl();
						
						if(input.getDateFrom() != null)
							ctl.setStartTStamp(ELODateUtils.getTimestamp(input.getDateFrom()));

						if(input.getDateTo() != null)
							ctl.setEndTStamp(ELODateUtils.getTimestamp(input.getDateTo()));
		
						finfo.setFindByFulltextCtrl(ctl);
					} else {
						// Builds the same "from...to" shape from timestamps, so only a from value
						// gives "from..." and only a to value gives "...to".
						ArrayList<String> sts = new ArrayList<>();

						if(input.getDateFrom() != null)
							sts.add(ELODateUtils.getTimestamp(input.getDateFrom()));

						sts.add("...");

						if(input.getDateTo() != null)
							sts.add(ELODateUtils.getTimestamp(input.getDateTo()));		

						fo.setTStamp(String.join("", sts.toArray(new String[0])));
						
						if(log.isInfoEnabled())
							log.info("Setting timestamp option: " + fo.getTStamp());
					}
				}
			}

			// Each explicit order maps to a fixed server sort code. Default sets nothing here,
			// leaving any folder order taken above.
			if(order == EloSortOrder.Manual)
				fo.setSortOrder(1000);
			else if(order == EloSortOrder.ExternalDate)
				fo.setSortOrder(1002);
			else if(order == EloSortOrder.ExternalDateInverted)
				fo.setSortOrder(1004);
			else if(order == EloSortOrder.InsertDate)
				fo.setSortOrder(1003);
			else if(order == EloSortOrder.InsertDateInverted)
				fo.setSortOrder(1005);
			else if(order == EloSortOrder.Alphabetic)
				fo.setSortOrder(1001);
			else if(order == EloSortOrder.AlphabeticInverted)
				fo.setSortOrder(1006);

			// The search mode is set only when it is not Default, so the server's own default
			// applies otherwise.
			if(input.getSearchMode() != EloSearchMode.Default) {
				if(input.getSearchMode() == EloSearchMode.And)
					fo.setSearchMode(SearchModeC.AND);
				else if(input.getSearchMode() == EloSearchMode.Or)
					fo.setSearchMode(SearchModeC.OR);
				else if(input.getSearchMode() == EloSearchMode.OneTerm)
					fo.setSearchMode(SearchModeC.ONE_TERM);
			}

			// The mask id is always set on the index criteria, even when it is null.
			fbi.setMaskId(input.getMaskId());
			finfo.setFindByIndex(fbi);
			finfo.setFindOptions(fo);

			find = ix.findFirstSords(finfo, input.getBatchSize(), sordz);

			/* Store offset in for the next calls to search more entries */
			session.getSearchOffsets().put(find.getSearchId(), input.getBatchSize());
		}
		
		// Each sord is converted without an EditInfo, so only its current version is reported. An
		// empty page sets objects to null and leaves the status at NoResults.
		if(find.getSords() != null && find.getSords().length > 0) {
			Sord[] sl = find.getSords();
			EloObject[] items = new EloObject[sl.length];
			int elIdx = 0;

			for(Sord s : sl) {
				items[elIdx++] = convertToEloObject(s, null, session, call);
			}

			if(find.isMoreResults()) {
				returnStatus = EloSearchResultStatus.MoreResults;

				// First is changed to Next, so a client that sends the same request again
				// continues with the following page.
				if(input.getAction() == EloSearchAction.First) {
					/* overwrite action to fetch next entries */
					input.setAction(EloSearchAction.Next);
				}
			} else {
				returnStatus = EloSearchResultStatus.Finished;
			}

			input.setObjects(items);
		} else {
			input.setObjects(null);
		}
		
		// A new search with the Destroy action returns its first page, then closes the search and
		// drops its offset. Errors while closing are ignored, and no search id is handed back.
		if(input.getAction() == EloSearchAction.Destroy) {
			try {
				if(log.isInfoEnabled())
					log.info("Destroying search result on first call");

				session.getSearchOffsets().remove(find.getSearchId());
				ix.findClose(find.getSearchId());
			} catch(Exception ex) {
				/* ignored */
			}
		} else {
			input.setSearchId(find.getSearchId());
		}

		input.setResultStatus(returnStatus);
		return input;
	}
}
