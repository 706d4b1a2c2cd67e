/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Node of a workflow; type 9 = sub workflow. */
public class WFNode {

    private int id;
    private String name;
    private int type;
    private Integer subTemplateId;
    private int userId;
    private String userName;

    public int getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getType() { return type; }
    public Integer getSubTemplateId() { return subTemplateId; }
    /** User the node is assigned to. */
    public void setUserId(int userId) { this.userId = userId; }
    public void setUserName(String userName) { this.userName = userName; }
}
