package at.elo.remoting;

import java.util.ArrayList;

public class EloSchemaInfo {

    private EloSchemaObject[] objects = null;
    
    private EloSchemaQuery[] queries = null;

    /**
     * Check whether there are queries of a certain type in the result set
     * 
     * @param type
     *            Type of the query to check
     * @return Array with types of query that has been found (ordered). If none has been found, the array is empty.
     */
    public EloSchemaSerializationType[] containsType(EloSchemaType type) {
        // Each serialization type appears once, in the order it is first found.
        ArrayList<EloSchemaSerializationType> ret = new ArrayList<EloSchemaSerializationType>();

        if (this.queries != null) {
            for (EloSchemaQuery query : this.queries) {
                if (query.getType() != null) {
                    // A single-element array, so this loop runs exactly once per query.
                    for (EloSchemaType queryType : new EloSchemaType[]{query.getType()}) {
                        if (queryType == type) {
                            if (ret.contains(query.getSerializationType()) == false) {
                                ret.add(query.getSerializationType());
                            }
                        }
                    }
                }
            }
        }

        return ret.toArray(new EloSchemaSerializationType[0]);
    }

    /**
     * Collect and return all IDs for a certain query type in the query table
     * 
     * @param type
     *            Type of query to collect the IDs for
     * @return Array with unique IDs
     */
    public String[] collectIdArray(EloSchemaType type) {
        ArrayList<String> ret = new ArrayList<String>();
        
        if (this.queries != null) {
            for (EloSchemaQuery query : this.queries) {
                if (query.getType() != null && query.getType() == type) {
                    if (query.getIdNameArray() != null) {
                        for (String id : query.getIdNameArray()) {
                            // contains makes each pass linear, so dedup costs quadratic time for
                            // many IDs.
                            if (ret.contains(id) == false) {
                                ret.add(id);
                            }
                        }
                    }
                }
            }
        }

        return ret.toArray(new String[0]);
    }
    
    /**
     * Collect and return all search regular expressions for a certain query type in the query table
     * 
     * @param type
     *            Type of query to collect the search regular expressions for
     * @return Array with unique search regular expressions
     */
    public String[] collectSearchRegexArray(EloSchemaType type) {
        ArrayList<String> ret = new ArrayList<String>();
        
        if (this.queries != null) {
            for (EloSchemaQuery query : this.queries) {
                if (query.getType() != null && query.getType() == type) {
                    // Empty patterns are skipped; duplicates are kept once, in first-seen order.
                    if (query.getSearchRegex() != null && query.getSearchRegex().length() != 0 && ret.contains(query.getSearchRegex()) == false ) {
                        ret.add(query.getSearchRegex());
                    }
                
                }
            }
        }

        return ret.toArray(new String[0]);
    }
    
    /**
     * @return the objects
     */
    public EloSchemaObject[] getObjects() {
        return objects;
    }
    
    /**
     * @param objects the objects to set
     */
    public void setObjects(EloSchemaObject[] objects) {
        this.objects = objects;
    }
    
    /**
     * @return the queries
     */
    public EloSchemaQuery[] getQueries() {
        return queries;
    }
    
    /**
     * @param queries the queries to set
     */
    public void setQueries(EloSchemaQuery[] queries) {
        this.queries = queries;
    }
}
