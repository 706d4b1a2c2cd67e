/*
 * Names the list type that holds a SimulationObject's data items.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

import java.util.ArrayList;

public class SimulationStatusItemCollection extends ArrayList<SimulationStatusItem> {

}
