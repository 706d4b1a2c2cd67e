/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

import java.util.List;

/** Table of dynamic keywords: column names and rows. */
public class KeywordsDynamicResult {

    private List<String> keyNames;
    private List<List<String>> table;

    public List<String> getKeyNames() { return keyNames; }
    public void setKeyNames(List<String> keyNames) { this.keyNames = keyNames; }
    public List<List<String>> getTable() { return table; }
    public void setTable(List<List<String>> table) { this.table = table; }
}
