/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

import java.util.Map;

/** Keywording form (mask) with its lines. */
public class DocMask {

    private int id;
    private String guid;
    private String name;
    private String text;
    private String index;
    private int dataOrganisation;
    private DocMaskLine[] lines;
    private Map<String, AspectAssoc> aspectAssocs;
    private DocMaskDetails details;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getIndex() { return index; }
    public void setIndex(String index) { this.index = index; }
    public int getDataOrganisation() { return dataOrganisation; }
    public void setDataOrganisation(int dataOrganisation) { this.dataOrganisation = dataOrganisation; }
    public DocMaskLine[] getLines() { return lines; }
    public void setLines(DocMaskLine[] lines) { this.lines = lines; }
    public Map<String, AspectAssoc> getAspectAssocs() { return aspectAssocs; }
    public void setAspectAssocs(Map<String, AspectAssoc> aspectAssocs) { this.aspectAssocs = aspectAssocs; }
    public DocMaskDetails getDetails() { return details; }
    public void setDetails(DocMaskDetails details) { this.details = details; }
}
