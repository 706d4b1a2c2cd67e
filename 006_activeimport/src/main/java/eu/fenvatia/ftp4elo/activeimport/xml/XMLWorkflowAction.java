/*
 * Holds the settings of one workflow that an import rule starts on the stored object: which
 * workflow and template, how and when it starts, rights, a fallback error workflow and the node
 * user changes. The class has only getters and setters. The method defaults to StartWorkflow, and
 * every other string field starts as null until it is set.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * A workflow an import rule starts on the stored object. Method is StartWorkflow or
 * CompileWorkflow (forced when node changes are given).
 */
public class XMLWorkflowAction {
	private String instanceName;
	private String templateName;
	private String method = "StartWorkflow";
	private String condition;
	private String rightMask;
	private String errWorkflowName;
	private String errWorkflowTemplateName;
	/**
	 * Final and without a setter. getChanges returns this same list, so adding to the returned
	 * list changes this action's node changes directly.
	 */
	private final List<XMLWorkflowChange> changes = new ArrayList<XMLWorkflowChange>();

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getRightMask() {
		return rightMask;
	}

	public void setRightMask(String rightMask) {
		this.rightMask = rightMask;
	}

	public String getErrWorkflowName() {
		return errWorkflowName;
	}

	public void setErrWorkflowName(String errWorkflowName) {
		this.errWorkflowName = errWorkflowName;
	}

	public String getErrWorkflowTemplateName() {
		return errWorkflowTemplateName;
	}

	public void setErrWorkflowTemplateName(String errWorkflowTemplateName) {
		this.errWorkflowTemplateName = errWorkflowTemplateName;
	}

	public List<XMLWorkflowChange> getChanges() {
		return changes;
	}
}
