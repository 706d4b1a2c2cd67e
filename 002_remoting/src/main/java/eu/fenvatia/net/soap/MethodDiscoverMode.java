package eu.fenvatia.net.soap;

/**
 * How the properties of a complex type are found.
 */
public enum MethodDiscoverMode {
	/** A property is a public getter (getX or isX) with a matching public setter setX. */
	GetSetMethods
}
