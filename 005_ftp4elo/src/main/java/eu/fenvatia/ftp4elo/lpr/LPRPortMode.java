/*
 * Lists the two modes a port setting can select: Raw or LPR.
 */
package eu.fenvatia.ftp4elo.lpr;

public enum LPRPortMode {
	Raw,
	LPR
}
