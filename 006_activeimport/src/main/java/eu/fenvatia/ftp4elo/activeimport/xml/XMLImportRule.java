package eu.fenvatia.ftp4elo.activeimport.xml;

import eu.fenvatia.elo.easyapi.ELOStructureTree;
import eu.fenvatia.ftp4elo.activeimport.csv.CSVImportSettingsCollection;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Implements import rule based on an XML structure
 */
public class XMLImportRule {

	/**
	 * a collection of automation rules which are directly attached to
	 * this XML import rule
	 */
	private ArrayList<XMLImportAutomationRule> automationRules = new ArrayList<XMLImportAutomationRule>();
	
	
	/**
	 * pe:doc:att
	 */
	private String attFileName = "";

	/**
	 * collection of business objects
	 */
	private final BusinessObjectCollection businessObjects = new BusinessObjectCollection(); 

	/**
	 * collection of businessobject mappings
	 */
	private final BusinessObjectMappingCollection businessObjectMappings = new BusinessObjectMappingCollection();

	/**
	 * id of the business object mapping used to import
	 */
	private UUID businessObjectMappingID = null;
	
	/**
	 * pe:doc:createlinks
	 */
	private boolean createLinks = false;
	
	/**
	 * pe:doc:doctype
	 */
	private String docType = "";
	/**
	 * pe:doc:doctype:guid
	 */
	private String docTypeGUID = "";
	
	/**
	 * pe:doc:fname
	 */
	private String docFileName = "";
	/**
	 * pe:doc:data-service
	 */
	private XMLDataServiceSettings dataServiceSettings = new XMLDataServiceSettings();
	
	
	/**
	 * pe:doc:eloautoindex
	 */
	private String eloAutoIndex = "";
	
	
	/**
	 * pe:doc:errfile
	 */
	private String errFileName = "";
	
	/**
	 * pe:doc:expirydate
	 */
	private String expiryDate = ""; 
	
	/**
	 * pe:doc:matchfield
	 */
	private String matchField = "";
	
	/**
	 * pe:doc:pri
	 */
	private String primaryKey = "";
	
	/**
	 * pe:doc:pri:behaviour
	 */
	private String primaryKeyBehaviour = "";
	
	
	/**
	 * pe:doc:xdt:xdate
	 */
	private String xdate = "";
	
	/**
	 * pe:doc:xdt:idate
	 */
	private String idate  = "";

	/**
	 * pe:doc:folder
	 */
	private boolean folder = false;

	/**
	 * collection support
	 */
	private final CSVImportSettingsCollection csvImportSettings = new CSVImportSettingsCollection();

	

	/**
	 * ELO meta mappings
	 */
	private final ArrayList <XMLMetaMapping>metamappings = new ArrayList<XMLMetaMapping>();
	
	/**
	 * Field Mapping from data service
	 */
	private ArrayList <XMLMetaMapping>mapDataMappings = new ArrayList<XMLMetaMapping>();

	/**
	 * ELO Structures are added during import
	 */
	private final ArrayList <XMLStructure>structures = new ArrayList<XMLStructure>();
	/**
	 * ELO structure tree
	 */
	private ELOStructureTree structureTree = new ELOStructureTree();
	
	/**
	 * pe:doc:addcusttag
	 */
	private boolean calcMetaMD5 = false;
	/**
	 * pe:doc:addcusttag:name
	 */
	private String metaMD5FieldName = "METAMD5";
	
	
	
	/**
	 * pe:doc:memo
	 */
	private String memo = "";
	/**
	 * pe:doc:preview:fname
	 */
	private String previewFileName = "";
	
	/**
	 * pe:doc:preview:parent
	 */
	private boolean previewAsDocVersion = false;
	
	/**
	 * pe:doc:preview:required
	 */
	private String previewFileRequired = null;
	
	/**
	 * pe:doc:sigfile
	 */
	private String sigFileName = "";
	
	/**
	 * pe:doc:strict-type-check
	 */
	private boolean strictTypeCheck = false;
	
	/**
	 * declares the short name (acronym) of the rule
	 * pr:r:shortname
	 */
	private String shortName = "";
	
	/**
	 * pe:structures:mode
	 */
	private String structuresMode = "";
	
