/*
 * Names the import events as string constants whose values are the camel-case form of the constant
 * name, such as "beforeProcessStructures". The fields are instance finals, not static, so code
 * reads them from an XMLImportEvents object such as the one every XMLImportContext creates in its
 * Events field.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

public class XMLImportEvents
{
	/**
	 * Events come in before/after pairs that wrap each processing stage: data service settings,
	 * map data mappings, meta mappings and structures.
	 */
	public final String EVENT_BEFORE_PROCESS_DATA_SERVICE_SETTINGS = "beforeProcessDataServiceSettings";
	public final String EVENT_AFTER_PROCESS_DATA_SERVICE_SETTINGS = "afterProcessDataServiceSettings";
	public final String EVENT_BEFORE_PROCESS_MAP_DATA_MAPPINGS = "beforeProcessMapDataMappings";
	public final String EVENT_AFTER_PROCESS_MAP_DATA_MAPPINGS = "afterProcessMapDataMappings";

	public final String EVENT_BEFORE_PROCESS_META_MAPPINGS = "beforeProcessMetaMappings";
	public final String EVENT_AFTER_PROCESS_META_MAPPINGS = "afterProcessMetaMappings";

	public final String EVENT_BEFORE_PROCESS_STRUCTURES = "beforeProcessStructures";
	public final String EVENT_AFTER_PROCESS_STRUCTURES = "afterProcessStructures";
	
	/**
	 * These two are the per-structure events, for when a single structure is created or updated.
	 */
	public final String EVENT_ON_CREATE_UPDATE_STRUCTURE = "onCreateUpdateStructure";
	public final String EVENT_AFTER_CREATE_UPDATE_STRUCTURE = "afterCreateUpdateStructure";		

	
	
	/**
	 * Session, variable, workflow, commit and keywording events follow. processSingleEntry and
	 * afterProcessSingleEntry cover handling of one entry.
	 */
	public final String EVENT_SESSION_START = "sessionStart";
	public final String EVENT_BEFORE_PROCESS_VARIABLES = "beforeProcessVariables";
	public final String EVENT_AFTER_PROCESS_VARIABLES = "afterProcessVariables";
	public final String EVENT_BEFORE_EXECUTE_WORKFLOW_ACTIONS = "beforeExecuteWorkflowActions";
	public final String EVENT_AFTER_EXECUTE_WORKFLOW_ACTIONS = "afterExecuteWorkflowActions";
	public final String EVENT_AFTER_PROCESS_SINGLE_ENTRY = "afterProcessSingleEntry";
	public final String EVENT_AFTER_COMMIT_DOC_ACTIONS = "afterCommitDocActions";
	public final String EVENT_BEFORE_COMMIT_DOC_ACTIONS = "beforeCommitDocActions";
	public final String EVENT_BEFORE_TRANSFER_KEYWORDING = "beforeTransferKeywording";
	public final String EVENT_AFTER_TRANSFER_KEYWORDING = "afterTransferKeywording";		
	public final String EVENT_PROCESS_SINGLE_ENTRY = "processSingleEntry";

	/** The same names under the field names XMLImportAction uses. */
	public final String beforeProcessStructures = EVENT_BEFORE_PROCESS_STRUCTURES, afterProcessStructures = EVENT_AFTER_PROCESS_STRUCTURES;
	public final String onCreateUpdateStructure = EVENT_ON_CREATE_UPDATE_STRUCTURE, afterCreateUpdateStructure = EVENT_AFTER_CREATE_UPDATE_STRUCTURE;
	public final String beforeProcessVariables = EVENT_BEFORE_PROCESS_VARIABLES, afterProcessVariables = EVENT_AFTER_PROCESS_VARIABLES;

}
