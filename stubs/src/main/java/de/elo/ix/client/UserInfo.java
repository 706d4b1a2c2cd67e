/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** User or group. */
public class UserInfo {

    private int id;
    private String guid;
    private String name;
    private int[] groupList;
    private String[] userProps;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int[] getGroupList() { return groupList; }
    public void setGroupList(int[] groupList) { this.groupList = groupList; }
    public String[] getUserProps() { return userProps; }
    public void setUserProps(String[] userProps) { this.userProps = userProps; }
}