	/**
	 * pe:doc:transport-acl
	 */
	private boolean transportACL = false;
	
	
	/**
	 * unlimited user scripts
	 */
	private final ArrayList <XMLUserScript>userScripts = new ArrayList<XMLUserScript>();

	
	/**
	 * variables listed in this import rule
	 */
	private final XMLVariableCollection variables = new XMLVariableCollection();	
	

	
	/**
	 * pe:doc:versioncomment
	 */
	private String versionComment = "";	
	
	/**
	 * pe:doc:versionnumber
	 */
	private String versionNumber = "";
	
	/**
	 * a collection of workflow actions (start a workflow etc)
	 */
	private ArrayList <XMLWorkflowAction> workflowActions = new ArrayList<XMLWorkflowAction>();
	
	
	/**
	 * xml stylesheet
	 */
	private String xslStylesheet = null;


	/**
	 * true if a termination file has to be written
	 */
	private boolean writeTerminationFile = false;
	
	
	/**
	 * i:doc:eloobjecttype
	 */
	private String objectType = null;
	
	/**
	 * i:doc:movelinkedobjects
	 */
	private boolean moveLinkedObjects = false;
	
	/**
	 * i:doc:autometafieldmapping
	 */
	private boolean autoMapMetaFields = false;
	
	/**
	 * i:doc:childdoctype
	 */
	private String childDocType = null;

	/**
	 * i:doc:childdoctype:guid
	 */
	private String childDocTypeGUID = null;
	
	
	/**
	 * i:doc:spaceguid
	 */
	private String spaceGUID = null;
	
	
	/**
	 * pe:doc:automapmapfields
	 */
	private boolean autoMapMapFields = false;
	
	
	
	/**
	 * @return collection of automation rules which are directly attached to
	 * this XML import rule
	 */
	public ArrayList<XMLImportAutomationRule> automationRules() {
		// The live list is returned, so changes made by callers change the rule directly.
		return automationRules;
	}

	
	
	
	/**
	 * returns a collection of business objects
	 */
	public BusinessObjectCollection businessObjects() {
		return businessObjects;
	}
	
	/**
	 * return a collection of business object mappings
	 * @return
	 */
	public BusinessObjectMappingCollection businessObjectMappings() {
		return businessObjectMappings;
	}
	
	
	
	/**
	 * @return the csvimportsettings
	 * return CSV Import Settings Collection
	 */
	public CSVImportSettingsCollection csvimportsettings() {
		return csvImportSettings;
	}
	
	
	

	/**
	 * @return the docType
	 */
	public String getDocType() {
		return docType;
	}



	/**
	 * @return the idate
	 */
	public String getIDate() {
		return idate;
	}



	/**
	 * @return the matchField
	 */
	public String getMatchField() {
		return matchField;
	}



	/**
	 * @return name of metahandler md5 field
	 */
	public String getMetaMD5FieldName() {
		return metaMD5FieldName;
	}

	
	/**
	 * @return the primaryKey
	 */
	public String getPrimaryKey() {
		return primaryKey;
	}

	/**
	 * @return true if md5 numbers have to be calculated
	 */
	public boolean getCalcMetaMD5() {
		return calcMetaMD5;
	}
	
	
	
	/**
	 * @return the sigFileName
	 */
	public String getSigFileName() {
		return sigFileName;
	}

	



	/**
	 * @return the xdate
	 */
	public String getXDate() {
		return xdate;
	}


	/**
	 * @return the xslStylesheet
	 */
	public String getXslStylesheet() {
		return xslStylesheet;
	}


