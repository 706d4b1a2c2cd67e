/*
 * Exports mail from an Exchange mailbox over EWS into .eml files, with optional XML metadata and
 * attachment files, and can then tag, move or soft-delete the exported items; it can also purge
 * mailbox items once exactly one matching document is found through an IndexServer (IX)
 * connection. The public operations download(), purge() and delete() each call init() first, which
 * builds the handler, the authenticated ExchangeService and the tag property once per instance.
 * They then resolve the source and move folders into a session and walk the folder tree
 * recursively with paged searches, handing each mail to processEmailMessage or purgeEmailMessage.
 * A script-backed or no-op handler receives a context for every folder and mail, and it can ignore
 * it, switch off export or change the move folder. main merges a config file with command-line
 * flags and runs one downloader per mailbox record.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

import de.elo.ix.client.FindByIndex;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindOptions;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.IXConnFactory;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.utils.sec.DesEncryption;

import eu.fenvatia.ftp4elo.log.AppenderType;
import eu.fenvatia.ftp4elo.log.LogbackHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import microsoft.exchange.webservices.data.core.EwsXmlReader;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertyBag;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.misc.OutParam;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.InternetMessageHeaderCollection;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinition;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Download mails via EWS
 */
public class EWSMailDownloader implements AutoCloseable {

	/**
	 * Replaced in the constructor, so this class-level logger is only in effect until construction
	 * has finished.
	 */
	protected Logger log = LoggerFactory.getLogger(EWSMailDownloader.class);
	
	/**
	 * Null until init() builds it and null again after close(); every Exchange call in this class
	 * goes through it.
	 */
	private ExchangeService service;
	private EWSMailDownloaderConfig config;
	/**
	 * Extended string property that acts as the export tag; built in init() from the configured
	 * property set id and tag name, and used to filter untagged mails, to select purge candidates
	 * and to read or write a mail's tag.
	 */
	private ExtendedPropertyDefinition epdTag;
	/**
	 * Chosen in init() and called with a context for every folder and every mail visited, in both
	 * download and purge runs.
	 */
	private EWSMailDownloaderHandler handler;
	/**
	 * Set true only as the last step of init(), so an init that throws is run again in full on the
	 * next public call.
	 */
	private boolean isInitialized = false;
	/**
	 * Mails moved or soft-deleted by this instance across all folders; downloadFolder takes the
	 * growth of this counter during one page to correct the paging offset.
	 */
	private int removedItemCount = 0;
	

	/**
	 * A non-empty prefix gives a logger named prefix, dot, canonical class name, e.g. "job1" gives
	 * "job1.eu.fenvatia.ftp4elo.activeimport.ews.EWSMailDownloader"; null or "" keeps the plain
	 * class logger. The XML reader probe runs once for each instance.
	 */
	public EWSMailDownloader(String loggerPrefix) throws UnsupportedEncodingException, Exception
	{
		if(loggerPrefix != null && loggerPrefix.length() > 0) {
			log = LoggerFactory.getLogger(loggerPrefix + "." + EWSMailDownloader.class.getCanonicalName());
		}
		else {
			log = LoggerFactory.getLogger(EWSMailDownloader.class);
		}
		checkXmlReader();		
	}

	
	public EWSMailDownloaderConfig getConfig()
	{
		return config;
	}
	
	/**
	 * Must be called before any public operation, because init() and the walk methods dereference
	 * config directly.
	 */
	public void setConfig(EWSMailDownloaderConfig config) {
		this.config = config;
	}
	
	
	/**
	 * Parses a tiny document holding a numeric character reference with the EWS XML reader and
	 * compares the text read against "x1", ignoring case; any other outcome, including an
	 * exception's text, only logs a warning, so construction goes on either way.
	 */
	private void checkXmlReader() throws UnsupportedEncodingException, Exception
	{
		String val;
		try {
			EwsXmlReader xmlReader = new EwsXmlReader(new ByteArrayInputStream("<test>&#x1;</test>".getBytes("UTF-8")));
			xmlReader.read();
			xmlReader.read();
			val = xmlReader.readValue(true);
		}
		catch(Exception ex) {
			val = ex.toString();  // the stock StAX reader rejects the character reference
		}
		if(!val.equalsIgnoreCase("x1"))
		{
			if(log.isWarnEnabled()) {
				log.warn("Unexpected XML reader result");
			}
		}
	}

	private void init() throws Exception
	{
		// The first successful call fixes handler, service and tag for the instance's lifetime, so
		// config changes made afterwards through setConfig are not picked up by them.
		if(isInitialized == true) {
			return;
		}
		// A configured script file makes every handleItem call go to that script; without one the
		// context keeps its defaults.
		if(this.config.getScriptFile() != null) {
			handler = new EWSMailDownloaderHandlerJavaScriptImpl(new File(this.config.getScriptFile()));	
		}
		else {
			handler = new EWSMailDownloaderHandlerNoopImpl(); 
		}
		// make tryGetExtendedProperty accessible
		for(Method mtd : Folder.class.getMethods()) {
			if(mtd.getName().equalsIgnoreCase("tryGetExtendedProperty")) {
				mtd.setAccessible(true);
			}
		}
		
		boolean hasDomain = this.config.getUserDomain() != null && this.config.getUserDomain().length() > 0;
		if(this.config.getUserName() != null && this.config.getUserName().contains("\\")) {
			if(log.isInfoEnabled()) {
				log.info("Using NTLM auth for user " + this.config.getUserName());
			}
			final String pwd = this.config.getPassword();
		    Authenticator.setDefault(new Authenticator() {
		      public PasswordAuthentication getPasswordAuthentication() {
		        return new PasswordAuthentication(config.getUserName(), pwd.toCharArray());
		      }
		    });
		}
	    // Created before the authentication branch; the token branch replaces it, so the
	    // credentials, impersonation and URL set further down apply only to the user-and-password
	    // path.
	    service = new CustomExchangeService(ExchangeVersion.Exchange2010_SP2);
	    // A user name containing "@" becomes the mailbox address when none is configured, so
	    // getDownloadSession then addresses that mailbox explicitly and impersonation has an SMTP
	    // id.
	    if(this.config.getMailboxAddress() == null && this.config.getUserName().contains("@")) {
	    	this.config.setMailboxAddress(this.config.getUserName());
	    }
	    if(this.config.hasClientId()) {
	    	if(log.isInfoEnabled()) {
	    		log.info("Using MSAL4j for authentication: " + String.format("Tenant:=%s, ClientId := %s", this.config.getTenantId(), this.config.getClientId()));
	    	}
	    	// The authority is the Microsoft login host followed by the tenant id; a configured
	    	// PFX certificate takes priority over the client secret.
	    	String authUrl = "https://login.microsoftonline.com/" + this.config.getTenantId();
	    	String token = null;
	    	if(this.config.hasPfxFileName()) { 
	    		if(log.isInfoEnabled()) {
	    			log.info("Trying to acquire token using certificate from PFX " + this.config.getPfxFileName() + " ...");
	    		}
	    		token = MsEWSTokenProvider.aquireTokenCertificate(this.config.getClientId(), this.config.getPfxFileName(), this.config.getPfxFilePassword(), authUrl);
	    	}
	    	else {
	    		if(log.isInfoEnabled()) {
	    			log.info("Trying to acquire token using client secret ...");
	    		}
	    		token = MsEWSTokenProvider.aquireTokenSecret(this.config.getClientId(), this.config.getClientSecret(), authUrl);
	    	}
	    	// The token-based service returned here is used as it is; no URL or impersonation is
	    	// set on it in this method.
	    	service = MsEWSTokenProvider.getAuthenticatedService(token, this.config.getUserName());
	    }
	    else {
	    	ExchangeCredentials credentials = null;
		    // With a domain the three-argument WebCredentials is used, otherwise user name and
		    // password alone.
		    if(hasDomain) {
		    	if(log.isInfoEnabled()) {
		    		log.info("Using WebCredentials for domain " + this.config.getUserDomain());
		    	}
		    	credentials = new WebCredentials(this.config.getUserName(), this.config.getPassword(), this.config.getUserDomain());
		    }
		    else {
		    	credentials = new WebCredentials(this.config.getUserName(), this.config.getPassword());
		    }	    	
	    	// Impersonation acts as the configured mailbox address, identified as an SMTP address,
	    	// which may just have been defaulted from the user name.
	    	if(this.config.isImpersonate())	{
	    		ImpersonatedUserId impersonatedUserId = new ImpersonatedUserId();
	    		impersonatedUserId.setIdType(ConnectingIdType.SmtpAddress);
	    		impersonatedUserId.setId(this.config.getMailboxAddress());
	    		service.setImpersonatedUserId(impersonatedUserId);
	    	}
		    service.setCredentials(credentials);
		    service.setUrl(new URI(this.config.getEwsURL()));    	
	    }
		// UUID.fromString throws IllegalArgumentException for a malformed property set id, which
		// aborts init before isInitialized is set.
		epdTag = new ExtendedPropertyDefinition(UUID.fromString(this.config.getTagPropertySetId()), this.config.getTagName(), MapiPropertyType.String);
		this.isInitialized = true;
	}
	
