/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Document versions of an object, with its attachments, signatures and previews (each list: newest is the work file). */
public class Document {

    private String objId;
    private DocVersion[] docs;
    private DocVersion[] atts;
    private DocVersion[] sigs;
    private DocVersion[] previews;

    public String getObjId() { return objId; }
    public void setObjId(String objId) { this.objId = objId; }
    public DocVersion[] getDocs() { return docs; }
    public void setDocs(DocVersion[] docs) { this.docs = docs; }
    public DocVersion[] getAtts() { return atts; }
    public void setAtts(DocVersion[] atts) { this.atts = atts; }
    public DocVersion[] getSigs() { return sigs; }
    public void setSigs(DocVersion[] sigs) { this.sigs = sigs; }
    public DocVersion[] getPreviews() { return previews; }
    public void setPreviews(DocVersion[] previews) { this.previews = previews; }
}
