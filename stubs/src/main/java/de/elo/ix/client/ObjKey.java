/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** One keywording field of a Sord: mask line id, key name and values. */
public class ObjKey {

    private int id;
    private String name;
    private String[] data;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String[] getData() { return data; }
    public void setData(String[] data) { this.data = data; }
}
