/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Document versions of an object. */
public class Document {

    private String objId;
    private DocVersion[] docs;

    public String getObjId() { return objId; }
    public void setObjId(String objId) { this.objId = objId; }
    public DocVersion[] getDocs() { return docs; }
    public void setDocs(DocVersion[] docs) { this.docs = docs; }
}
