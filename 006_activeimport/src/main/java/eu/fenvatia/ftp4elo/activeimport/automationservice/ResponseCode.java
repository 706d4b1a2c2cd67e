/*
 * Status values that a registered function reports in a SimpleListResult.
 */
package eu.fenvatia.ftp4elo.activeimport.automationservice;

public enum ResponseCode {
	OK,
	Error,
	Warning
}
