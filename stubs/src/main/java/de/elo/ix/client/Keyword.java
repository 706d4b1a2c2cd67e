/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Node of a keyword list. */
public class Keyword {

    private String id;
    private String text;
    private Keyword[] children;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public Keyword[] getChildren() { return children; }
    public void setChildren(Keyword[] children) { this.children = children; }
}
