/*
 * Pairs a name item with a value item for one meta key of a SimulationGraph; both stay null until
 * set.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

public class SimulationMetaKey {
	private SimulationItem name = null;
	private SimulationItem value = null;
	
	public SimulationItem getName() {
		return name;
	}
	public void setName(SimulationItem name) {
		this.name = name;
	}
	public SimulationItem getValue() {
		return value;
	}
	public void setValue(SimulationItem value) {
		this.value = value;
	}
}
