/*
 * Describes one object in a simulation step: a name, a type that defaults to Metadata, child
 * objects and a list of data items. addData appends a named item and returns it so the caller can
 * fill it in.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

public class SimulationObject {
	protected String name;
	protected SimulationObjectCollection children = new SimulationObjectCollection();
	protected SimulationStatusItemCollection data = new SimulationStatusItemCollection();
	protected SimulationObjectType type = SimulationObjectType.Metadata;
	
	public SimulationItem addData(String name) {
		SimulationItem ret = new SimulationItem();
		ret.setName(name);
		// A SimulationItem can go into this list only because it is a SimulationStatusItem.
		data.add(ret);
		return ret;
	}
	
	public SimulationStatusItemCollection getData() {
		return data;
	}
	public void setData(SimulationStatusItemCollection data) {
		this.data = data;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public SimulationObjectType getType() {
		return type;
	}
	public void setType(SimulationObjectType type) {
		this.type = type;
	}
	public SimulationObjectCollection getChildren() {
		return children;
	}
	public void setChildren(SimulationObjectCollection children) {
		this.children = children;
	}

	
}
