/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Time stamp range of a search. */
public class FindByFulltextCtrl {

    private String startTStamp;
    private String endTStamp;

    public String getStartTStamp() { return startTStamp; }
    public void setStartTStamp(String startTStamp) { this.startTStamp = startTStamp; }
    public String getEndTStamp() { return endTStamp; }
    public void setEndTStamp(String endTStamp) { this.endTStamp = endTStamp; }
}
