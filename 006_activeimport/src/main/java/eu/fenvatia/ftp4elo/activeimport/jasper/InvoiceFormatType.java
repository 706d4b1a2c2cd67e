/*
 * Invoice kinds an analyzer or the PDF fallback can report.
 */
package eu.fenvatia.ftp4elo.activeimport.jasper;

public enum InvoiceFormatType {
	EBInterface, ZUGFeRD, ZUGFeRD2, PDF
}
