/*
 * Serialization choices for a schema query; EloSchemaQuery starts at Default.
 */
package at.elo.remoting;

public enum EloSchemaSerializationType {
	Default,
	ObjectOnly,
	Descriptor,
	Package;
}
