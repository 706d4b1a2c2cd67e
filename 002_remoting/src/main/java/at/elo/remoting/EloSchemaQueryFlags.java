/*
 * Flags for a schema query; EloSchemaQuery starts with None.
 */
package at.elo.remoting;

public enum EloSchemaQueryFlags {
	Invalid,
	None,
	Detail;
}
