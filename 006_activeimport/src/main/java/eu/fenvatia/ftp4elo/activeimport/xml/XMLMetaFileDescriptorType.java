/*
 * Descriptor kinds; convert handles XSL, XML and INI and throws for Plugin and Custom.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

public enum XMLMetaFileDescriptorType {
	XSL,
	Plugin,
	Custom,
	XML,
	INI
}
