/*
 * Declares three outcome levels, OK, Warning and Error, in that order.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

public enum SimulationStatus {
	OK,
	Warning,
	Error
}
