/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** One entry of an access control list. */
public class AclItem {

    private int id;
    private String name;
    private int access;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public int getAccess() { return access; }
    public void setAccess(int access) { this.access = access; }
}