	/**
	 * checks if err file name is declared by this rule
	 * @return
	 */
	public boolean hasErrFileName() {
		// A null or empty name means no error file name is declared, and the error action falls
		// back to the default naming.
		boolean ret = false;
		if(errFileName != null)
			if(errFileName.length()>0)
				ret = true;
		
		return ret;
	}
	
	

	
	/**
	 * ELO meta mappings
	 */
	public ArrayList<XMLMetaMapping> metamappings() {
		return metamappings;
	}
	/**
	 * method is able to load meta mappings auto mapping based on 
	 * business objects mapped
	 */
	public ArrayList<XMLMetaMapping> extendedMetaMappings(UUID businessObjectId) {
		// The plain meta mappings always come first, and the business object mappings are appended
		// after them.
		ArrayList<XMLMetaMapping> ret = new ArrayList<XMLMetaMapping>();
		
		ret.addAll(metamappings);
		
		// now we have to move on with the business object mappings
		for(BusinessObjectMapping bom : businessObjectMappings) {
			boolean docont = true;
			// A null id takes the property mappings of every business object mapping. Otherwise
			// only the mappings whose object id equals the given id are used.
			if(businessObjectId==null) {
				docont = false;
			}
			else {
				// This needs getObjectID to be non-null, or compareTo throws.
				if(bom.getObjectID().compareTo(businessObjectId)==0)
					docont = false;
			}
			// The lookup runs for every mapping, even ones that are skipped later. If no business
			// object has that id, bo is null and bo.getName() below throws.
			BusinessObject bo = businessObjects.getById(bom.getObjectID()); 
			if(!docont) {
				for(BusinessObjectPropertyMapping pm : bom.getPropertyMappings()) {
					XMLMetaMapping metaMapping = new XMLMetaMapping();
					// Properties without an export mapping are skipped. The source is the business
					// object name in braces, for example "{Invoice}".
					if(pm.getExportMapping()!=null && pm.getExportMapping().length()!=0) {
						metaMapping.setSource("{"+bo.getName()+"}");
						metaMapping.setDestination(pm.getExportMapping());
						ret.add(metaMapping);
					}
				}
			}
		}
		
		return ret;
	}	
	
	
	/**
	 * unlimited user scripts
	 */
	public ArrayList <XMLUserScript>userscripts() {
		return userScripts;
	}

	
	/**
	 * variable list
	 */
	public XMLVariableCollection variables() {
		return variables;
	}
	
	/**
	 * a collection of workflow actions (start a workflow etc)
	 */
	public ArrayList <XMLWorkflowAction> workflowActions() {
		return workflowActions;
	}

	/**
	 * gets a collection of defined structures
	 */
	public ArrayList<XMLStructure>structures() {
		return structures;
	}
	
	
		

	/**
	 * @param docType the docType to set
	 */
	public void setDocType(String docType) {
		this.docType = docType;
	}



	/**
	 * @param matchField the matchField to set
	 */
	public void setMatchField(String matchField) {
		this.matchField = matchField;
	}



