package eu.fenvatia.ftp4elo.activeimport;

/**
 * Marker annotation with no elements.
 */
public @interface RepositoryBasedAction {
   // No constant markers and no extra element declarations.
}
