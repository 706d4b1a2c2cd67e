/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** Mask properties: archiving mode and what the mask may be used for. */
public class DocMaskDetails {

    private int archivingMode;
    private boolean documentMask = true;
    private boolean folderMask = true;
    private boolean searchMask = true;

    public int getArchivingMode() { return archivingMode; }
    public void setArchivingMode(int archivingMode) { this.archivingMode = archivingMode; }
    public boolean isDocumentMask() { return documentMask; }
    public void setDocumentMask(boolean documentMask) { this.documentMask = documentMask; }
    public boolean isFolderMask() { return folderMask; }
    public void setFolderMask(boolean folderMask) { this.folderMask = folderMask; }
    public boolean isSearchMask() { return searchMask; }
    public void setSearchMask(boolean searchMask) { this.searchMask = searchMask; }
}
