/*
 * Holds the result of a simulated import: a short name item, a memo item, lists of meta keys and
 * workflows, a simulation-mode flag and an ordered list of steps, each step holding named objects.
 * Callers build it with addSimulationStep and then the step's and object's own add methods. saveTo
 * then writes the whole graph out through XMLSerializer.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

import eu.fenvatia.serialization.xml.XMLSerializer;

import java.io.File;
import java.util.ArrayList;

public class SimulationGraph {
	private SimulationItem shortName = null;
	private SimulationItem memo = null;
	private ArrayList<SimulationMetaKey> metaKeys = new ArrayList<SimulationMetaKey>();
	private ArrayList<SimulationWorkflow> workflows = new ArrayList<SimulationWorkflow>();
	private boolean simulationMode = false;
	
	/**
	 * Steps stay in the order in which addSimulationStep appends them.
	 */
	protected SimulationStepCollection steps = new SimulationStepCollection();
	
	/**
	 * Creates the step and appends it before returning it, so later changes to the returned step
	 * show up in this graph.
	 */
	public SimulationStep addSimulationStep(String caption) {
		SimulationStep step = new SimulationStep();
		step.setCaption(caption);
		steps.add(step);
		return step;
	}
	
	public SimulationItem getShortName() {
		return shortName;
	}
	public void setShortName(SimulationItem shortName) {
		this.shortName = shortName;
	}
	public SimulationItem getMemo() {
		return memo;
	}
	public void setMemo(SimulationItem memo) {
		this.memo = memo;
	}
	public ArrayList<SimulationMetaKey> getMetaKeys() {
		return metaKeys;
	}
	public void setMetaKeys(ArrayList<SimulationMetaKey> metaKeys) {
		this.metaKeys = metaKeys;
	}
	public ArrayList<SimulationWorkflow> getWorkflows() {
		return workflows;
	}
	public void setWorkflows(ArrayList<SimulationWorkflow> workflows) {
		this.workflows = workflows;
	}
	public boolean isSimulationMode() {
		return simulationMode;
	}
	public void setSimulationMode(boolean simulationMode) {
		this.simulationMode = simulationMode;
	}
	public SimulationStepCollection getSteps() {
		return steps;
	}
	public void setSteps(SimulationStepCollection steps) {
		this.steps = steps;
	}
	
	/**
	 * Both overloads end in XMLSerializer.serialize, and any exception it throws reaches the
	 * caller.
	 */
	public void saveTo(String fileName) throws Exception {
		saveTo(new File(fileName));
	}
	public void saveTo(File file) throws Exception {
		XMLSerializer.serialize(this, file);
	}
}
