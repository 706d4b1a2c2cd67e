/* Stand-in for the ELO client API, written from the callers (file-backed, see LocalRepository). */
package de.elo.ix.client;

/** One stored version of a document file. */
public class DocVersion {

    private int id;
    private String guid;
    private String ext;
    private String comment;
    private String version;
    private String url;
    private String uploadResult;
    private String createDateIso;
    private String updateDateIso;
    private String ownerName;
    private String md5;
    private long size;
    private boolean workVersion;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getExt() { return ext; }
    public void setExt(String ext) { this.ext = ext; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getUploadResult() { return uploadResult; }
    public void setUploadResult(String uploadResult) { this.uploadResult = uploadResult; }
    public String getCreateDateIso() { return createDateIso; }
    public void setCreateDateIso(String createDateIso) { this.createDateIso = createDateIso; }
    public String getUpdateDateIso() { return updateDateIso; }
    public void setUpdateDateIso(String updateDateIso) { this.updateDateIso = updateDateIso; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public String getMd5() { return md5; }
    public void setMd5(String md5) { this.md5 = md5; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public boolean isWorkVersion() { return workVersion; }
    public void setWorkVersion(boolean workVersion) { this.workVersion = workVersion; }
}
