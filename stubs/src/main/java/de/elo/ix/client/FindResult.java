/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** One page of a search. */
public class FindResult {

    private String searchId;
    private boolean moreResults;
    private Sord[] sords;
    private WFDiagram[] workflows;
    private String[] ids;

    public String getSearchId() { return searchId; }
    public void setSearchId(String searchId) { this.searchId = searchId; }
    public boolean isMoreResults() { return moreResults; }
    public void setMoreResults(boolean moreResults) { this.moreResults = moreResults; }
    public Sord[] getSords() { return sords; }
    public void setSords(Sord[] sords) { this.sords = sords; }
    public WFDiagram[] getWorkflows() { return workflows; }
    public void setWorkflows(WFDiagram[] workflows) { this.workflows = workflows; }
    public String[] getIds() { return ids; }
}
