package eu.fenvatia.ftp4elo.activeimport.ews;

/**
 * Outcome of purging one mail.
 */
public enum PurgeEmailResult {
    NotFound,
    NotUnique,
    /**
     * Indicates that the deletion was successful.
     */
    Purged,
    /**
     * Indicates that an error occured.
     */
    Error,
    Ignore,
    NoTag,
    
}
