package at.elo.remoting;

/**
 * Structure representing a query definition
 * 
 */
public class EloSchemaAttribute {

    /**
     * Type of the query definition. Determines the contents
     */
    private EloSchemaAttributeType type = EloSchemaAttributeType.Invalid;
    
    /**
     * Type specific value (generic)
     */
    private String value = null;
    
    /**
     * @return the queryType
     */
    public EloSchemaAttributeType getType() {
        return type;
    }
    
    /**
     * @param queryType the queryType to set
     */
    public void setType(EloSchemaAttributeType queryType) {
        this.type = queryType;
    }
    
    /**
     * @return the type specific value
     */
    public String getData() {
        return this.value;
    }
    
    /**
     * Meaning depends on the type, e.g. a pattern for Search.
     */
    public void setData(String data) {
        this.value = data;
    }
}
