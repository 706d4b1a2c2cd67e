/*
 * Implements the service operations with generated sample data: objects get fixed short names,
 * current dates, type 254 and ten metadata entries, and URLs come from the base-class helpers.
 * executeAction, getSchema and getUserInfos return their input unchanged, and login always throws.
 */
package at.elo.remoting;

import de.elo.utils.GUID;

import eu.fenvatia.net.soap.SOAPCallCookie;

import java.util.Date;

public class EloServiceFakeImpl extends EloServiceBase {

	public EloServiceFakeImpl(EloServiceObject webService) {
		super(webService);
	}

	/**
	 * Metadata keys run from MetaKey.0 to MetaKey.9 with values Value0 to Value9; both dates are
	 * set to the current time.
	 */
	private void fillFakeObject(String shortName, EloObject eloObject) {
		eloObject.setShort(shortName);
		eloObject.setIDate(new Date());
		eloObject.setXDate(new Date());
		eloObject.setType(254);
		EloMap hm = new EloMap();
		for(int i=0; i<10; i++)
			hm.put("MetaKey." + i, "Value" + i);
		eloObject.setMetadata(hm);
	}

	@Override
	public EloObject createUpdate(SOAPCallCookie callCookie, String userName, EloObject eloObject) throws Exception {
		String objectId = null;
		EloSession session = EloSession.create();
		// An existing non-empty id is kept, otherwise a new GUID is used; the chosen id goes only
		// into the upload URL and is not written back to the object.
		if(eloObject.getId()!=null && eloObject.getId().length()>0) {
			objectId = eloObject.getId();
		} else {
			objectId = GUID.create();		
		}
		eloObject.setIDate(new Date());
		eloObject.setXDate(new Date());
		eloObject.setType(254);
		eloObject.setUploadUrl(
		super.calcUploadUrl(objectId, session, callCookie.getRequest()));
		return eloObject;
	}

	@Override
	public EloAction executeAction(SOAPCallCookie callCookie, String userName, EloAction action) throws Exception {
		return action;
	}

	@Override
	public EloSchemaInfo getSchema(SOAPCallCookie callCookie, String userName, EloSchemaInfo schemaInfo) throws Exception {
		return schemaInfo;
	}

	@Override
	public EloUserInfoHolder getUserInfos(SOAPCallCookie callCookie, String userName, EloUserInfoHolder userInfo)  throws Exception{
		return userInfo;
	}

	@Override
	public String login(SOAPCallCookie callCookie, String userName, String password)  throws Exception {
		throw new Exception("Function not implemented");
	}

	@Override
	public EloObject queryDetails(SOAPCallCookie callCookie, String userName, EloObject eloObject)  throws Exception {
		EloSession session = EloSession.create();
		
		// A null object or an empty id fails the call with a plain Exception.
		if(eloObject==null)
			throw new Exception("eloObject parameter must not be null");

		String objectId = eloObject.getId();
		
		if(objectId==null || objectId.length()==0)
			throw new Exception("eloObject::id must not be empty");		
		
		fillFakeObject("Query-Details Test", eloObject);
		
		EloDocVersion[] docVersions = new EloDocVersion[2];
		
		for(int i=0; i<docVersions.length; i++) {
			
			EloDocVersion docVersion = new EloDocVersion();
			
			docVersion.setComment("comment");
			docVersion.setDate(new Date());
			docVersion.setId(GUID.create());
			docVersion.setExtension("txt");
			// Versions are named 1.0 and 2.0, each with a fresh GUID id used in its download URL;
			// no API key is passed, so the session id is the only credential the URL can carry.
			docVersion.setName((i + 1) + ".0");
			docVersion.setMd5("md5hash");
			docVersion.setUserName("testuser");		
			docVersion.setDownloadUrl(calcDownloadUrl(objectId, docVersion.getId(), session, callCookie.getRequest(), null));

			docVersions[i] = docVersion;

		}

		// The version list is attached only when allVersions is requested, but the first version
		// always becomes the current one.
		if(eloObject.getAllVersions())
			eloObject.setDocVersions(docVersions);
		eloObject.setCurrentVersion(docVersions[0]);
		
		return eloObject;
	}

	@Override
	public EloSearchDataHolder searchObject(SOAPCallCookie callCookie, String userName, EloSearchDataHolder searchResultQuery) throws Exception {
		EloSession.create();
		if(searchResultQuery==null)
			throw new Exception("searchResultQuery parameter must not be null");
			
		// First reports MoreResults with a new search id; Next, Previous and Destroy all report
		// Finished, and every call returns the same two results.
		if(searchResultQuery.getAction()==EloSearchAction.First) {
			searchResultQuery.setResultStatus(EloSearchResultStatus.MoreResults);
			searchResultQuery.setSearchId(GUID.create());
		} else {
			searchResultQuery.setResultStatus(EloSearchResultStatus.Finished);
		}
		
		EloObject[] results = new EloObject[2];
		for(int i=0; i<results.length; i++) {
			EloObject eloObject = new EloObject();
			fillFakeObject("Result " + i, eloObject);
			results[i] = eloObject;
		}
		searchResultQuery.setObjects(results);
		return searchResultQuery;
	}

}
