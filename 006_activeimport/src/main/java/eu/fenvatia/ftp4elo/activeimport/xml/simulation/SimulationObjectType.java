/*
 * Lists the kinds a simulated object can have; SimulationObject defaults to Metadata.
 */
package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

public enum SimulationObjectType {
	Metadata,
	Folder,
	Document,
	Reference,
	Workflow
}
