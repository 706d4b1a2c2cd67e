package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

/**
 * Base of the entries of a simulation object: a name and the status the simulation gave it.
 */
public class SimulationStatusItem {
	protected String name;
	/**
	 * Starts at OK. It is protected so subclass setters such as those of SimulationItem can change
	 * it.
	 */
	protected SimulationStatus status = SimulationStatus.OK;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SimulationStatus getStatus() {
		return status;
	}

	public void setStatus(SimulationStatus status) {
		this.status = status;
	}
}
