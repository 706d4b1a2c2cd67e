package eu.fenvatia.elo.easyapi;

/**
 * What a structure element stands for in the generated repository structure.
 */
public enum StructureElementType {
	Folder,
	Document,
	Reference,
	Root
}
