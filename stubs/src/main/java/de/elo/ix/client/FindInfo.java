/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Search criteria. */
public class FindInfo {

    private FindChildren findChildren;
    private FindByIndex findByIndex;
    private FindByType findByType;
    private FindByFulltextCtrl findByFulltextCtrl;
    private FindByRegisteredFunction findByRegisteredFunction;
    private FindOptions findOptions;

    public FindChildren getFindChildren() { return findChildren; }
    public void setFindChildren(FindChildren findChildren) { this.findChildren = findChildren; }
    public FindByIndex getFindByIndex() { return findByIndex; }
    public void setFindByIndex(FindByIndex findByIndex) { this.findByIndex = findByIndex; }
    public FindByType getFindByType() { return findByType; }
    public void setFindByType(FindByType findByType) { this.findByType = findByType; }
    public FindByFulltextCtrl getFindByFulltextCtrl() { return findByFulltextCtrl; }
    public void setFindByFulltextCtrl(FindByFulltextCtrl findByFulltextCtrl) { this.findByFulltextCtrl = findByFulltextCtrl; }
    public FindByRegisteredFunction getFindByRegisteredFunction() { return findByRegisteredFunction; }
    public void setFindByRegisteredFunction(FindByRegisteredFunction findByRegisteredFunction) { this.findByRegisteredFunction = findByRegisteredFunction; }
    public FindOptions getFindOptions() { return findOptions; }
    public void setFindOptions(FindOptions findOptions) { this.findOptions = findOptions; }
}
