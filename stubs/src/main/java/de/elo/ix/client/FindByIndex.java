/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

import java.util.Map;

/** Search by keywording; values may hold '*' wildcards, dates "from...to". */
public class FindByIndex {

    private String name;
    private String maskId;
    private String[] maskIds;
    private ObjKey[] objKeys;
    private String IDateIso;
    private String XDateIso;
    private String delDateIso;
    private Map<String, FindByAspectValue> aspects;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMaskId() { return maskId; }
    public void setMaskId(String maskId) { this.maskId = maskId; }
    public String[] getMaskIds() { return maskIds; }
    public void setMaskIds(String[] maskIds) { this.maskIds = maskIds; }
    public ObjKey[] getObjKeys() { return objKeys; }
    public void setObjKeys(ObjKey[] objKeys) { this.objKeys = objKeys; }
    public String getIDateIso() { return IDateIso; }
    public void setIDateIso(String IDateIso) { this.IDateIso = IDateIso; }
    public String getXDateIso() { return XDateIso; }
    public void setXDateIso(String XDateIso) { this.XDateIso = XDateIso; }
    public String getDelDateIso() { return delDateIso; }
    public void setDelDateIso(String delDateIso) { this.delDateIso = delDateIso; }
    public Map<String, FindByAspectValue> getAspects() { return aspects; }
    public void setAspects(Map<String, FindByAspectValue> aspects) { this.aspects = aspects; }
}