	/**
	 * @param primaryKey the primaryKey to set
	 */
	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}


	/**
	 * @param calcMetaMD5 true if for a file a md5 number has to be calculated
	 */
	public void setCalcMetaMD5(boolean calcMetaMD5) {
		this.calcMetaMD5 = calcMetaMD5;
	}

	/**
	 * @param metaMD5FieldName name of field for handler created meta md5 number 
	 */
	public void setMetaMD5FieldName(String metaMD5FieldName) {
		this.metaMD5FieldName = metaMD5FieldName;
	}
	
	
	/**
	 * @param sigFileName the sigFileName to set
	 */
	public void setSigFileName(String sigFileName) {
		this.sigFileName = sigFileName;
	}


	/**
	 * @param idate the idate to set
	 */
	public void setIDate(String idate) {
		this.idate = idate;
	}


	
	/**
	 * @param xdate the xdate to set
	 */
	public void setXDate(String xdate) {
		this.xdate = xdate;
	}

	/**
	 * @param xsl the xslStylesheet to set
	 */
	public void setXslStylesheet(String xsl) {
		this.xslStylesheet = xsl;
	}


	/**
	 * @return the previewFileName
	 */
	public String getPreviewFileName() {
		return previewFileName;
	}


	/**
	 * @param previewFileName the previewFileName to set
	 */
	public void setPreviewFileName(String previewFileName) {
		this.previewFileName = previewFileName;
	}


	/**
	 * @return the structureTree
	 */
	public ELOStructureTree getStructureTree() {
		return structureTree;
	}


	/**
	 * @param structureTree the structureTree to set
	 */
	public void setStructureTree(ELOStructureTree structureTree) {
		this.structureTree = structureTree;
	}


	/**
	 * @return the (acronym)
	 */
	public String getShortName() {
		return shortName;
	}


	/**
	 * @param shortName the to set
	 */
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}


	/**
	 * @return the structuresMode
	 */
	public String getStructuresMode() {
		return structuresMode;
	}


	/**
	 * @param structuresMode the structuresMode to set
	 */
	public void setStructuresMode(String structuresMode) {
		this.structuresMode = structuresMode;
	}


	/**
	 * @return the eloAutoIndex
	 */
	public String getEloAutoIndex() {
		return eloAutoIndex;
	}


	/**
	 * @param eloAutoIndex the eloAutoIndex to set
	 */
	public void setEloAutoIndex(String eloAutoIndex) {
		this.eloAutoIndex = eloAutoIndex;
	}


	/**
	 * @return the memo
	 */
	public String getMemo() {
		return memo;
	}


	/**
	 * @param memo the memo to set
	 */
	public void setMemo(String memo) {
		this.memo = memo;
	}


	/**
	 * @return the createLinks
	 */
	public boolean isCreateLinks() {
		return createLinks;
	}


	/**
	 * @param createLinks the createLinks to set
	 */
	public void setCreateLinks(boolean createLinks) {
		this.createLinks = createLinks;
	}


	/**
	 * @return the writeTerminationFile
	 */
	public boolean isWriteTerminationFile() {
		return writeTerminationFile;
	}


	/**
	 * @param writeTerminationFile the writeTerminationFile to set
	 */
	public void setWriteTerminationFile(boolean writeTerminationFile) {
		this.writeTerminationFile = writeTerminationFile;
	}


	/**
	 * @return the attFileName
	 */
	public String getAttFileName() {
		return attFileName;
	}


	/**
	 * @param attFileName the attFileName to set
	 */
	public void setAttFileName(String attFileName) {
		this.attFileName = attFileName;
	}

	/**
	 * @return the previewAsDocVersion
	 */
	public boolean isPreviewAsDocVersion() {
		return previewAsDocVersion;
	}


	/**
	 * @param previewAsDocVersion the previewAsDocVersion to set
	 */
	public void setPreviewAsDocVersion(boolean previewAsDocVersion) {
		this.previewAsDocVersion = previewAsDocVersion;
	}


	/**
	 * @return the transportACL
	 */
	public boolean isTransportACL() {
		return transportACL;
	}


	/**
	 * @param transportACL the transportACL to set
	 */
	public void setTransportACL(boolean transportACL) {
		this.transportACL = transportACL;
	}


	/**
	 * @return the dataServiceSettings
	 */
	public XMLDataServiceSettings getDataServiceSettings() {
		return dataServiceSettings;
	}


	/**
	 * @param dataServiceSettings the dataServiceSettings to set
	 */
	public void setDataServiceSettings(
			XMLDataServiceSettings dataServiceSettings) {
		this.dataServiceSettings = dataServiceSettings;
	}


	/**
	 * @return the mapDataMappings
	 */
	public ArrayList<XMLMetaMapping> getMapDataMappings() {
		return mapDataMappings;
	}


	/**
	 * @param mapDataMappings the mapDataMappings to set
	 */
	public void setMapDataMappings(ArrayList<XMLMetaMapping> mapDataMappings) {
		this.mapDataMappings = mapDataMappings;
	}

	/**
	 * @return the PrimaryKeyBehaviour
	 */
	public String getPrimaryKeyBehaviour() {
		return primaryKeyBehaviour;
	}


	/**
	 * @param primaryKeyBehaivour the primaryKeyBehaivour to set
	 */
	public void setPrimaryKeyBehaviour(String primaryKeyBehaivour) {
		this.primaryKeyBehaviour = primaryKeyBehaivour;
	}


	/**
	 * @return true if import is a folder import
	 */
	public boolean isFolder() {
		return folder;
	}


	/**
	 * @param folder defines if import is a folder import
	 */
	public void setFolder(boolean folder) {
		this.folder = folder;
	}


	/**
	 * @return the docFileName
	 */
	public String getDocFileName() {
		return docFileName;
	}


	/**
	 * defines the file name of the document to import which is only used
	 * for folder imports! 
	 * @param docFileName the docFileName to set
	 */
	public void setDocFileName(String docFileName) {
		this.docFileName = docFileName;
	}



	/**
	 * @return the versionComment
	 */
	public String getVersionComment() {
		return versionComment;
	}


	/**
	 * @param versionComment the versionComment to set
	 */
	public void setVersionComment(String versionComment) {
		this.versionComment = versionComment;
	}


	/**
	 * @return the versionNumber
	 */
	public String getVersionNumber() {
		return versionNumber;
	}


	/**
	 * @param versionNumber the versionNumber to set
	 */
	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}


	/**
	 * @return the strictTypeCheck
	 */
	public boolean isStrictTypeCheck() {
		return strictTypeCheck;
	}


	/**
	 * @param strictTypeCheck the strictTypeCheck to set
	 */
	public void setStrictTypeCheck(boolean strictTypeCheck) {
		this.strictTypeCheck = strictTypeCheck;
	}


	/**
	 * @return the expiryDate
	 */
	public String getExpiryDate() {
		return expiryDate;
	}


	/**
	 * @param expiryDate the expiryDate to set
	 */
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}


	/**
	 * @return the businessObjectMappingID
	 */
	public UUID getBusinessObjectMappingID() {
		return businessObjectMappingID;
	}


	/**
	 * @param businessObjectMappingID the businessObjectMappingID to set
	 */
	public void setBusinessObjectMappingID(UUID businessObjectMappingID) {
		this.businessObjectMappingID = businessObjectMappingID;
	}


	/**
	 * @return the errFileName
	 */
	public String getErrFileName() {
		return errFileName;
	}


	/**
	 * @param errFileName the errFileName to set
	 */
	public void setErrFileName(String errFileName) {
		this.errFileName = errFileName;
	}


	/**
	 * @return the objectType
	 */
	public String getObjectType() {
		return objectType;
	}


	/**
	 * @param objectType the objectType to set
	 */
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}


	/**
	 * @return the moveLinkedObjects
	 */
	public boolean isMoveLinkedObjects() {
		return moveLinkedObjects;
	}


	/**
	 * @param moveLinkedObjects the moveLinkedObjects to set
	 */
	public void setMoveLinkedObjects(boolean moveLinkedObjects) {
		this.moveLinkedObjects = moveLinkedObjects;
	}


	/**
	 * @return the previewFileRequired
	 */
	public String getPreviewFileRequired() {
		return previewFileRequired;
	}


	/**
	 * @param previewFileRequired the previewFileRequired to set
	 */
	public void setPreviewFileRequired(String previewFileRequired) {
		this.previewFileRequired = previewFileRequired;
	}


	/**
	 * @return autoMapMetaFields true if all meta fields are mapped automatically
	 */
	public boolean isAutoMapMetaFields() {
		return autoMapMetaFields;
	}


	/**
	 * @param autoMapMetaFields true if all meta fields are mapped automatically
	 */
	public void setAutoMapMetaFields(boolean autoMapMetaFields) {
		this.autoMapMetaFields = autoMapMetaFields;
	}


	/**
	 * @return the childDocType (pe:doc:childdoctype)
	 */
	public String getChildDocType() {
		return childDocType;
	}


	/**
	 * @param childDocType the childDocType to set (pe:doc:childdoctype)
	 */
	public void setChildDocType(String childDocType) {
		this.childDocType = childDocType;
	}


	/**
	 * @return the childDocTypeGUID (pe:doc:childdoctype:guid)
	 */
	public String getChildDocTypeGUID() {
		return childDocTypeGUID;
	}


	/**
	 * @param childDocTypeGUID the childDocTypeGUID to set (pe:doc:childdoctype:guid)
	 */
	public void setChildDocTypeGUID(String childDocTypeGUID) {
		this.childDocTypeGUID = childDocTypeGUID;
	}

	
	/**
	 * @return the docTypeGUID
	 */
	public String getDocTypeGUID() {
		return docTypeGUID;
	}


	/**
	 * @param docTypeGUID the docTypeGUID to set
	 */
	public void setDocTypeGUID(String docTypeGUID) {
		this.docTypeGUID = docTypeGUID;
	}
	
	/**
	 * @return the spaceGUID
	 */
	public String getSpaceGUID() {
		return spaceGUID;
	}


	/**
	 * @param spaceGUID the spaceGUID to set
	 */
	public void setSpaceGUID(String spaceGUID) {
		this.spaceGUID = spaceGUID;
	}


	/**
	 * @return the autoMapMapFields
	 */
	public boolean isAutoMapMapFields() {
		return autoMapMapFields;
	}


	/**
	 * @param autoMapMapFields the autoMapMapFields to set (auto add mapping fields to mapping)
	 */
	public void setAutoMapMapFields(boolean autoMapMapFields) {
		this.autoMapMapFields = autoMapMapFields;
	}
	
	
}
