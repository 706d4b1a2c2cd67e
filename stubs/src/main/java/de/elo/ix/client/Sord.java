/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

import java.util.Map;
import java.util.List;

/** Repository object: folder or document, with its keywording. */
public class Sord {

    private int id;
    private String guid;
    private int parentId;
    private String name;
    private String desc;
    private int mask;
    private String maskName;
    private int type;
    private int kind;
    private String XDateIso;
    private String IDateIso;
    private String delDateIso;
    private String TStamp;
    private String ownerName;
    private int ownerId;
    private ObjKey[] objKeys;
    private Map<String, List<Map<String, IndexValue>>> aspects;
    private String acl;
    private AclItem[] aclItems;
    private int doc;
    private DocVersion docVersion;
    private ArcPath[] refPaths;
    private String[] links;
    private SordDetails details;
    private boolean deleted;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public int getParentId() { return parentId; }
    public void setParentId(int parentId) { this.parentId = parentId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public int getMask() { return mask; }
    public void setMask(int mask) { this.mask = mask; }
    public String getMaskName() { return maskName; }
    public void setMaskName(String maskName) { this.maskName = maskName; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getKind() { return kind; }
    public void setKind(int kind) { this.kind = kind; }
    public String getXDateIso() { return XDateIso; }
    public void setXDateIso(String XDateIso) { this.XDateIso = XDateIso; }
    public String getIDateIso() { return IDateIso; }
    public void setIDateIso(String IDateIso) { this.IDateIso = IDateIso; }
    public String getDelDateIso() { return delDateIso; }
    public void setDelDateIso(String delDateIso) { this.delDateIso = delDateIso; }
    public String getTStamp() { return TStamp; }
    public void setTStamp(String TStamp) { this.TStamp = TStamp; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public int getOwnerId() { return ownerId; }
    public void setOwnerId(int ownerId) { this.ownerId = ownerId; }
    public ObjKey[] getObjKeys() { return objKeys; }
    public void setObjKeys(ObjKey[] objKeys) { this.objKeys = objKeys; }
    public Map<String, List<Map<String, IndexValue>>> getAspects() { return aspects; }
    public void setAspects(Map<String, List<Map<String, IndexValue>>> aspects) { this.aspects = aspects; }
    public String getAcl() { return acl; }
    public void setAcl(String acl) { this.acl = acl; }
    public AclItem[] getAclItems() { return aclItems; }
    public void setAclItems(AclItem[] aclItems) { this.aclItems = aclItems; }
    public int getDoc() { return doc; }
    public void setDoc(int doc) { this.doc = doc; }
    public DocVersion getDocVersion() { return docVersion; }
    public void setDocVersion(DocVersion docVersion) { this.docVersion = docVersion; }
    public ArcPath[] getRefPaths() { return refPaths; }
    public void setRefPaths(ArcPath[] refPaths) { this.refPaths = refPaths; }
    /** Ids of the objects linked with this one (read only: links are made by linkSords). */
    public String[] getLinks() { return links; }
    public void setLinks(String[] links) { this.links = links; }
    public SordDetails getDetails() { return details; }
    public void setDetails(SordDetails details) { this.details = details; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
}
