/*
 * Operations on mailbox items: download then purge, or delete.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

public enum OperationMethod {
    DownloadAndPurge,
    Delete;
}
