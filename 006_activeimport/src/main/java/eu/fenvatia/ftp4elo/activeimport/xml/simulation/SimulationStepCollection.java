/*
 * Names the list type that holds a SimulationGraph's ordered steps.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

import java.util.ArrayList;

public class SimulationStepCollection extends ArrayList<SimulationStep> {

}
