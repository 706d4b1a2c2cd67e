package eu.fenvatia.elo.easyapi;

/**
 * What the structure generator does when an element's folder name evaluates to an empty value.
 */
public enum EmptyFolderBehavior {
	/** Keep the level with an empty name. */
	Keep,
	/** Leave this level out and go on with its children. */
	SkipLevel,
	/** Fail the generation. */
	ThrowError,
	/** Leave out the element and everything below it. */
	Ignore,
	/** Leave out the element only when the value is null. */
	IgnoreIfNull
}
