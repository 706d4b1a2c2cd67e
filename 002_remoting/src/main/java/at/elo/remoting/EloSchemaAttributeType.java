package at.elo.remoting;

/**
 * Type of schema query. Determines the contents of the query info
 * 
 */
public enum EloSchemaAttributeType {
    
    /**
     * Invalid value. Should not occur in serialization
     */
    Invalid,
    
    /**
     * Query generating a list of documents. Returns query info with a list of IDs of documents.
     */
    Documents,
    
    /**
     * Query generating a list of folders. Returns query info with a list of IDs of folders
     */
    Folders,
    
    /**
     * SQL pattern to use for searching
     */
    Search,

    /**
     * General value. Returns the value defind in query info
     */
    Value
        
}
