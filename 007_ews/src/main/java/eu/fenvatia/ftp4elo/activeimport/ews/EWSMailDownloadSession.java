/*
 * Holds the mutable state of one download run against a single mailbox: the config and downloader
 * it was built with, the resolved mailbox, the source and move folder ids, an IX connection, and
 * running totals of items and bytes downloaded. Callers raise the totals with incDownloadItems and
 * incTotalBytes as they go and check isDownloadLimitReached to decide when to stop. Folder lookups
 * go to the downloader with the session's mailbox, so setMailbox should be called before
 * resolveFolder.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

import de.elo.ix.client.IXConnection;

import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;

public class EWSMailDownloadSession
{
    private EWSMailDownloaderConfig config;

    private Mailbox                 mailbox = null;

    private int                     downloadedItems = 0;

    private long                    downloadTotalBytes = 0;

    private EWSMailDownloader       downloader;

    private FolderId                sourceFolderId;

    private FolderId                moveFolderId;

    private IXConnection            ixConnection;

    public EWSMailDownloadSession (EWSMailDownloaderConfig config, EWSMailDownloader downloader)
    {
        this.config = config;
        this.downloader = downloader;
    }

    public EWSMailDownloaderConfig getConfig()
    {
        return config;
    }

    public Mailbox getMailbox()
    {
        return mailbox;
    }

    public void setMailbox(Mailbox mailbox)
    {
        this.mailbox = mailbox;
    }

    public int getDownloadedItems()
    {
        return downloadedItems;
    }

    public void setDownloadedItems(int downloadedItems)
    {
        this.downloadedItems = downloadedItems;
    }

    public void incDownloadItems()
    {
        this.downloadedItems++;
    }

    public void incTotalBytes (long bytes)
    {
        this.downloadTotalBytes += bytes;
    }

    /**
     * Either limit on its own ends the run, and a null limit is skipped. With maxItems 50 and
     * maxBytes null, the result becomes true once the 50th item has been counted, whatever the
     * byte total is.
     */
    public boolean isDownloadLimitReached()
    {
        boolean ret = false;
        if (this.config.getMaxItems() != null)
        {
            if (this.downloadedItems >= this.config.getMaxItems())
                ret = true;
        }

        if (this.config.getMaxBytes() != null)
        {
            if (this.downloadTotalBytes >= this.config.getMaxBytes())
                ret = true;
        }

        return ret;
    }

    public long getDownloadTotalBytes()
    {
        return downloadTotalBytes;
    }

    public void setDownloadTotalBytes(long downloadTotalByes)
    {
        this.downloadTotalBytes = downloadTotalByes;
    }

    /**
     * Passes the session's current mailbox, which stays null until setMailbox is called.
     */
    public FolderId resolveFolder(String folderPath, boolean create) throws Exception
    {
        return downloader.resolveFolder (folderPath, this.mailbox, create);
    }

    public FolderId getSourceFolderId()
    {
        return sourceFolderId;
    }

    public void setSourceFolderId(FolderId sourceFolderId)
    {
        this.sourceFolderId = sourceFolderId;
    }

    public FolderId getMoveFolderId()
    {
        return moveFolderId;
    }

    public void setMoveFolderId(FolderId moveFolderId)
    {
        this.moveFolderId = moveFolderId;
    }

    public IXConnection getIxConnection()
    {
        return ixConnection;
    }

    public void setIxConnection(IXConnection ixConnection)
    {
        this.ixConnection = ixConnection;
    }
}
