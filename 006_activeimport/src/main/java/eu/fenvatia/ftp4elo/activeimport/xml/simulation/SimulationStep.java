/*
 * One captioned step of a simulation graph, holding an ordered list of objects. addObject creates
 * a named object, appends it and returns it, so the caller can then set its type, data and
 * children.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

public class SimulationStep {
	protected String caption;
	protected SimulationObjectCollection objects = new SimulationObjectCollection();

	public SimulationObject addObject(String name) {
		SimulationObject ret = new SimulationObject();
		ret.setName(name);
		objects.add(ret);
		return ret;
	}
	
	public SimulationObjectCollection getObjects() {
		return objects;
	}
	public void setObjects(SimulationObjectCollection objects) {
		this.objects = objects;
	}
	public String getCaption() {
		return caption;
	}
	public void setCaption(String caption) {
		this.caption = caption;
	}
}
