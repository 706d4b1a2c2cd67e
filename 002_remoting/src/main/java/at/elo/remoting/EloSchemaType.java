/*
 * Kinds of schema object; EloSchemaObject starts at Invalid.
 */
package at.elo.remoting;

public enum EloSchemaType {
	Invalid,
	DocumentMask,
	Workflow,
	Keywords,
	Script,
	Counter,
	MaskLine; 
}
