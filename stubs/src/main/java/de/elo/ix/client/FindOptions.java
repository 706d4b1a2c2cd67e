/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Search options. */
public class FindOptions {

    private int totalCount;
    private int sortOrder;
    private String TStamp;
    private SearchModeZ searchMode;

    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int totalCount) { this.totalCount = totalCount; }
    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
    public String getTStamp() { return TStamp; }
    public void setTStamp(String TStamp) { this.TStamp = TStamp; }
    public SearchModeZ getSearchMode() { return searchMode; }
    public void setSearchMode(SearchModeZ searchMode) { this.searchMode = searchMode; }
}
