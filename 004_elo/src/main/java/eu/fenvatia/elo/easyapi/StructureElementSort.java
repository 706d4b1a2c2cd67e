package eu.fenvatia.elo.easyapi;

/**
 * Sort order given to a folder created by the structure generator.
 */
public enum StructureElementSort {
	Manual,
	Alpha,
	AlphaInverse,
	InsertDate,
	InsertDateInverse,
	ExternalDate,
	ExternalDateInverse
}
