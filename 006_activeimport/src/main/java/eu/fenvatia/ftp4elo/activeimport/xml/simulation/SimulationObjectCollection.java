/*
 * Names the list type used for a step's objects and an object's children.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

import java.util.ArrayList;

public class SimulationObjectCollection extends ArrayList<SimulationObject> {

}
