/*
 * Immutable record of one workflow started during an import: the object's guid, the workflow id,
 * template and name, and whether it was started as an error workflow. Every field is final and set
 * once by the constructor, and only getters follow.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * A workflow started during an import (see XMLImportContext.WorkflowList).
 */
public class XMLWorkflowInstance {
	private final String objectGuid;
	private final int workflowId;
	private final String templateName;
	private final String name;
	private final boolean errorWorkflow;

	public XMLWorkflowInstance(String objectGuid, int workflowId, String templateName, String name, boolean errorWorkflow) {
		this.objectGuid = objectGuid;
		this.workflowId = workflowId;
		this.templateName = templateName;
		this.name = name;
		this.errorWorkflow = errorWorkflow;
	}

	public String getObjectGuid() {
		return objectGuid;
	}

	public int getWorkflowId() {
		return workflowId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public String getName() {
		return name;
	}

	public boolean isErrorWorkflow() {
		return errorWorkflow;
	}
}
