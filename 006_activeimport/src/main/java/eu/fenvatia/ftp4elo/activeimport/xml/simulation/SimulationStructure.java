/*
 * Declares an empty class with no fields or methods.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

public class SimulationStructure {

}
