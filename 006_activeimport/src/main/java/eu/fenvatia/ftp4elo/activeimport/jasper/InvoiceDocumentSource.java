/*
 * Two values naming where an invoice document comes from.
 */
package eu.fenvatia.ftp4elo.activeimport.jasper;

public enum InvoiceDocumentSource {
	Attachment, Download
}
