/*
 * Kinds of licensed activity: reading, writing and searching.
 */
package at.elo.remoting;

public enum LicenseActivityType
{
	Read,
	Write,
	Search
}
