/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Workflow template or running workflow. */
public class WFDiagram {

    private int id;
    private String guid;
    private String name;
    private String objId;
    private String templateId;
    private WFNode[] nodes;
    private AclItem[] aclItems;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getObjId() { return objId; }
    public void setObjId(String objId) { this.objId = objId; }
    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }
    public WFNode[] getNodes() { return nodes; }
    public void setNodes(WFNode[] nodes) { this.nodes = nodes; }
    /** Who may see and edit the running workflow. */
    public AclItem[] getAclItems() { return aclItems; }
    public void setAclItems(AclItem[] aclItems) { this.aclItems = aclItems; }
}
