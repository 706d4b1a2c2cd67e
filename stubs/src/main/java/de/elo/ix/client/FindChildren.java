/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Search below a folder; endLevel 0 or 1 = direct children, -1 = all levels. */
public class FindChildren {

    private String parentId;
    private boolean mainParent;
    private int endLevel;

    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public boolean isMainParent() { return mainParent; }
    public void setMainParent(boolean mainParent) { this.mainParent = mainParent; }
    public int getEndLevel() { return endLevel; }
    public void setEndLevel(int endLevel) { this.endLevel = endLevel; }
}
