package eu.fenvatia.datagateway.requests;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

/**
 * Parameters of the "exec" action. RequestBase fills them through the setters while the super
 * constructor runs, so the fields carry no initializers; the defaults live in the getters.
 * The answer is JSON unless format=xml is given.
 */
public class ExecQueryRequest extends RequestBase {
    private String workspace;
    private String config;
    private String query;
    private String dialect;
    private String language;
    /**
     * False unless set.
     */
    private boolean schemaObject;
    private String format;
    private String rootElement;
    private String recordElement;

    public ExecQueryRequest(HttpServletRequest request) {
        super(request);
    }

    /**
     * Same parameters as the servlet-request constructor, taken from a map of names to values.
     */
    public ExecQueryRequest(Map<String, String> data) {
        super(data);
    }

    public boolean isXmlRequest() {
        // Case-insensitive. Any other value, including null, means JSON.
        return "xml".equalsIgnoreCase(format);
    }

    public boolean isJsonRequest() {
        return !isXmlRequest();
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getDialect() {
        return dialect;
    }

    public void setDialect(String dialect) {
        this.dialect = dialect;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isSchemaObject() {
        return schemaObject;
    }

    public void setSchemaObject(boolean schemaObject) {
        this.schemaObject = schemaObject;
    }

    /** "json" (default) or "xml" */
    public void setFormat(String format) {
        this.format = format;
    }

    /** Name of the XML document element, "data" by default. */
    public String getRootElement() {
        // An empty value counts as unset, the same as null.
        return rootElement == null || rootElement.isEmpty() ? "data" : rootElement;
    }

    public void setRootElement(String rootElement) {
        this.rootElement = rootElement;
    }

    /** Name of the XML element of one row, "row" by default. */
    public String getRecordElement() {
        // An empty value counts as unset, the same as null.
        return recordElement == null || recordElement.isEmpty() ? "row" : recordElement;
    }

    public void setRecordElement(String recordElement) {
        this.recordElement = recordElement;
    }
}
