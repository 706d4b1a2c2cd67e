package eu.fenvatia.ftp4elo.activeimport;

/**
 * Marker annotation with no elements.
 */
public @interface SystemBasedAction {
   // No constant markers and no extra element declarations.
}
