/*
 * Describes one workflow of a simulation graph as a status item. It also carries three optional
 * items, a condition, an instance name and a template name, each null until set.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

public class SimulationWorkflow extends SimulationStatusItem {
	private SimulationItem condition = null;
	private SimulationItem instanceName = null;
	private SimulationItem templateName = null;
	
	public SimulationItem getInstanceName() {
		return instanceName;
	}
	public void setInstanceName(SimulationItem instanceName) {
		this.instanceName = instanceName;
	}
	public SimulationItem getTemplateName() {
		return templateName;
	}
	public void setTemplateName(SimulationItem templateName) {
		this.templateName = templateName;
	}
	public SimulationItem getCondition() {
		return condition;
	}
	public void setCondition(SimulationItem condition) {
		this.condition = condition;
	}
	
	
}
