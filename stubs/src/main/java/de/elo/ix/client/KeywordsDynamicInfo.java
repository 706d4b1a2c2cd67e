/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Request of dynamic keywords for a mask line. */
public class KeywordsDynamicInfo {

    private DocMaskLine maskLineFocus;
    private Sord sord;

    public DocMaskLine getMaskLineFocus() { return maskLineFocus; }
    public void setMaskLineFocus(DocMaskLine maskLineFocus) { this.maskLineFocus = maskLineFocus; }
    public Sord getSord() { return sord; }
    public void setSord(Sord sord) { this.sord = sord; }
}
