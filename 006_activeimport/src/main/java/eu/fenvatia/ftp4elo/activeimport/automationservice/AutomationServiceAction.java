/*
 * Runs one automation pass for an import directory. It collects repository objects or workflows,
 * wraps each one as an XML import handle and passes the batch to a configurable sub action, which
 * defaults to the XML importer. The objects come from one of three sources: the directory's queued
 * ids, a registered server function that answers in JSON, or a paged index server search over
 * sords or active workflows. After each batch, failures are recorded in a registry of retry
 * markers keyed by guid. A failed object is skipped until the retry interval has passed, and after
 * too many retries an error action either moves the object or writes index fields.
 */
package eu.fenvatia.ftp4elo.activeimport.automationservice;

import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.FindWorkflowInfo;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;
import de.elo.ix.client.WFDiagram;
import de.elo.ix.client.WFDiagramZ;
import de.elo.ix.client.WFTypeC;
import de.elo.utils.net.RemoteException;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.activeimport.ActionBase;
import eu.fenvatia.ftp4elo.activeimport.IXActionBase;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.RepositoryBasedAction;
import eu.fenvatia.ftp4elo.activeimport.SearchQuery;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportAction;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportFileHandle;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportRuleDefinition;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLVariableCollection;
import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.MDC;
import org.w3c.dom.Element;

@RepositoryBasedAction
public class AutomationServiceAction extends IXActionBase {

	/**
	 * Holds error markers keyed by object or workflow guid; an entry is added when an import fails
	 * and removed once the same guid imports without error.
	 */
	public class ObjectIDRegistry {
		public HashMap<String, ObjectIDMarker> ErrorIDList =  new HashMap<String, ObjectIDMarker>();
	}
	
	public class ObjectIDMarker  {
		public String ObjectID;
		/**
		 * Starts at -1 so that the first failure raises it to 0; with maxretries 2 the error
		 * action runs on the fourth failure, when the count reaches 3.
		 */
		public int RetryCount = -1;
		public long LastTryTime;
		public String ObjectType;
	}

	private boolean executeWorkflow(SearchQuery asq, ImportDir importDirectory, ImportAction action) {
		boolean ret = false; 
		
		FindWorkflowInfo fwi = new FindWorkflowInfo();
		
		fwi.setName( asq.getName() );
		fwi.setTemplateId(asq.getWorkflowTemplateId());
		fwi.setType( WFTypeC.ACTIVE );
		
		
		return ret;
	}

