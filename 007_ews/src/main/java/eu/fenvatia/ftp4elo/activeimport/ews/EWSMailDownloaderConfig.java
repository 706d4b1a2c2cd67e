/*
 * Holds every setting of one mail download profile and moves it to and from JSON with Gson, which
 * also serves as the copy mechanism for clone. Most members are plain accessors. The few with
 * logic decrypt stored passwords on read, check whether the credentials are complete, and test
 * whether the optional certificate file and client id are present. Passwords are stored as given
 * and are decrypted only when read through getPassword or getIxPass, so JSON written by toJson
 * keeps whatever form was set. Defaults from the field initializers apply to any value a JSON
 * document leaves out.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

import com.google.gson.Gson;

import de.elo.utils.sec.DesEncryption;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class EWSMailDownloaderConfig
{
   /**
    * Java runs the field initializers before this body, so metaFieldIgnoreList already exists
    * here. Gson also builds objects through this constructor, so the three names are present
    * unless a JSON document supplies its own list, which replaces this one.
    */
   public EWSMailDownloaderConfig ()
   {
      metaFieldIgnoreList.add("MimeContent");
      metaFieldIgnoreList.add("Attachments");
      metaFieldIgnoreList.add("LoadedPropertyDefinitions");
   }
    
   private Integer            archiveMinAgeInDays = null;
   
   private boolean            downloadAttachments;
   
   private boolean            writeMetaFiles;
   
   private String             userName;
   
   /**
    * May hold plain text or a DesEncryption-encrypted string; getPassword decides which on every
    * read.
    */
   private String             password;
   
   private String             ewsURL = "https://outlook.office365.com/EWS/Exchange.asmx";
   
   private String             mailboxAddress;
   
   private boolean            impersonate = false;
   
   private String             targetDir;
   
   private int                pageSize = 10;
   
   private String             searchFolder = "Inbox";
   
   private String             moveFolder = null;
   
   private boolean            deleteMails = false;
   
   private boolean            tagMails = false;
   
   private String             tagName = "ECMObjectID";
   
   private String             tagPropertySetId = "a75b9c74-894e-46f1-90d7-417f356b7817";
   
   private boolean            recursive = false;
   
   private ArrayList<String>  metaFieldIgnoreList = new ArrayList<String>();
   
   /**
    * Null means there is no item limit, and EWSMailDownloadSession.isDownloadLimitReached then
    * skips the check. A value of 0 would instead report the limit as reached before the first
    * item, since 0 >= 0.
    */
   private Integer            maxItems = null;
   
   /**
    * Compared against the session's summed byte count; null turns the byte limit off.
    */
   private Long               maxBytes = null;
   
   private boolean            reExport = false;
   
   private boolean            importHiddenFolders = false;
   
   private String             userDomain = null;
   
   private String             scriptFile = null;
   
   private boolean            purge = false;
   
   private boolean            download = true;
   
   /**
    * This enum default, like operationMethod below, holds unless JSON names another constant.
    */
   private PurgeMethod        purgeMethod = PurgeMethod.Tag;
   
   private Integer            purgeMinAgeInDays = null;
   
   private boolean            purgeMoveToOtherFolder = false;
   
   private String             purgeProperty = null;
   
   private String             eloMaskField = "ELOOUTL3";
   
   private String             eloMaskName = "(E10E1000-E100-E100-E100-E10E10E10E32)";
   
   private String             ixUser = null;
   
   private String             ixPass = null;
   
   private String             ixUrl = null;
   
   private boolean            makeSubDirs;
   
   private Date[]             lastModifiedTimeRange = null;
   
   private String             clientId;
   
   private String             clientSecret;
   
   private String             tenantId;
   
   private HashMap<String, String> metaFields = new HashMap<String, String>();
   
   private String             excludeFolderRegex = null;
   
   private OperationMethod    operationMethod = OperationMethod.DownloadAndPurge;
   
   private String             pfxFileName;
   
   private String             pfxFilePassword;
   
   private String             profileName; 
   
   /**
    * Copies by writing to JSON and parsing it back, so the copy shares no lists, maps or other
    * serialized objects with this instance. No field here is transient, so Gson carries every one
    * across.
    */
   @Override
   public EWSMailDownloaderConfig clone()
   {
      return EWSMailDownloaderConfig.fromJson(this.toJson());
   }
   
   
   public boolean isDownloadAttachments() 
   {
      return downloadAttachments;
   }
   
   public void setDownloadAttachments(boolean downloadAttachments) 
   {
      this.downloadAttachments = downloadAttachments;
   }
   
   public boolean isWriteMetaFiles() 
   {
      return writeMetaFiles;
   }
   
   public void setWriteMetaFiles(boolean writeMetaFiles) 
   {
      this.writeMetaFiles = writeMetaFiles;
   }
   
   public String getUserName() 
   {
      return userName;
   }
   public void setUserName(String userName) 
   {
      this.userName = userName;
   }
   
   /**
    * Decrypts only when DesEncryption recognises the stored value as encrypted; otherwise the raw
    * value is returned, null included. A new DesEncryption is made on each call, and any
    * decryption error propagates as the declared Exception.
    */
   public String getPassword() throws Exception 
   {
      String ret = this.password;
      
      DesEncryption des = new DesEncryption();
      if (this.password != null && DesEncryption.isEncrypted(this.password))
      {
          ret = des.decrypt(this.password);
      }
      return ret;
   }
   public void setPassword(String password) 
   {
      this.password = password;
   }
   public String getEwsURL() 
   {
      return ewsURL;
   }
   
   public void setEwsURL(String ewsURL) 
   {
      this.ewsURL = ewsURL;
   }
   public String getMailboxAddress() 
   {
      return mailboxAddress;
   }
   public void setMailboxAddress(String mailboxAddress) 
   {
      this.mailboxAddress = mailboxAddress;
   }
   public boolean isImpersonate() {
      return impersonate;
   }
   public void setImpersonate(boolean impersonate) {
      this.impersonate = impersonate;
   }
   public String getTargetDir() {
      return targetDir;
   }
   public void setTargetDir(String localEMLFilesDir) {
      this.targetDir = localEMLFilesDir;
   }
   public String getMoveFolder() {
      return moveFolder;
   }
   public void setMoveFolder(String moveFolder) {
      this.moveFolder = moveFolder;
   }
   public boolean isDeleteMails() {
      return deleteMails;
   }
   public void setDeleteMails(boolean deleteMails) {
      this.deleteMails = deleteMails;
   }
   public int getPageSize() {
      return pageSize;
   }
   public void setPageSize(int pageSize) {
      this.pageSize = pageSize;
   }
   public String getSearchFolder() {
      return searchFolder;
   }
   public void setSearchFolder(String searchFolder) {
      this.searchFolder = searchFolder;
   }
   public boolean isTagMails() 
   {
      return tagMails;
   }
   public void setTagMails(boolean tagMails) 
   {
      this.tagMails = tagMails;
   }
   public String getTagName() 
   {
      return tagName;
   }
   public void setTagName(String tagName) 
   {
      this.tagName = tagName;
   }
   public String getTagPropertySetId() 
   {
      return tagPropertySetId;
   }
   public void setTagPropertySetId(String tagPropertySetId) 
   {
      this.tagPropertySetId = tagPropertySetId;
   }
   public boolean isRecursive() 
   {
      return recursive;
   }
   public void setRecursive(boolean recursive) 
   {
      this.recursive = recursive;
   }
   public ArrayList<String> getMetaFieldIgnoreList() {
      return metaFieldIgnoreList;
   }
   public void setMetaFieldIgnoreList(ArrayList<String> metaFieldIgnoreList) {
      this.metaFieldIgnoreList = metaFieldIgnoreList;
   }
   
   /**
    * The config is valid when userName and the decrypted password are both non-empty, or else when
    * clientId and clientSecret are both non-null. For example, user "a" with an empty password
    * passes if clientId is "x" and clientSecret is "y", and fails if clientSecret is null. Empty
    * client strings count as present here, unlike in hasClientId. Decryption errors from
    * getPassword propagate.
    */
   public boolean isValid() throws Exception 
   {
       boolean ret = true;
       String[] emptyStringCheck = new String[]{this.getUserName(), this.getPassword()};
       for (int i=0; i < emptyStringCheck.length; i++)
       {
          if (emptyStringCheck[i] == null || emptyStringCheck[i].length() == 0)
              ret = false;
       }
       if (! ret)
       {
           if (this.clientId != null && this.clientSecret != null)
               ret = true;
       }
       
       return ret;
   }
   public Integer getMaxItems() {
      return maxItems;
   }
   public void setMaxItems(Integer maxItems) {
      this.maxItems = maxItems;
   }
   public boolean isReExport() {
      return reExport;
   }
   public void setReExport(boolean reExport) {
      this.reExport = reExport;
   }
   public Long getMaxBytes() {
      return maxBytes;
   }
   public void setMaxBytes(Long maxBytes) {
      this.maxBytes = maxBytes;
   }
   public boolean isImportHiddenFolders() {
      return importHiddenFolders;
   }
   public void setImportHiddenFolders(boolean importHiddenFolders) {
      this.importHiddenFolders = importHiddenFolders;
   }
   public String getUserDomain() {
      return userDomain;
   }
   public void setUserDomain(String userDomain) {
      this.userDomain = userDomain;
   }
   public String getScriptFile() {
      return scriptFile;
   }
   public void setScriptFile(String scriptFile) {
      this.scriptFile = scriptFile;
   }
   public boolean isPurge() {
      return purge;
   }
   public void setPurge(boolean purge) {
      this.purge = purge;
   }
   public String getPurgeProperty() {
      return purgeProperty;
   }
   public void setPurgeProperty(String purgeProperty) {
      this.purgeProperty = purgeProperty;
   }
   public String getIxUser() {
      return ixUser;
   }
   public void setIxUser(String ixUser) {
      this.ixUser = ixUser;
   }
   /**
    * Follows the same decrypt-on-read rule as getPassword, applied to the IX password.
    */
   public String getIxPass() throws Exception
   {
       String ret = this.ixPass;
       DesEncryption des = new DesEncryption();
       if (DesEncryption.isEncrypted(ret))
       {
           ret = des.decrypt(this.ixPass);
       }
       return ret;
   }
   public void setIxPass(String ixPass) {
      this.ixPass = ixPass;
   }
   public String getIxUrl() {
      return ixUrl;
   }
   public void setIxUrl(String ixUrl) {
      this.ixUrl = ixUrl;
   }
   public PurgeMethod getPurgeMethod() {
      return purgeMethod;
   }
   public void setPurgeMethod(PurgeMethod purgeMethod) {
      this.purgeMethod = purgeMethod;
   }
   
   public String getEloMaskField() {
      return eloMaskField;
   }
   public void setEloMaskField(String eloMaskField) {
      this.eloMaskField = eloMaskField;
   }
   public String getEloMaskName() {
      return eloMaskName;
   }
   public void setEloMaskName(String eloMaskName) {
      this.eloMaskName = eloMaskName;
   }
   
   public boolean isDownload() 
   {
      return download;
   }
   public void setDownload(boolean download) {
      this.download = download;
   }
   
   /**
    * Gson builds the object through the no-arg constructor, so initializer defaults and the
    * default ignore list remain for any key the JSON omits. Keys that match no field are ignored.
    */
   public static EWSMailDownloaderConfig fromJson(String json)
   {
       Gson gson = new Gson();
       return gson.fromJson(json, EWSMailDownloaderConfig.class);
   }
   
   /**
    * Reads the whole file at once and decodes it as UTF-8, whatever the platform charset is.
    */
   public static EWSMailDownloaderConfig fromFile(File configFile) throws IOException 
   {
       byte[] data = Files.readAllBytes(configFile.toPath());
       return fromJson(new String(data, "UTF-8"));
   }
   
   public String toJson ()
   {
       Gson gson = new Gson();
       return gson.toJson(this);
   }
   
   /**
    * Creates the file if it is missing and truncates an existing one, so a shorter profile leaves
    * no old bytes behind. Passwords are written in whatever form they are stored.
    */
   public void writeToFile(File file) throws IOException
   {
       String jsonData = this.toJson();
       Files.writeString(file.toPath(), jsonData, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
   }

   public boolean isMakeSubDirs() 
   {
      return makeSubDirs;
   }


   public void setMakeSubDirs(boolean makeSubDirs) 
   {
      this.makeSubDirs = makeSubDirs;
   }


   public Date[] getLastModifiedTimeRange() 
   {
      return lastModifiedTimeRange;
   }


   public void setLastModifiedTimeRange(Date[] lastModifiedTimeRange) 
   {
      this.lastModifiedTimeRange = lastModifiedTimeRange;
   }



   public String getClientId() 
   {
      return clientId;
   }



   public void setClientId(String clientId) 
   {
      this.clientId = clientId;
   }



   public String getClientSecret() 
   {
      return clientSecret;
   }



   public void setClientSecret(String clientSecret) 
   {
      this.clientSecret = clientSecret;
   }



   public String getTenantId() 
   {
      return tenantId;
   }



   public void setTenantId(String tenantId) 
   {
      this.tenantId = tenantId;
   }



   public Integer getPurgeMinAgeInDays() {
      return purgeMinAgeInDays;
   }



   public void setPurgeMinAgeInDays(Integer purgeMinAgeInDays) {
      this.purgeMinAgeInDays = purgeMinAgeInDays;
   }


   public HashMap<String, String> getMetaFields() {
      return metaFields;
   }


   public void setMetaFields(HashMap<String, String> metaFields) {
      this.metaFields = metaFields;
   }

   public String getExcludeFolderRegex() {
      return excludeFolderRegex;
   }

   public void setExcludeFolderRegex(String excludeFolderRegex) {
      this.excludeFolderRegex = excludeFolderRegex;
   }


   public OperationMethod getOperationMethod() {
      return operationMethod;
   }


   public void setOperationMethod(OperationMethod operationMethod) {
      this.operationMethod = operationMethod;
   }


   public Integer getArchiveMinAgeInDays() {
      return archiveMinAgeInDays;
   }


   public void setArchiveMinAgeInDays(Integer archiveMinAgeInDays) {
      this.archiveMinAgeInDays = archiveMinAgeInDays;
   }


   public boolean isPurgeMoveToOtherFolder() {
      return purgeMoveToOtherFolder;
   }


   public void setPurgeMoveToOtherFolder(boolean purgeMoveToOtherFolder) {
      this.purgeMoveToOtherFolder = purgeMoveToOtherFolder;
   }


   public String getPfxFileName() {
      return pfxFileName;
   }


   public void setPfxFileName(String pfxFileName) {
      this.pfxFileName = pfxFileName;
   }
   
   public String getPfxFilePassword() {
      return pfxFilePassword;
   }


   public void setPfxFilePassword(String pfxFilePassword) {
      this.pfxFilePassword = pfxFilePassword;
   }

   /**
    * Null and empty names both count as absent, here and in hasClientId.
    */
   public boolean hasPfxFileName()

   {
      if (this.pfxFileName != null && this.pfxFileName.length() > 0)
         return true;
      
      return false;
   }
   
   public boolean hasClientId()

   {
      if (this.clientId != null && this.clientId.length() > 0)
         return true;
      
      return false;
   }

   
   public String getProfileName() {
      return profileName;
   }


   public void setProfileName(String profileName) {
      this.profileName = profileName;
   }


   /**
    * A non-empty profile name labels the config; otherwise the mailbox address is returned, which
    * may be null.
    */
   @Override
   public String toString()
   {
      if (this.profileName != null && this.profileName.length() > 0)
         return this.profileName;
      return this.mailboxAddress;
   }
}