	/**
	 * Replaces each of \ / ? : * < > with an underscore and copies every other character, so the
	 * length never changes; e.g. "a/b:c" becomes "a_b_c".
	 */
	private String escapeFileName(String fileName)
	{
        StringBuilder sb = new StringBuilder();
        String nonAllowedChars = "\\/?:*<>";
        for (int i = 0; i < fileName.length(); i++)
        {
            char c = fileName.charAt(i);

            if (nonAllowedChars.indexOf(c) != -1)
            {
                sb.append("_");
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
	}
	
	public void purge() throws Exception
	{
		init();
		// Only a warning: without a mask field purgeEmailMessage sends its IX search without an
		// index key.
		if((this.config.getEloMaskField() == null || this.config.getEloMaskField().length() == 0) && log.isWarnEnabled()) 
		{
			log.warn("No ELO mask field has been provided. This may lead to errors");
		}
		// Without an IX URL no archive lookup is possible, so the whole purge run is skipped after
		// logging.
		if(this.config.getIxUrl() == null || this.config.getIxUrl().length() == 0)
		{
			if(log.isErrorEnabled()) {
				log.error("IndexServer URL is empty. Purge operation not possible");
			}
			return;
		}
		if(log.isInfoEnabled()) {
			log.info("Starting purge operation at " + new Date().toString());
			log.info("Purge mask: " + this.config.getEloMaskName());
			log.info("Purge field: " + this.config.getEloMaskField());
		}
		IXConnFactory connFactory = null;
		IXConnection conn = null;
		try {
	        InetAddress inetAddress = InetAddress.getLocalHost();
	        String hostName = inetAddress.getHostName();
	        String pwd = this.config.getIxPass();
	        DesEncryption des = new DesEncryption();
	        // The configured IX password may be stored encrypted; it goes through
	        // decryptIfEncrypted before the login.
	        pwd = des.decryptIfEncrypted(pwd);
			connFactory = new IXConnFactory(this.config.getIxUrl(), "SWX EWS MailImporter - Purge operation", "1.0");
			// The local host name is passed to the IX login together with user and password.
			conn = connFactory.create(this.config.getIxUser(), pwd, hostName, null);
			EWSMailDownloadSession session = getDownloadSession();
			// The session carries the connection so that purgeEmailMessage can search the archive
			// for each mail.
			session.setIxConnection(conn);
			purgeFolder(session, session.getSourceFolderId(), session.getMoveFolderId(), "");
		}
		finally {
			if(conn != null) {
				conn.close();
			}
			if(connFactory != null) {
				connFactory.done();
			}
			Date dat = new Date();
			if(log.isInfoEnabled()) {
				log.info("Finishing purge execution at " + dat.toString());
			}
		}
	}
	
	/**
	 * The first segment must be the exact name of a WellKnownFolderName constant, looked up by
	 * reflection, so spelling and case must match and an unknown name throws NoSuchFieldException.
	 * Each later segment is matched case-insensitively against the display names of the current
	 * folder's direct children, first match wins. E.g. "Inbox/Done" gives the Inbox of mb, or of
	 * the connected account when mb is null, then its child "Done".
	 */
	public FolderId resolveFolder(String folderPath, Mailbox mb, boolean create) throws Exception
	{
		// Search the folder path recursive if folderPath is folder1/folder2/...
		FolderId ret = null;
		// String.split drops trailing empty parts, so "Inbox/" resolves to Inbox alone, while a
		// leading slash yields an empty first segment that no constant matches.
		String[] parts = folderPath.split("/");
		
		// A page size of Integer.MAX_VALUE returns all children of a folder in a single
		// findFolders call.
		FolderView fv = new FolderView(Integer.MAX_VALUE);
		for(int i=0; i<parts.length; i++)
        {
    		if(i == 0) {				
				Field field = WellKnownFolderName.class.getField(parts[i]);
				WellKnownFolderName wfn = (WellKnownFolderName) field.get(null);
				if(mb != null) {
					ret = new FolderId(wfn, mb);
				}
				else {
					ret = new FolderId(wfn);
				}
    		}
    		else {
    			FindFoldersResults result = service.findFolders(ret, fv);
    			Iterator<Folder> itFolder = result.iterator();
    			boolean folderFound = false;
    			while(itFolder.hasNext()) {
    				Folder folder = itFolder.next();
    				if(folder.getDisplayName().equalsIgnoreCase(parts[i])) {
    					ret = folder.getId();
    					folderFound = true;
    					break;
    				}
    			}
    			// A missing segment is created under the current folder when create is set, and
    			// the new folder's id becomes the parent for the next segment; otherwise the
    			// lookup fails with an Exception naming the segment.
    			if(folderFound == false) {
    				if(create) {
    					Folder folder = new Folder(service);
    					folder.setDisplayName(parts[i]);
    					folder.save(ret);
    					ret = folder.getId();
    				}
    				else {
    					throw new Exception("Cannot find folder " + parts[i]);
    				}
    			}
    		}
        }
		return ret;
	}

	/**
	 * Create session object
	 * @return Returns the download session object
	 * @throws Exception Throws exception in case of an error
	 */
	private EWSMailDownloadSession getDownloadSession() throws Exception
	{
		// A null mailbox makes resolveFolder build folder ids without a mailbox, so they refer to
		// the account the service is connected as.
		Mailbox mb = null;
		if(this.config.getMailboxAddress() != null)
		{
			if(log.isInfoEnabled()) {
				log.info("Processing mailbox " + this.config.getMailboxAddress());
			}
			mb = new Mailbox();
			mb.setAddress(this.config.getMailboxAddress());
		}
		else {
			if(log.isInfoEnabled()) {
				log.info("Processing mailbox " + this.config.getUserName());
			}
		}
	    
		// The search folder must already exist, while the move folder is created on demand; an
		// empty move folder leaves the session without one.
		FolderId folderId = resolveFolder(this.config.getSearchFolder(), mb, false);
	    FolderId moveFolderId = null;
	    
	    EWSMailDownloadSession session = new EWSMailDownloadSession(config, this);
	    session.setMailbox(mb);
	    session.setSourceFolderId(folderId);
	    if(this.config.getMoveFolder() != null && this.config.getMoveFolder().length() > 0) {
			moveFolderId = resolveFolder(this.config.getMoveFolder(), mb, true);
			session.setMoveFolderId(moveFolderId);
	    }
	    return session;
	}

	/**
	 * Start a delete operation; only resolves the download session
	 * @throws Exception Throws exception in case of an error
	 */
	public void delete() throws Exception
	{
		// No items are touched: init and folder resolution run, so bad credentials or folder paths
		// surface as exceptions.
		init();
		if(log.isInfoEnabled()) {
			log.info("Starting delete operation at " + new Date().toString());
		}
		getDownloadSession();
	}
	
	/**
	 * Download mails
	 * @throws Exception Throws exception in case of an error
	 */
	public void download() throws Exception
	{
		init();
		EWSMailDownloadSession session = getDownloadSession();		
		// The walk starts at the source folder with an empty path; each level appends a backslash
		// and its display name.
		downloadFolder(session, session.getSourceFolderId(), session.getMoveFolderId(), "");
		Date dat = new Date();
		if(log.isInfoEnabled()) {
			log.info("Finishing downloading execution at " + dat.toString());
		}		
	}
	
	
	private String getFolderPath(FolderId folderId) throws Exception
	{
		// Binds the folder with only its id plus an extended string property addressed by a
		// numeric tag, and returns that value, or null when the server does not return it.
		ExtendedPropertyDefinition FolderPath = new ExtendedPropertyDefinition(26293, MapiPropertyType.String);
		PropertySet pset = new PropertySet(BasePropertySet.IdOnly);
		pset.add(FolderPath);
		Folder folder = Folder.bind(service, folderId, pset);

		String ret = null;
		OutParam<Object> obj = new OutParam<>();
		if(folder.tryGetProperty(FolderPath, obj)) {
			ret = (String) obj.getParam();
		}
		return ret;
	}

	private void purgeFolder(EWSMailDownloadSession session, FolderId folderId, FolderId moveFolderId, String folderPath) throws Exception
	{
		// The page size comes from config; main forces it to 10 for every mailbox.
		ItemView iview = new ItemView(this.config.getPageSize());
		SearchFilter searchFilter = null; 
		// With the Tag method only items that carry the export tag are candidates; other methods
		// start with no filter.
		if(this.config.getPurgeMethod() == PurgeMethod.Tag) {
			searchFilter = new SearchFilter.Exists(epdTag);
		}
			
		PropertySet pset = new PropertySet(BasePropertySet.IdOnly);
		pset.add(FolderSchema.DisplayName);
		
	    Folder folder = Folder.bind(service, folderId, pset);
	    // E.g. "" becomes "\Inbox" at the top level and "\Inbox\Done" one level down.
	    folderPath += "\\" + folder.getDisplayName().trim();
	    
        int purgeCount = 0;
        int errorCount = 0;
        int notFoundCount = 0;
        int notUniqueCount = 0;
	    
		// The regex sets ignore first and the handler runs afterwards, so a script can set or
		// clear it; ignoreSource reads "regex" only when the regex matched, whatever the script
		// later does.
		EWSMailDownloaderContext ctx = new EWSMailDownloaderContext(folder, this, session);
		ctx.setPurge(true);
		String displayName = folder.getDisplayName();
		String ignoreSource = "scripting";
		if(this.config.getExcludeFolderRegex() != null && this.config.getExcludeFolderRegex().length() > 0) {
			// String.matches needs the whole display name to match, e.g. "Sent.*" matches "Sent
			// Items" but "Sent" does not.
			ctx.setIgnore( displayName.matches(this.config.getExcludeFolderRegex())  );
			if(ctx.isIgnore()) {
				ignoreSource = "regex";
			}
		}
		handler.handleItem(ctx);
		if(ctx.isIgnore())
		{
		    // Ignore folder
		    if(log.isInfoEnabled()) {
		    	log.info("Ignoring folder path " + folderPath + " due to ignore flag on context (" + ignoreSource +")");
		    }
		    // Returning here also skips every subfolder, because the recursion comes later in the
		    // method.
		    return;
			
		}
	    if(this.config.getPurgeMinAgeInDays() != null)
	    {	
        	SearchFilter.SearchFilterCollection sfc = new SearchFilter.SearchFilterCollection(LogicalOperator.And);
        	if(searchFilter != null) {
        		sfc.add(searchFilter);
        	}
        	
        	// A comma-separated list matched case-insensitively without trimming, so in
        	// "PR_CREATION_TIME, PR_MESSAGE_DELIVERY_TIME" the second entry, having a leading
        	// space, is skipped like any unknown name.
        	String[] purgeProperties = new String[] { "PR_LAST_MODIFICATION_TIME" };
    		ArrayList<Integer> purgePropertyIds = new ArrayList<Integer>();
        	if(this.config.getPurgeProperty() != null && this.config.getPurgeProperty().length() > 0)
        	{
        		purgeProperties = this.config.getPurgeProperty().split(",");
        	}
    		for(String prop : purgeProperties)
    		{
    			if(prop.equalsIgnoreCase("PR_LAST_MODIFICATION_TIME")) {
    				purgePropertyIds.add(ExchangeProperties.PR_LAST_MODIFICATION_TIME);
    			}
    			else if(prop.equalsIgnoreCase("PR_MESSAGE_DELIVERY_TIME")) {
    				purgePropertyIds.add(ExchangeProperties.PR_MESSAGE_DELIVERY_TIME);
    			}
    			else if(prop.equalsIgnoreCase("PR_CREATION_TIME")) {
    				purgePropertyIds.add(ExchangeProperties.PR_CREATION_TIME);
    			}
    		}
    		// When no name was recognised the last modification time is used.
    		if(purgePropertyIds.size() == 0) {
    			purgePropertyIds.add(ExchangeProperties.PR_LAST_MODIFICATION_TIME);  // the default
    		}
        	
        	
        	
        	// OR collection: an item qualifies when any chosen timestamp is at or before the
        	// cutoff, which is now minus purgeMinAgeInDays days; e.g. 30 keeps only items at least
        	// 30 days old by one of those times.
        	SearchFilter.SearchFilterCollection sfcLastModified = new SearchFilter.SearchFilterCollection(LogicalOperator.Or);
        	GregorianCalendar gcal = (GregorianCalendar) GregorianCalendar.getInstance();
        	gcal.add(GregorianCalendar.DAY_OF_MONTH, this.config.getPurgeMinAgeInDays() * -1);
    		for(Integer propId : purgePropertyIds)
    		{
    			if(propId != null) {
    				ExtendedPropertyDefinition lastModified = new ExtendedPropertyDefinition(propId, MapiPropertyType.SystemTime);
    				sfcLastModified.add(new SearchFilter.IsLessThanOrEqualTo(lastModified, gcal.getTime()));
    			}
    		}
    		// A single condition is added directly instead of a one-element OR collection; at
    		// least one condition always exists here.
    		if(sfcLastModified.getCount() > 1) {
    			sfc.add(sfcLastModified);    		
    		}
    		else {
    			sfc.add(sfcLastModified.getSearchFilter(0));    			
    		}
        	if(log.isInfoEnabled()) {
        		log.info("Purging min date " + gcal.getTime() + " (" + this.config.getPurgeProperty() + ") ...");
        	}
    		// The AND collection already contains the tag filter, so tag and age conditions both
    		// apply.
    		searchFilter = sfc;
	    }
	    
	    if(log.isInfoEnabled()) {
	    	log.info("Purging folder path " + folderPath + "...");
	    }

	    // ignoreMails lets the handler skip this folder's items while still recursing into its
	    // subfolders.
	    if(ctx.isIgnoreMails() == false) {
	        try
	        {
	        	while(true)
	        	{
	        		FindItemsResults<Item> findResults = null;
	        		// Snapshot to learn how many mails this page purged.
	        		int purgeCountBefore = purgeCount;
	        		if(searchFilter != null) {
	        			findResults = service.findItems(folderId, searchFilter, iview);
	        		}
	        		else {
	        			findResults = service.findItems(folderId, iview);
	        		}
	        		final Iterator<Item> it = findResults.iterator();
	        		while (it.hasNext())
        		    {
	        			final Item nextItem = it.next();
	        			try {
	        				// Items that are not email messages are logged and not counted.
	        				if (!(nextItem instanceof EmailMessage))
	        				{
	        					if(log.isWarnEnabled()) {
	        						log.warn("Item not of type EmailMessage. Ignoring for purge");
	        					}
	        				}
	        				else {
	        					// NoTag and Ignore results match none of the branches below, so
	        					// they are not tallied.
	        					PurgeEmailResult res = purgeEmailMessage(session, (EmailMessage)nextItem, moveFolderId, folderPath);
	        					if(res == PurgeEmailResult.NotFound) {
	        						notFoundCount += 1;
	        					}
	        					else if(res == PurgeEmailResult.NotUnique) {
	        						notUniqueCount += 1;
	        					}
	        					else if(res == PurgeEmailResult.Error) {
	        						errorCount += 1;
	        					}
	        					else if(res == PurgeEmailResult.Purged) {
	        						purgeCount += 1;
	        					}
	        				}
	        			}
	        			catch(Exception ex) {
	        				if(log.isErrorEnabled()) {
	        					log.error("Error purging item: ", ex);
	        				}
	        			}
        		    }
	        		if(!findResults.isMoreAvailable()) {
	        			break;
	        		}
	        		if(log.isInfoEnabled()) {
	        			log.info("Going to next result page at offset " + findResults.getNextPageOffset());
	        		}
	        		// Purged mails are soft-deleted and leave the search, so later items move up;
	        		// e.g. next offset 10 with 3 purged on this page gives a new offset of 7.
	        		iview.setOffset(findResults.getNextPageOffset() - (purgeCount - purgeCountBefore));
	        	}
	        }
	        catch(Exception ex) {
	        	if(log.isErrorEnabled()) {
	        		log.error("Error processing folder elements: ", ex);
	        	}
	        }
	    }
        // The counters are local, so these lines report one folder at a time.
        if(errorCount > 0) {
        	log.info("Error-Count: " + errorCount);
        }
        if(notFoundCount > 0) {
        	log.info("Not-Found: " + notFoundCount);
        }
        if(notUniqueCount > 0) {
        	log.info("Not-Unique: " + notUniqueCount);
        }
        if(purgeCount > 0) {
        	log.info("Purge-Count: " + purgeCount);
        }
 	    // Subfolders are skipped once the session's download limit is reached.
 	    if(this.config.isRecursive() && session.isDownloadLimitReached() == false)
	    {   
		    FolderView folderView = new FolderView(Integer.MAX_VALUE);
		    PropertySet psetFolder = new PropertySet(BasePropertySet.FirstClassProperties);
	        // The hidden-flag property is requested only when hidden folders are excluded;
	        // otherwise folders come back with the default view and no hidden check is made.
	        ExtendedPropertyDefinition isHiddenProp = new ExtendedPropertyDefinition(ExchangeProperties.PR_ATTR_HIDDEN, MapiPropertyType.Boolean);
		    if(!this.config.isImportHiddenFolders()) {
			    psetFolder.add(isHiddenProp);
			    folderView.setPropertySet(psetFolder);
		    }
		    FindFoldersResults folderResults = service.findFolders(folderId, folderView);
            for (Folder subFolder : folderResults.getFolders()) {

            	if(!this.config.isImportHiddenFolders()) {
                    OutParam<Object> propertyValue = new OutParam<>();
                    // A folder without the property, or with false, is processed.
                    if (subFolder.getExtendedPropertiesForService().tryGetValue(Object.class, isHiddenProp, propertyValue)) {
                        Boolean bh = (Boolean) (propertyValue.getParam());
                        if (bh != null && bh) {
                            if (log.isInfoEnabled()) {
                                log.info("Ignoring folder " + subFolder.getDisplayName() + ". Folder is hidden.");
                            }
                            continue;
                        }
                    }
                }

	    		// Each subfolder inherits the move folder and the parent path; the limit is
	    		// checked again after each one.
	    		purgeFolder(session, subFolder.getId(), moveFolderId, folderPath);
	    		if(session.isDownloadLimitReached()) {
	    			break;
	    		}
	    	}
	    }		
	}

	private void downloadFolder(EWSMailDownloadSession session, FolderId folderId, FolderId moveFolderId, String folderPath) throws Exception
	{
		
		ItemView iview = new ItemView(this.config.getPageSize());

		// Held as Object and cast to SearchFilter at each use; null means every item in the
		// folder.
		Object filter = null;		
		// Without reExport, tagging limits the search to mails that do not yet carry the tag, so
		// each mail is exported once; reExport includes tagged mails again.
		if(this.config.isTagMails() && !this.config.isReExport()) {
			filter = new SearchFilter.Not(new SearchFilter.Exists(epdTag));
		}

		// An explicit range takes precedence and the archive age is then ignored; element 0 is an
		// inclusive lower bound and an optional element 1 an inclusive upper bound on the last
		// modification time.
		if(this.config.getLastModifiedTimeRange() != null && this.config.getLastModifiedTimeRange().length > 0) {
        	SearchFilter.SearchFilterCollection sfc = new SearchFilter.SearchFilterCollection(LogicalOperator.And);
        	if(filter != null) {
        		sfc.add((SearchFilter)filter);
        	}
        	ExtendedPropertyDefinition lastModified = null;
        	lastModified = new ExtendedPropertyDefinition(ExchangeProperties.PR_LAST_MODIFICATION_TIME, MapiPropertyType.SystemTime);
			sfc.add(new SearchFilter.IsGreaterThanOrEqualTo(lastModified, this.config.getLastModifiedTimeRange()[0]));
			if(this.config.getLastModifiedTimeRange().length > 1) {
				sfc.add(new SearchFilter.IsLessThanOrEqualTo(lastModified, this.config.getLastModifiedTimeRange()[1]));
			}
        	if(log.isInfoEnabled()) {
        		log.info("PR_LAST_MODIFICATION_TIME filter");
        	}
			filter = sfc;
		}
		else if(this.config.getArchiveMinAgeInDays() != null && this.config.getArchiveMinAgeInDays() > 0) {
        	SearchFilter.SearchFilterCollection sfc = new SearchFilter.SearchFilterCollection(LogicalOperator.And);
        	if(filter != null) {
        		sfc.add((SearchFilter)filter);
        	}
        	ExtendedPropertyDefinition lastModified = new ExtendedPropertyDefinition(ExchangeProperties.PR_LAST_MODIFICATION_TIME, MapiPropertyType.SystemTime);
        	GregorianCalendar gcal = (GregorianCalendar) GregorianCalendar.getInstance();
        	gcal.add(GregorianCalendar.DAY_OF_MONTH, this.config.getArchiveMinAgeInDays() * -1);
			sfc.add(new SearchFilter.IsLessThanOrEqualTo(lastModified, gcal.getTime()));
        	if(log.isInfoEnabled()) {
        		log.info("Archive min date " + gcal.getTime() + "...");
        	}
			filter = sfc;
		}

		
		
		PropertySet pset = new PropertySet(BasePropertySet.IdOnly);
		pset.add(FolderSchema.DisplayName);
		// The folder's total count is loaded for logging and passed on as FolderItemCount
		// metadata; it counts every item, not just those matching the filter.
		pset.add(FolderSchema.TotalCount);
		
		
	    Folder folder = Folder.bind(service, folderId, pset);
	    folderPath += "\\" + folder.getDisplayName().trim();
        
		EWSMailDownloaderContext ctx = new EWSMailDownloaderContext(folder, this, session);
		ctx.setDownload(true);
		String displayName = folder.getDisplayName();
		String ignoreSource = "scripting";
		if(this.config.getExcludeFolderRegex() != null && this.config.getExcludeFolderRegex().length() > 0) {
			ctx.setIgnore( displayName.matches(this.config.getExcludeFolderRegex())  );
			if(ctx.isIgnore()) {
				ignoreSource = "regex";
			}
		}
		handler.handleItem(ctx);
		if(ctx.isIgnore())
		{
		    // Ignore folder
		    if(log.isInfoEnabled()) {
		    	log.info("Ignoring folder path " + folderPath + " due to ignore flag on context (" + ignoreSource +")");
		    }
		    return;
			
		}
		long itemCount = folder.getTotalCount();
	    if(log.isInfoEnabled()) {
	    	log.info("Processing folder path " + folderPath + " (" +itemCount +") ...");
	    }
		
		// Set inside the item loop when the limit is hit: the break leaves only the item iterator,
		// and quit then stops the page loop.
		boolean quit = false;
	    if(ctx.isIgnoreMails() == false) {
	        try
	        {
	        	while(!quit)
	        	{
	        		FindItemsResults<Item> findResults = null;
	        		// Snapshot of the shared counter; e.g. a page with next offset 30 on which 4
	        		// mails were moved gives an offset of 26.
	        		int removedBefore = removedItemCount;
	        		if(filter != null) {
	        			findResults = service.findItems(folderId, (SearchFilter)filter, iview);
	        		}
	        		else {
	        			findResults = service.findItems(folderId, iview);
	        		}
	        		final Iterator<Item> it = findResults.iterator();
	        		while (it.hasNext())
        		    {
	        			final Item nextItem = it.next();
	        			try {
		        			// The limit is checked before each item; once reached, the remaining
		        			// items and all subfolders are skipped.
		        			if(session.isDownloadLimitReached() == false)
		        			{
		        				// Non-mail items are passed over without logging.
		        				if (nextItem instanceof EmailMessage)
		        				{
		        					processEmailMessage(session, (EmailMessage)nextItem, moveFolderId, folderPath, itemCount);
		        				}
		        			}
		        			else {
		        				if(log.isInfoEnabled()) {
		        					log.info("Mail download limit has been reached. Bailing out");
		        				}
		        				quit = true;  // bailout
		        				break;
		        			}
	        			}
	        			catch(Exception ex) {
	        				if(log.isErrorEnabled()) {
	        					log.error("Error processing item: ", ex);
	        				}
	        			}
        		    }
	        		if(!findResults.isMoreAvailable()) {
	        			break;
	        		}
	        		if(log.isInfoEnabled()) {
	        			log.info("Going to next result page at offset " + findResults.getNextPageOffset());
	        		}
	        		// Paging goes by the offset the server reports; items moved or deleted on the
	        		// current page shift later items to lower offsets, so their number is subtracted.
	        		iview.setOffset(findResults.getNextPageOffset() - (removedItemCount - removedBefore));
	        	}
	        }
	        catch(Exception ex) {
	        	if(log.isErrorEnabled()) {
	        		log.error("Error processing folder elements: ", ex);
	        	}
	        }
	    }
	    // The subfolder walk mirrors purgeFolder: hidden folders are skipped unless
	    // importHiddenFolders is set.
	    if(this.config.isRecursive() && session.isDownloadLimitReached() == false)
	    {   
		    FolderView folderView = new FolderView(Integer.MAX_VALUE);
		    PropertySet psetFolder = new PropertySet(BasePropertySet.FirstClassProperties);
	        ExtendedPropertyDefinition isHiddenProp = new ExtendedPropertyDefinition(ExchangeProperties.PR_ATTR_HIDDEN, MapiPropertyType.Boolean);
		    if(!this.config.isImportHiddenFolders()) {
			    psetFolder.add(isHiddenProp);
			    folderView.setPropertySet(psetFolder);
		    }
		    FindFoldersResults folderResults = service.findFolders(folderId, folderView);
            for (Folder subFolder : folderResults.getFolders()) {

            	if(!this.config.isImportHiddenFolders()) {
                    OutParam<Object> propertyValue = new OutParam<>();
                    if (subFolder.getExtendedPropertiesForService().tryGetValue(Object.class, isHiddenProp, propertyValue)) {
                        Boolean bh = (Boolean) (propertyValue.getParam());
                        if (bh != null && bh) {
                            if (log.isInfoEnabled()) {
                                log.info("Ignoring folder " + subFolder.getDisplayName() + ". Folder is hidden.");
                            }
                            continue;
                        }
                    }
                }

	    		// Recursion carries the parent path, and the limit is rechecked after each
	    		// subfolder.
	    		downloadFolder(session, subFolder.getId(), moveFolderId, folderPath);
	    		if(session.isDownloadLimitReached()) {
	    			break;
	    		}
	    	}
	    }		
	}

	
	private PurgeEmailResult purgeEmailMessage(EWSMailDownloadSession session, EmailMessage msg, FolderId moveFolderId, String folderPath) throws Exception
	{
		String mailCaption = msg.getSubject() + ", " + msg.getId().toString();
		// Tag-based matching needs the tag in the loaded properties as well as the first-class
		// ones.
		boolean isTagPurge = this.config.getPurgeMethod().hasValue(PurgeMethod.Tag);
		// With no target dir, new File(null, name) resolves the metadata file relative to the
		// working directory.
		File mailTargetDir = this.config.getTargetDir() != null ? new File(this.config.getTargetDir()) : null;
		PurgeEmailResult res = PurgeEmailResult.NotFound;
		
		PropertySet pset = new PropertySet(BasePropertySet.FirstClassProperties);
		if(isTagPurge) {
			pset.add(epdTag);
		}
		msg.load(pset);
		EWSMailDownloaderContext ctx = new EWSMailDownloaderContext(msg, this, session);
		// Up to 5 hits are requested, but only exactly one hit counts as a match.
		int maxResults = 5;
		FindInfo fi = new FindInfo();
		FindByIndex fbi = new FindByIndex();
		FindOptions fo = new FindOptions();
		fi.setFindByIndex(fbi);
		fi.setFindOptions(fo);
		fo.setTotalCount(maxResults);
		if(isTagPurge) {
			OutParam<String> strValue = new OutParam<>();
			String tagValue = null;		
			if(msg.getExtendedProperties().tryGetValue(String.class, epdTag, strValue)) {
				tagValue = strValue.getParam();
			}			
			// A configured mask name limits the IX search to that mask.
			if(session.getConfig().getEloMaskName() != null && session.getConfig().getEloMaskName().length() > 0) {
				fbi.setMaskId(session.getConfig().getEloMaskName());
			}

			// A mail without a tag returns NoTag before the handler runs or any IX search is made.
			if(tagValue == null || tagValue.length() == 0) {
	    		if(log.isWarnEnabled()) {
	    			log.warn("Cannot purge mail " + mailCaption + " due to missing tag");
	    		}
	    		return PurgeEmailResult.NoTag;
			}

			// The index key is the mask field holding the mail's tag value; without a mask field
			// no key is set.
			if(session.getConfig().getEloMaskField() != null && session.getConfig().getEloMaskField().length() > 0) {
				ObjKey objKey = new ObjKey();
				objKey.setName(session.getConfig().getEloMaskField());
				objKey.setData( new String[] { tagValue } );
				fbi.setObjKeys( new ObjKey[] { objKey } );
			}
			mailCaption += ", " + tagValue;
		}
		// The handler sees the mail only after the tag check and can veto the purge with the
		// ignore flag.
		ctx.setPurge(true);
		handler.handleItem(ctx);
		if(ctx.isIgnore())
		{
		    // Ignore mail
		    if(log.isInfoEnabled()) {
		    	log.info("Ignoring item " + msg.getSubject() + " due to ignore flag on context (scripting)");
		    }
		    return PurgeEmailResult.Ignore;			
		}
		FindResult fr = null;
		try {
			// Only the number of hits is evaluated; the lean member set keeps the results small.
			fr = session.getIxConnection().ix().findFirstSords(fi, maxResults, SordC.mbLean);
			if(fr.getSords().length == 1) {
				Sord sord = fr.getSords()[0];
				if(log.isInfoEnabled()) {
					log.info("Purging mail " + mailCaption);
				}
				
				// Before deleting, a small XML file named after the document's GUID, holding the
				// mail's folder path, is written into the target dir.
				if(this.config.isPurgeMoveToOtherFolder()) {
					String xmlFileName = "Document$" + sord.getGuid() + ".xml";
			        File fullXmlFileName = new File(mailTargetDir,  xmlFileName);
			        HashMap<String, Object> metaData = new HashMap<>();
					metaData.put("FolderPath", folderPath);
					XMLFileWriter.writeXml(metaData, fullXmlFileName);
				}
				
				// The soft delete removes the mail from the folder, which purgeFolder's paging
				// compensates for.
				msg.delete(DeleteMode.SoftDelete);
				res = PurgeEmailResult.Purged;
			}
			else if(fr.getSords().length > 1) {
	    		if(log.isErrorEnabled()) {
	    			log.error("Cannot purge mail item " + mailCaption + ", ambigous search results: " + fr.getSords().length);
	    		}				
				res = PurgeEmailResult.NotUnique;
			}
			else {
	    		if(log.isDebugEnabled()) {
	    			log.debug("Cannot find mail " + mailCaption);
	    		}
				res = PurgeEmailResult.NotFound;
			}
		}
		catch(Exception ex) {
    		if(log.isErrorEnabled()) {
    			log.error("Error while purging mail " + mailCaption + ": ", ex);
    		}
    		res = PurgeEmailResult.Error;
		}
		finally {
			// The IX search is closed whenever one was opened, whatever its outcome.
			if(fr != null) {
				session.getIxConnection().ix().findClose(fr.getSearchId());
			}
		}
		return res;
	}
	
	
	/**
	 * Loads the mail, asks the handler, and when export is on writes the .eml, optional metadata
	 * and attachments, tags the mail and updates the session counters; then it moves or
	 * soft-deletes the mail as configured.
	 */
	private void processEmailMessage(EWSMailDownloadSession session, EmailMessage msg, FolderId moveFolderId, String folderPath, long folderItemCount) throws Exception
	{
		if(log.isInfoEnabled()) {
			log.info("Processing mail " + msg.getSubject() + ", " + msg.getId().toString());
		}
		File emlFile = null;
		try {
			HashMap<String, Object> metaData = new HashMap<>();
			PropertySet pset = new PropertySet(BasePropertySet.IdOnly);
			// Gives 14-digit timestamps in the JVM's default time zone, used for LastModified and
			// for every date in the metadata.
			SimpleDateFormat sdfIso = new SimpleDateFormat("yyyyMMddHHmmss");
			// A fresh random tag for untagged mails; an existing tag replaces it below, so
			// re-exports keep their file names.
			String tagValue = UUID.randomUUID().toString();
			boolean isAlreadyTagged = false;
			// MIME content is always loaded because the .eml is written from it.
			pset.add(ItemSchema.MimeContent);
			pset.add(ItemSchema.InternetMessageHeaders);
			pset.add(ItemSchema.Id);
			if(this.config.isDownloadAttachments())
			{
				pset.add(ItemSchema.Attachments);
			}

			// PidTagFlagStatus
			ExtendedPropertyDefinition epdFlagStatus = new ExtendedPropertyDefinition(ExchangeProperties.PR_FLAG_STATUS, MapiPropertyType.Integer);
			if(this.config.isWriteMetaFiles()) {			
				pset.add(ItemSchema.Subject);
				pset.add(ItemSchema.DisplayTo);
				pset.add(ItemSchema.DisplayCc);
				pset.add(ItemSchema.DateTimeSent);
				pset.add(ItemSchema.DateTimeReceived);
				pset.add(ItemSchema.Importance);
				pset.add(EmailMessageSchema.IsRead);
				pset.add(EmailMessageSchema.From);
				pset.add(EmailMessageSchema.ToRecipients);
				pset.add(EmailMessageSchema.CcRecipients);
				pset.add(EmailMessageSchema.InternetMessageId);
				pset.add(EmailMessageSchema.StoreEntryId);
				pset.add(EmailMessageSchema.ConversationId);
				pset.add(EmailMessageSchema.Sender);
				pset.add(EmailMessageSchema.IsReadReceiptRequested);
				pset.add(EmailMessageSchema.Sensitivity);
				pset.add(EmailMessageSchema.ItemClass);
				pset.add(epdFlagStatus);
				pset.add(ItemSchema.Categories);
			}
			
			// A search folder starting with "RecoverableItemsDeletions" turns on deletions mode,
			// which loads the last modification time, a binary property addressed by a numeric tag
			// and the tag property, even when tagging is off.
			boolean isDeletions = session.getConfig().getSearchFolder().startsWith("RecoverableItemsDeletions");
			ExtendedPropertyDefinition lastModified = null;
			ExtendedPropertyDefinition lastActiveParentEntryId = null;
			if(isDeletions) {
				lastModified = new ExtendedPropertyDefinition(ExchangeProperties.PR_LAST_MODIFICATION_TIME, MapiPropertyType.SystemTime);
				lastActiveParentEntryId = new ExtendedPropertyDefinition(13450, MapiPropertyType.Binary);
				
				pset.add(lastModified);
				pset.add(lastActiveParentEntryId);
			}

			if(this.config.isTagMails() || isDeletions) {
				pset.add(epdTag);
			}
			msg.load(pset);
			
			EWSMailDownloaderContext ctx = new EWSMailDownloaderContext(msg, this, session);
			ctx.setMoveFolder(moveFolderId);
			ctx.setMetaData(metaData);
			ctx.setDownload(true);
			handler.handleItem(ctx);
			// An ignored mail gets no files and is neither moved nor deleted.
			if(ctx.isIgnore())
			{
			    // Ignore mail
			    if(log.isInfoEnabled()) {
			    	log.info("Ignoring item " + msg.getSubject() + " due to ignore flag on context (scripting)");
			    }
			    return;
			}

			// The address recorded here also becomes part of the file names in tagged mode.
			String mailboxAddress;
			if(session.getMailbox() != null) {
				metaData.put("MailboxAddress", mailboxAddress = session.getMailbox().getAddress());				
			}
			else {
				metaData.put("MailboxAddress",  mailboxAddress = this.config.getUserName());
			}
			// Only in deletions mode: a mail modified outside the configured range is skipped
			// entirely, with no export, move or delete.
			if(lastModified != null) {
				OutParam<Date> dateValue = new OutParam<>();
				if(msg.getExtendedProperties().tryGetValue(Date.class, lastModified, dateValue)) {
					String isoDate = sdfIso.format(dateValue.getParam());
					metaData.put("LastModified",  isoDate );
					if(this.config.getLastModifiedTimeRange() != null &&  !EWSUtils.isInDateRange(dateValue.getParam(), this.config.getLastModifiedTimeRange())) {
						if(log.isInfoEnabled()) {
							log.info("\tSkipping mail. Not in modified date range (dat,dat1,dat2): " + isoDate);
						}
						return;
					}
				}
			}
			if(lastActiveParentEntryId != null) {
				OutParam<Byte[]> entryIdValue = new OutParam<>();
				if(msg.getExtendedProperties().tryGetValue(Byte[].class, lastActiveParentEntryId, entryIdValue)) {
					Object rawEntryId = entryIdValue.getParam();
					byte[] entryIdBytes =  (byte[]) rawEntryId;
					// Stored as lowercase hex, unlike byte arrays in the property loop below,
					// which are upper-cased.
					metaData.put("LastFolderId", Hex.encodeHexString(entryIdBytes));
				}
			}

			
			String messageId = msg.getId().getUniqueId();
			// The EWS unique id, escaped, names the files when tagging is off.
			String baseFileName = escapeFileName(messageId);
			if(this.config.isTagMails() || isDeletions) {
				OutParam<String> strValue = new OutParam<>();
				if(msg.getExtendedProperties().tryGetValue(String.class, epdTag, strValue)) {
					tagValue = strValue.getParam();
					isAlreadyTagged = true;
				}
				// In tagged or deletions mode the base name is the tag value, an underscore and
				// the mailbox address.
				baseFileName = tagValue + "_" + mailboxAddress;
			}
			File mailTargetDir = this.config.getTargetDir() != null ? new File(this.config.getTargetDir()) : null;
			// Each mail then gets its own subdirectory named like its base name; an mkdirs failure
			// raises an IOException.
			if(this.config.isMakeSubDirs()) {
				mailTargetDir = new File(mailTargetDir, baseFileName);
				if(mailTargetDir.isDirectory() == false) {
					if(!mailTargetDir.mkdirs()) {
						throw new IOException("Cannot create directory " + mailTargetDir.getName());
					}
				}
			}
			
			// The context decides on export, so a handler can switch it off while the mail is
			// still moved or deleted below.
			if(ctx.isExport()) {
				emlFile = new File(mailTargetDir, baseFileName + ".eml");
		        byte[] data = msg.getMimeContent().getContent();
		        // CREATE with TRUNCATE_EXISTING replaces an existing file of the same name in full,
		        // so a re-export leaves no trailing bytes of the old content.
		        Files.write( emlFile.toPath() , data, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
			
				if(this.config.isWriteMetaFiles())
				{
					PropertyBag pbag = msg.getPropertyBag();
					// Configured static fields go in first, so loaded properties with the same
					// name overwrite them.
					for(Map.Entry<String, String> entry : this.config.getMetaFields().entrySet()) {
						metaData.put(entry.getKey(), entry.getValue());
					}
					
					OutParam<Object> propertyValue = new OutParam<>();
					// The flag status, when present, is stored under the key "Flags" as its string
					// form.
					if(msg.getExtendedProperties() != null &&  msg.getExtendedProperties().tryGetValue(Object.class, epdFlagStatus, propertyValue)) {
						metaData.put("Flags", propertyValue.getParam().toString());
					}
					
					for(Map.Entry<PropertyDefinition, Object> entry : pbag.getProperties().entrySet())
					{
						String propName = "invalid";
						try
						{
							// The property's URI prefix is dropped, e.g. "item:Subject" becomes
							// the key "Subject".
							propName = entry.getKey().getUri();
							if(propName.contains(":")) {
								propName = propName.substring(propName.indexOf(":") + 1);
							}
							if(propName.equalsIgnoreCase("StoreEntryId")) {
								propName = "StoreEntryId";  // have default casing
							} 
							Object val = entry.getValue();
							if(val instanceof EmailAddressCollection) {
								EmailAddressCollection eac = (EmailAddressCollection) val;
								val = eac.getItems();
							}
							else if(val instanceof InternetMessageHeaderCollection) {
								InternetMessageHeaderCollection imhColl = (InternetMessageHeaderCollection) val;
								val = imhColl.getItems();
							}
							// The ignore list is checked against the shortened name.
							if(this.config.getMetaFieldIgnoreList().contains(propName)) {
								continue;
							}
							// Lists are joined with a pilcrow separator and null entries are
							// dropped.
							if(val instanceof List) {								
								List<?> l = (List<?>) val;
								ArrayList<String> stringList = new ArrayList<>();
								for(Object obj : l) {
									if(obj == null) {
										continue;
									}
									if(obj instanceof EmailAddress) {
										EmailAddress ea = (EmailAddress) obj;
										stringList.add(ea.toString());
									}
									else {
										stringList.add(obj.toString());
									}
								}
								metaData.put(propName, String.join("¶", stringList.toArray(new String[] { } )));
							}
							else {
								if(val != null) {
									// Dates become 14-digit timestamps, byte arrays uppercase hex,
									// anything else its toString; null values are not stored.
									if(val instanceof Date) {
										val = sdfIso.format(((Date)val));
									} else if(val instanceof byte[]) {
									    val = Hex.encodeHexString((byte[]) val).toUpperCase();           
									} else {
										val = val.toString();
									}
									metaData.put(propName, val);
								}
							}
						}
						catch(Exception ex) {
							if(propName != null) {
								System.err.println("Error assigning property " + propName+ " --> " + ex.getMessage());
							}							
						}						
					}
				}
				
				
				ArrayList<File> attFiles = new ArrayList<>();				
				if(this.config.isDownloadAttachments())
				{
					Iterator<Attachment> itAttachments = msg.getAttachments().getItems().iterator();
					while(itAttachments.hasNext())
					{
						Attachment att = itAttachments.next();
						// Only non-inline file attachments are saved; each is loaded separately to
						// get its content, and one without content writes no file.
						if(att instanceof FileAttachment)
						{
							FileAttachment fa = (FileAttachment)att;
							// File name is the base name, an underscore and the escaped attachment
							// name; a null name gives the literal suffix "null" through string
							// concatenation.
							String fileName = baseFileName + "_" + (fa.getName() != null ? escapeFileName(fa.getName()) : null);
							File attFile = new File(mailTargetDir, fileName);
							if(fa.getIsInline() == false)
							{
								fa.load();
						        data = fa.getContent();
						        if(data != null) {
						        	Files.write( attFile.toPath() , data, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
						        	// Only bare file names are kept; the metadata writer receives
						        	// them as references next to the .eml.
						        	attFiles.add(new File(attFile.getName()));
						        }
							}
						}
					}
				}
				// Set after the property loop, so these keys win over any loaded property with the
				// same name.
				metaData.put("FolderPath", folderPath);
				metaData.put("FolderItemCount", Long.toString(folderItemCount));

				// The path begins with a backslash, so the first part is empty; e.g. "\Inbox\Done"
				// gives FolderName "Done".
				String[] parts = folderPath.split("\\\\");
				if(parts.length > 0) {
					metaData.put("FolderName", parts[parts.length - 1]);
				}				
				
				
				// The tag is always written to the metadata, even when tagging is off and it is
				// just the fresh random value.
				metaData.put(this.config.getTagName(), tagValue);
				// The mail on the server is written only when tagging is on and it had no tag; a
				// failing update triggers the catch below, which removes the .eml.
				if(this.config.isTagMails() && isAlreadyTagged == false) {
					msg.setExtendedProperty(epdTag, tagValue);
					msg.update(ConflictResolutionMode.AutoResolve);
				}
				if(this.config.isWriteMetaFiles()) {
					// The metadata file is the .eml path plus ".xml", e.g. "x.eml.xml".
					File metaFile = new File(emlFile.toString() + ".xml");
					XMLFileWriter.writeXml(metaData, metaFile, new File(emlFile.getName()), attFiles.toArray(new File[0]));
				}
				// Only the .eml size is added to the byte total, not attachments; these counters
				// feed the limit checks in the folder walks.
				session.incDownloadItems();
				session.incTotalBytes(emlFile.length());
			}
			// The context's move folder, which the handler may have changed, takes priority over
			// deletion; either way the shared counter grows so the paging offset stays right.
			if(ctx.getMoveFolder() != null) {
				msg.move(ctx.getMoveFolder());
				removedItemCount++;
			}
			else if(this.config.isDeleteMails()) {
				msg.delete(DeleteMode.SoftDelete);
				removedItemCount++;
			}
		}
		catch(Exception ex) {
			// Only the .eml of this mail is removed; the exception is rethrown for downloadFolder
			// to log.
			if(emlFile != null) {
				emlFile.delete();
			}
			throw ex;
		}
	}
	
	@Override
	public void close()
	{
		// Clearing the field makes a second close a no-op.
		if(service != null) {
			service.close();
			service = null;
		}		
	}

	private static void installConsoleAppender()
	{
		// Adds a console appender to the root logger; main calls it unless noconsole was given.
		LogbackHelper.createLoggerFor(org.slf4j.Logger.ROOT_LOGGER_NAME, null, AppenderType.Console);
	}

	private static void installFileAppender(String logFile) throws IOException
	{
		// Adds a file appender to the root logger, in addition to any console output.
		LogbackHelper.createLoggerFor(org.slf4j.Logger.ROOT_LOGGER_NAME, logFile);
	}

	
	public static void installDefaultSslContext() throws KeyManagementException, NoSuchAlgorithmException
	{
		// SSL certificate check with the platform's default trust managers
        TrustManager[] trustManagers = null;
        
        // Null key and trust managers make the context use the JSSE defaults; its socket factory
        // becomes the JVM-wide default for HttpsURLConnection instances created afterwards.
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	}
	
    public static void main(String[] args) throws Exception 
    {
    	// Installed first so that every later HTTPS connection uses it.
    	installDefaultSslContext();
    	
		EWSMailDownloaderConfig config = new EWSMailDownloaderConfig();
    	
		// The working directory resolves a relative config path and serves as the default target
		// dir.
		File targetDir = new File(System.getProperty("user.dir"));
		String logFile = null;
		String loggerPrefix = null;
		boolean noConsole = false;
		String configFileName = null;
		
		// first pass for config file

        for(int i=0; i<args.length; i++)
        {
        	// This pass only looks for the config flag; one leading slash and up to two dashes are
        	// stripped, so "/config", "-c" and "--config" all match, ignoring case.
        	String arg = args[i];
        	if(arg.startsWith("/")) {
        		arg = arg.substring(1);
        	}
        	if(arg.startsWith("-")) {
        		arg = arg.substring(1);
        	}
        	if(arg.startsWith("-")) {
        		arg = arg.substring(1);
        	}        	
        	if(arg.equalsIgnoreCase("c") || arg.equalsIgnoreCase("config"))
        	{
        		// The value is the next argument; a value flag given as the last argument throws
        		// ArrayIndexOutOfBoundsException.
        		configFileName = args[++i];
        	}
        }
        if(configFileName != null)
        {
        	File configFile = new File(configFileName);
        	if(configFile.isAbsolute() == false) {
        		configFile = new File(targetDir, configFileName);
        	}
        	config = EWSMailDownloaderConfig.fromFile(configFile);
        }
        
		// The working directory is used when neither the file nor the defaults give a target dir.
		if(config.getTargetDir() == null || config.getTargetDir().length() == 0) {
			config.setTargetDir(targetDir.toString());
		}
        

		
        // The second pass runs after the file is loaded, so command-line values override it;
        // unrecognised arguments are ignored.
        for(int i=0; i<args.length; i++)
        {
        	String arg = args[i];
        	if(arg.startsWith("/")) {
        		arg = arg.substring(1);
        	}
        	if(arg.startsWith("-")) {
        		arg = arg.substring(1);
        	}
        	if(arg.startsWith("-")) {
        		arg = arg.substring(1);
        	}
        	if(arg.equalsIgnoreCase("username"))
        	{
        		config.setUserName(args[++i]);
        	}
        	else if(arg.equalsIgnoreCase("password"))
        	{
        		config.setPassword(args[++i]);
        	}
        	else if(arg.equalsIgnoreCase("mailbox"))
        	{
        		config.setMailboxAddress(args[++i]);
        	}
        	else if(arg.equalsIgnoreCase("searchfolder"))
        	{
        		config.setSearchFolder(args[++i]);
        	}
        	else if(arg.equalsIgnoreCase("movefolder"))
        	{
        		config.setMoveFolder(args[++i]);
        	}
        	else if(arg.equalsIgnoreCase("targetdir"))
        	{
        		config.setTargetDir(args[++i]);
        	}
        	else if(arg.equalsIgnoreCase("tagmails"))
        	{
        		config.setTagMails(true);
        	}
        	else if(arg.equalsIgnoreCase("purge"))
        	{
        		config.setPurge(true);
        	}        	
        	else if(arg.equalsIgnoreCase("reexport"))
        	{
        		config.setReExport(true);
        	}
        	else if(arg.equalsIgnoreCase("maxitems"))
        	{
        		config.setMaxItems( Integer.parseInt(args[++i]));
        	}
        	else if(arg.equalsIgnoreCase("maxbytes"))
        	{
        		config.setMaxBytes( Long.parseLong(args[++i]));
        	}
        	else if(arg.equalsIgnoreCase("logfile"))
        	{
        		logFile = args[++i];
        	}
        	else if(arg.equalsIgnoreCase("attachments"))
        	{
        		config.setDownloadAttachments(true);
        	}
        	else if(arg.equalsIgnoreCase("metafiles"))
        	{
        		config.setWriteMetaFiles(true);
        	}
        	else if(arg.equalsIgnoreCase("ewsurl"))
        	{
        		config.setEwsURL( args[++i] );
        	}
        	else if(arg.equalsIgnoreCase("impersonate"))
        	{
        		config.setImpersonate( true );
        	}
        	else if(arg.equalsIgnoreCase("scriptfile"))
        	{
        		config.setScriptFile( args[++i] );
        	}
        	else if(arg.equalsIgnoreCase("recursive"))
        	{
        		config.setRecursive( true );
        	}
        	else if(arg.equalsIgnoreCase("makesubdirs"))
        	{
        		config.setMakeSubDirs( true );
        	}
        	else if(arg.equalsIgnoreCase("userdomain"))
        	{
        		config.setUserDomain( args[++i] );
        	}
        	else if(arg.equalsIgnoreCase("ixuser"))
        	{
        		config.setIxUser( args[++i] );
        	}
        	else if(arg.equalsIgnoreCase("ixpass"))
        	{
        		config.setIxPass( args[++i] );
        	}
        	else if(arg.equalsIgnoreCase("ixurl"))
        	{
        		config.setIxUrl( args[++i] );
        	}
        	else if(arg.equalsIgnoreCase("elomaskname"))
        	{
        		config.setEloMaskName( args[++i] );
        	}
        	else if(arg.equalsIgnoreCase("elomaskfield"))
        	{
        		config.setEloMaskField( args[++i] );
        	}
        	else if(arg.equalsIgnoreCase("noconsole"))
        	{
        		noConsole = true;
        	}
        	else if(arg.equalsIgnoreCase("lastmodified"))
        	{
        		config.setLastModifiedTimeRange( EWSUtils.getDateRange(args[++i]) );
        	}
        	else if(arg.equalsIgnoreCase("clientid"))
        	{
        		config.setClientId( args[++i] );
        	}
        	else if(arg.equalsIgnoreCase("clientsecret"))
        	{
        		config.setClientSecret( args[++i] );
        	}
        	else if(arg.equalsIgnoreCase("tenantid"))
        	{
        		config.setTenantId( args[++i] );
        	}
        	else if(arg.equalsIgnoreCase("loggerprefix"))
        	{
        		loggerPrefix = args[++i];
        	}
        	else if(arg.equalsIgnoreCase("purgeminageindays"))
        	{
        		try {
        			// The increment happens before parsing, so a non-numeric value is still
        			// consumed and silently ignored, keeping the previous setting.
        			config.setPurgeMinAgeInDays(Integer.parseInt(args[++i]));
        		}
        		catch(Exception ex) {
        			// no ops
        		}
        	}
        	else if(arg.equalsIgnoreCase("archiveminageindays"))
        	{
        		try {
        			config.setArchiveMinAgeInDays(Integer.parseInt(args[++i]));
        		}
        		catch(Exception ex) {
        			// no ops
        		}
        	}        	
        	else if(arg.equalsIgnoreCase("excludefolderregex"))
        	{
        		config.setExcludeFolderRegex( args[++i] );
        	}        	
        	else if(arg.equalsIgnoreCase("purgeproperty"))
        	{
        		config.setPurgeProperty(args[++i] );
        	}        	        	
        }
        // Console output stays on unless noconsole was given; a log file adds a second appender.
        if(noConsole == false) {
        	installConsoleAppender();
        }
        
        if(logFile != null) {
        	installFileAppender(logFile);
        }
        
        // An invalid configuration prints the flag list and stops with an
        // IllegalArgumentException.
        if(!config.isValid()) {
        	System.out.println("/attachments\tdownload the attachments");
        	System.out.println("/metafiles\twrite meta files");
        	System.out.println("/impersonate\timpersonate identity");
        	System.out.println("/recursive\tsearch folder recursive");
        	System.out.println("/username\tusername to connect with O365/Exchange");
        	System.out.println("/password\tpassword to connect with O365/Exchange");
        	System.out.println("/userdomain\tpassword to connect with Exchange");
        	System.out.println("/mailbox\tmailbox to dive in");
        	System.out.println("/searchfolder\tsearch folder");
        	System.out.println("/movefolder\tmove folder where to move");
        	System.out.println("/targetdir\ttarget dir");
        	System.out.println("/tagmails\ttag emails with extended property");
        	System.out.println("/maxitems\tmaximum items to download");
        	System.out.println("/maxbytes\tmaximum bytes to download");
        	System.out.println("/reexport\tExport already tagged item");
        	System.out.println("/logfile\tLog file for the session");
        	System.out.println("/ewsurl\tEWS URL");
        	System.out.println("/scriptfile\tScript file for handling the items");
        	System.out.println("/purge\tmake a purge run");
        	System.out.println("/ixuser\tIX user name");
        	System.out.println("/ixpass\tIX password");
        	System.out.println("/ixurl\tIX URL");
        	System.out.println("/elomaskname\tELO mask name for purge");
        	System.out.println("/elomaskfield\tELO mask field for purge");
        	System.out.println("/noconsole\tNo console output");
        	System.out.println("/lastmodified\tLast modified time range");        	
        	System.out.println("/clientid\tO365 client id");
        	System.out.println("/clientsecret\tO365 client secret");
        	System.out.println("/tenantid\tO365 tenant");
        	System.out.println("/purgeminageindays\tpurge minimum days");
        	System.out.println("/archiveminageindays\tarchive minimum days age");
        	System.out.println("/excludefolderregex\texclude folder regex");
        	System.out.println("/purgeproperty\tProperty to be used for the purge");
        	throw new IllegalArgumentException("Invalid EWS downloader configuration");
        }
        
		// The default is a single record for the configured mailbox; an address containing a slash
		// or backslash that names an existing file is read as a list of records instead.
		EWSMailDownloaderMailboxFile mailboxFile = new EWSMailDownloaderMailboxFile();
		mailboxFile.getRecords().add(new EWSMailDownloaderRecord(config.getMailboxAddress()));
        if(config.getMailboxAddress() != null && config.getMailboxAddress().length() > 0 && (config.getMailboxAddress().contains("/") || config.getMailboxAddress().contains("\\"))) {
        	File f = new File(config.getMailboxAddress());
        	if(f.isFile()) {
        		mailboxFile = EWSMailDownloaderMailboxFile.fromFile(f);
        	}
        }
        
        // Each record gets its own downloader and cloned config, closed by try-with-resources; an
        // exception from one mailbox is not caught here, so it ends the whole run.
        for(EWSMailDownloaderRecord rec : mailboxFile.getRecords()) {
            try(EWSMailDownloader downloader = new EWSMailDownloader(loggerPrefix))
            {
                EWSMailDownloaderConfig cloneConfig = config.clone();
                rec.applyToConfig(cloneConfig);
                // The page size is forced to 10 whatever the config says.
                cloneConfig.setPageSize(10);            
                downloader.setConfig(cloneConfig);            	
                // The operation method and the download and purge flags come from the shared
                // config, not the per-record clone; download runs before purge when both are set.
                if(config.getOperationMethod() == OperationMethod.DownloadAndPurge) {            		
                	if(config.isDownload()) {
                		downloader.download();
                	}
                	if(config.isPurge()) {
                		downloader.purge();
                	}
                }
                else if(config.getOperationMethod() == OperationMethod.Delete) {
                	downloader.delete();
                }                
            }
        }
    }

}