	@Override
	public boolean execute(ImportDir importDirectory, ImportAction action) {

		initLogger(importDirectory);
		// Tags every log line written during this run with the directory alias and path.
		MDC.put("ImportDir.AliasName", importDirectory.getAlias());
		MDC.put("ImportDir.Path", importDirectory.getPath());

		if (logger.isDebugEnabled() ) logger.debug("AutomationServiceAction::execute() entering");
		boolean ret = false;
		// With the defaults (600 s between retries, maxretries -1) and an error action set, the
		// first failure already exceeds the limit.
		int RetryTimeSeconds = super.getInteger(action, "retrytimeseconds", 600);
		int MaxRetries = super.getInteger(action, "maxretries", -1);
		String ErrorAction = super.getString(action, "erroraction", "NoAction");  // move, updatekeys, noaction
		String ErrorTarget = super.getString(action, "errortarget", null);
		String subActionClass = super.getString(action, "subactionclass", "eu.fenvatia.ftp4elo.activeimport.xml.XMLImportAction");
		FindResult fr = null;
		IXConnection con = null;
		
		// May be null; every registry access below is guarded, and without a registry a failure is
		// counted only on a marker that is then discarded.
		ObjectIDRegistry idRegistry = (ObjectIDRegistry)importDirectory.registerTag("AutomationServiceObjectIDRegistry", action, ObjectIDRegistry.class);
		
		try {

			// instantiate the sub action
			Class<?> c = Class.forName(subActionClass);
			// The configured class must extend ActionBase and have a public no-argument
			// constructor; otherwise the exception is caught below and nothing runs.
			ActionBase action_child = (ActionBase) c.newInstance();

			ELOIXWrapper wrapper = super.getIxWrapper(importDirectory);
			con = wrapper.getIx();

			XPath path = XPathFactory.newInstance().newXPath();
			Element searchQuerySrc = (Element) path.compile("searchquery")
					.evaluate(action.getActionElement(), XPathConstants.NODE);
			
			// The searchquery child element is required and variables is optional; the parsed
			// variables are attached to every handle.
			Element parameterSrc = (Element) path.compile("variables").evaluate(action.getActionElement(), XPathConstants.NODE);

			// prepare parameter list
			XMLVariableCollection varList = new XMLVariableCollection();
			if (parameterSrc != null) {
				XMLImportRuleDefinition.parseVariables(parameterSrc, varList);
			}
			
			if ( searchQuerySrc == null )
				throw new Exception("Cannot find search query element with xpath " + path.getClass().toString() );
			
			if (logger.isInfoEnabled() ) logger.info("XPath := " + path.getClass().toString());

			SearchQuery asq = SearchQuery.fromParameters(searchQuerySrc);

			Object returnObj = null;
			String[] idList = null;
			int pageSize = 10;	
			
			SordZ sordZ = new SordZ(33L);				
			
			// Nur wenn keine IDs vorgegeben sind führen wir eine Suche durch
			if ( importDirectory.getIdQueue().size() > 0 ) {
				idList = importDirectory.getIdList();
			}
			else {
				if (logger.isInfoEnabled()) logger.info("AutomationService checking for new documents (" + asq.toString() + ") ...");
				
				// Only this registered function name switches to the JSON path; any other query
				// runs as an index server find.
				if ((asq.getRemoteFunction() != null) && (asq.getRemoteFunction().equalsIgnoreCase("RF_SWXTools_OSGI_findSords"))) {
					ExpressionDictionary dic = new ExpressionDictionary();
					for (Map.Entry<String, Object[]> entry : asq.getCriteria().entrySet()) {
						if (entry.getValue() == null) continue;
						ArrayList<Object> compiledValues = new ArrayList<Object>();
						for (Object vo : entry.getValue()) {
							String val = vo.toString();
							// Values that are expressions are evaluated against an empty
							// dictionary, and the resulting strings replace the original values
							// under the same key.
							if ( ExpressionParser.isExpression(val) ) {
								val = ExpressionParser.EvalAsString(val, dic);
							}
							compiledValues.add( val );
						}
						asq.getCriteria().put( entry.getKey(), compiledValues.toArray() );
					}
					String json = asq.toJson();					
					String jsonResult = con.ix().executeRegisteredFunctionString(asq.getRemoteFunction(), json);
					SimpleListResult result = SimpleListResult.fromJson(jsonResult);
					
					ArrayList<String> ids = new ArrayList<String>(); 
					int retResults = result.getResult().size();
					// A map entry contributes its objid as an integer string and is dropped when
					// that value does not convert; any other entry is used by its string form, so
					// retResults can exceed ids.size().
					for ( Object value : result.getResult() ) {
						if ( value instanceof Map ) {
							Map<?, ?> map = (Map<?, ?>)value;
							if ( map.containsKey("objid") ) {
								Integer id = ExpressionUtils.convertToInt(map.get("objid"));
								if ( id != null )
									ids.add( Integer.toString(id) );
							}
						}
						else {
							ids.add( value.toString() );
						}
					}
					
					// A non-OK code is only logged; whatever ids were parsed are still processed.
					if ( result.getCode() != ResponseCode.OK ) {
						if (logger.isErrorEnabled()) logger.error("Registered Function result code " + result.getCode() );
						if (logger.isErrorEnabled()) logger.error("Exception-Details: " + result.getExceptionText());
					}	
					else {
						if (logger.isInfoEnabled()) logger.info("Response code OK. Got " + ids.size() + " results [" + retResults + "]");
					}
					
					idList = ids.toArray(new String[0]);		
				}
				else {
					returnObj = asq.getFindInfo();
				
					// The type returned here also decides which follow-up page call is made at the
					// end of the loop.
					if (returnObj instanceof FindInfo)
						fr = con.ix().findFirstSords((FindInfo) returnObj, pageSize, sordZ);
					else 
						fr = con.ix().findFirstWorkflows((FindWorkflowInfo) returnObj, pageSize, new WFDiagramZ(524293L));
				}				
			}

			int totalCount = 0;
			// pagehandling
			
			loop: do {
				
				Object[] objects = null;
				if ( idList != null ) {
					objects = idList;
				} else
					objects = (returnObj instanceof FindInfo) ? fr.getSords() : fr.getWorkflows();
				
				// When the search returned bare ids, they take precedence over the sord or
				// workflow objects.
				if ( fr != null && fr.getIds() != null && fr.getIds().length > 0 )
					objects = fr.getIds();
				
				if ( objects != null ) { 
					ArrayList<XMLImportFileHandle> fileHandles = new ArrayList<XMLImportFileHandle>();
					
					for ( Object workObject : objects ) {
						
						String guid = null, objID = null, workFlowGuid = null, type = null;
						// Plain ids and sords use the guid both as key and as object id; workflows
						// keep their object id separately and use the workflow guid as key and
						// workflow id.
						if ( workObject instanceof String ) {
							guid = (String)workObject;
							objID = guid;
							type = "object";
						}
						else {
							if ( workObject instanceof Sord ) { 
								guid = ((Sord)workObject).getGuid();
								objID = guid;
								type = "object";
							}
							else {
								WFDiagram wd = (WFDiagram)workObject;
								guid = wd.getGuid();
								objID = wd.getObjId();
								workFlowGuid = guid;
								type = "workflow";
							}
						}
						
						// objects that failed recently are skipped until the retry interval has passed
						if ( idRegistry == null || !idRegistry.ErrorIDList.containsKey(guid)
								|| idRegistry.ErrorIDList.get(guid).LastTryTime + RetryTimeSeconds*1000 <= System.currentTimeMillis() ) {
							// Example: with the default 600 s, a guid that failed at time t is
							// processed again from t + 600000 ms.
							if (logger.isInfoEnabled()) logger.info("Automating " + type +" with id " + guid + " through XML importer...");
							
							XMLMetaDocument meta = new XMLMetaDocument();
							XMLImportFileHandle handle = new XMLImportFileHandle();
							// The handle's file name is built from the guid, e.g. guid 1234 gives
							// Document$1234.xml.
							meta.setFile(new File("Document$" + guid + ".xml"));
							
							handle.setFile(meta.getFile());
							handle.setMetaDocument(new XMLMetaDocument[] {meta});
							handle.setName(meta.getFile().getName());
							handle.setObjectId(objID);
							handle.setWorkflowId(workFlowGuid);
							handle.setVariables(varList);
							fileHandles.add(handle);
						}
					}
					
					if ( fileHandles.size() > 0  ) {
						// Only an XMLImportAction receives the handles; any other sub action class
						// runs without them.
						if ( action_child instanceof XMLImportAction )
							((XMLImportAction)action_child).setImportFileHandles( fileHandles.toArray(new XMLImportFileHandle[0] ));
						
						if ( super.sharedLogger )
							action_child.setLogger(logger);
						
						// The whole batch runs in one call; each handle's outcome is read back
						// afterwards through hasErrorException.
						action_child.execute(importDirectory, action);
					
						for ( XMLImportFileHandle importHandle : fileHandles ) {
							ObjectIDMarker marker = null;
							// Resolves to the same key as the skip check above, because workflow
							// handles carry the workflow guid and all other handles carry the guid
							// as object id.
							String guid = (importHandle.getWorkflowId() != null ) ? importHandle.getWorkflowId() : importHandle.getObjectId(); 
							if ( idRegistry != null && idRegistry.ErrorIDList.containsKey(guid) ) 
								marker = idRegistry.ErrorIDList.get(guid);
								
							if ( importHandle.hasErrorException() ) {
								
								if ( marker == null ) {
									marker = new ObjectIDMarker();
									if ( idRegistry != null ) {
										idRegistry.ErrorIDList.put(guid, marker);
									}
								}
								marker.ObjectID = guid;
								marker.RetryCount++;
								marker.LastTryTime = System.currentTimeMillis();
								
								// With NoAction the marker still counts failures and delays
								// retries, but no error action runs.
								if ( !ErrorAction.equalsIgnoreCase("NoAction")) {
									// continue moves on to the next handle and leaves this object
									// for a later retry.
									if ( marker.RetryCount <= MaxRetries ) 
										continue;
									else {
										
										if (logger.isErrorEnabled()) logger.error(
												new StringBuilder("Maximum retry count reached for ")
													.append( (importHandle.isWorkflow() ? "workflow" : "object") )
													.append(" ")
													.append(guid)
													.append(" --> ")
													.append(marker.RetryCount).toString() );
										
										if ( ErrorTarget == null || ErrorTarget.length() == 0 ) {
											if (logger.isErrorEnabled()) logger.error("No error target parameter specified");
											continue;  // next object
										}
										
										if ( ErrorAction.equalsIgnoreCase("Move") ) {
											try {
												// Checking out the error target resolves it to its
												// guid, which becomes the new parent passed to
												// moveObject.
												Sord s = wrapper.getIx().ix().checkoutSord(ErrorTarget, SordC.mbOnlyId, LockC.NO);
												wrapper.moveObject(guid, s.getGuid());
											}
											catch ( Exception ex ) {												
												if (logger.isErrorEnabled()) logger.error("Error moving object " + guid + " to " + ErrorTarget + ": ", ex);
												// the object cannot be moved to the error location; regular work continues with the next object
											}
										}
										else if ( ErrorAction.equalsIgnoreCase("UpdateKeys") ) { // update keys with values
											// ErrorTarget holds pipe-separated key=value pairs,
											// e.g. STATUS=failed|NOTE=a=b gives keys STATUS and
											// NOTE with values failed and a=b, because split limit
											// 2 keeps later equals signs in the value.
											String[] values = ErrorTarget.split("\\|");
											String[] keys = new String[values.length], vals = new String[values.length];
											for ( int k = 0; k < values.length; k++ ) {
												String[] arr = values[k].split("=", 2);
												keys[k] = arr[0];
												vals[k] = arr[1];
											}
											
											wrapper.setKeywordingFormElements(guid, keys, vals);
										}
									}
								} 
							}
							else {
								if ( marker != null && idRegistry != null ) {
									// A successful import clears the marker, so the retry count
									// starts over if the object fails later.
									idRegistry.ErrorIDList.remove(guid);
								}
							}
						}
					}
				
					// Skipped objects are counted too, because the total serves as the start index
					// of the next search page.
					totalCount += objects.length;
				}
				
				if ( idList != null ) { // refresh id list, to prevent endless loops
					idList = importDirectory.getIdList();
					if ( idList.length == 0 ) {
						break loop;
					}
					// continue, if idList is not empty
				}
				else {	
					if ( !fr.isMoreResults() ) break;
				}
				
				// In the id list path returnObj is null, so neither branch runs and fr stays null.
				if (returnObj instanceof FindInfo) 
					fr = con.ix().findNextSords(fr.getSearchId(), totalCount, pageSize, sordZ);
				else {
					if (returnObj instanceof FindWorkflowInfo) {
						fr = con.ix().findNextWorkflows(fr.getSearchId(), totalCount, pageSize);
					}
				}

			} while (true);

			if ( totalCount == 0 && logger.isDebugEnabled()) logger.debug("No objects found for automation task.");
		
		}
		catch (Exception ex) {
			// Any failure, including a missing search query or a bad sub action class, is logged
			// and the method still returns normally.
			if (logger.isErrorEnabled() ) logger.error("Error while execution automation service action: ", ex);
		}
		finally {
			// Only the paged search path leaves an open search id to close here.
			if ( fr != null && con != null )
				try {
					con.ix().findClose(fr.getSearchId());
				}
				catch (RemoteException e) {
					
				}
		}

		return ret;
	}

	
	
}
