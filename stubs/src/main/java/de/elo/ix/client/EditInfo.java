/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Result of create/checkout calls: Sord, document and mask names. */
public class EditInfo {

    private Sord sord;
    private Document document;
    private MaskName[] maskNames;

    public Sord getSord() { return sord; }
    public void setSord(Sord sord) { this.sord = sord; }
    public Document getDocument() { return document; }
    public void setDocument(Document document) { this.document = document; }
    public MaskName[] getMaskNames() { return maskNames; }
    public void setMaskNames(MaskName[] maskNames) { this.maskNames = maskNames; }
}
