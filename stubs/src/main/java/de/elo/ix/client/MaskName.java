/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Short description of a mask. */
public class MaskName {

    private int id;
    private String guid;
    private String name;
    private boolean documentMask;
    private boolean folderMask;
    private boolean searchMask;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isDocumentMask() { return documentMask; }
    public void setDocumentMask(boolean documentMask) { this.documentMask = documentMask; }
    public boolean isFolderMask() { return folderMask; }
    public void setFolderMask(boolean folderMask) { this.folderMask = folderMask; }
    public boolean isSearchMask() { return searchMask; }
    public void setSearchMask(boolean searchMask) { this.searchMask = searchMask; }
}
