/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** One line (field) of a mask. */
public class DocMaskLine {

    private int id;
    private String key;
    private String name;
    private int type;
    private int min;
    private int max;
    private boolean onlyBuzzwords;
    private boolean nextTab;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getMin() { return min; }
    public void setMin(int min) { this.min = min; }
    public int getMax() { return max; }
    public void setMax(int max) { this.max = max; }
    public boolean isOnlyBuzzwords() { return onlyBuzzwords; }
    public void setOnlyBuzzwords(boolean onlyBuzzwords) { this.onlyBuzzwords = onlyBuzzwords; }
    public boolean isNextTab() { return nextTab; }
    public void setNextTab(boolean nextTab) { this.nextTab = nextTab; }
}
