/*
 * Carries one mail item or one folder through a handler call. It bundles the downloader, the
 * session, an optional Exchange service and move folder, and a metadata map. Handlers read what is
 * being processed and answer through the flags ignore, ignoreMails, export, download and purge,
 * which start as false, false, true, false and false. Each constructor sets either the item or the
 * folder, and setFolder can later add a folder to a mail context.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

import java.util.HashMap;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.FolderId;

public class EWSMailDownloaderContext
{
   private Item                  item;

   private Folder                folder;

   private boolean               ignoreMails = false;

   private boolean               ignore = false;
   
   private ExchangeService       exchangeService;

   private FolderId              moveFolder;

   /**
    * Starts empty and is handed out by reference through getMetaData, so handlers can add entries
    * in place.
    */
   private HashMap<String, Object> metaData = new HashMap<String, Object>();

   private EWSMailDownloader     downloader;

   private EWSMailDownloadSession session;
   
   private boolean               export = true;
   
   private boolean               download = false;
   
   private boolean               purge = false;
   
   public EWSMailDownloaderContext (Item item, EWSMailDownloader downloader, EWSMailDownloadSession session)
   {
      this.item = item;
      setDownloader (downloader);
      setSession(session);
   }

   public EWSMailDownloaderContext (Folder folder, EWSMailDownloader downloader, EWSMailDownloadSession session)
   {
      this.folder = folder;
      setDownloader (downloader);
      setSession(session);
   }

   /**
    * Any context without an item counts as a folder, even when no folder was set. isMail is its
    * exact opposite, so calling setFolder on a mail context changes neither answer.
    */
   public boolean isFolder()
   {
      if (this.item == null)
         return true;
         
      return false;
   }

   public boolean isMail()
   {
      if (this.item != null)
         return true;
         
      return false;
   }
   
   public boolean isIgnoreMails()
   {
      return ignoreMails;
   }

   public void setIgnoreMails(boolean ignoreMails)
   {
      this.ignoreMails = ignoreMails;
   }

   public FolderId getMoveFolder()
   {
      return moveFolder;
   }

   public void setMoveFolder(FolderId moveFolder)
   {
      this.moveFolder = moveFolder;
   }

   public ExchangeService getExchangeService()
   {
      return exchangeService;
   }

   public void setExchangeService(ExchangeService exchangeService)
   {
      this.exchangeService = exchangeService;
   }


   public Folder getFolder()
   {
      return folder;
   }

   public void setFolder(Folder folder)
   {
      this.folder = folder;
   }

   public HashMap<String, Object> getMetaData()
   {
      return metaData;
   }

   public void setMetaData(HashMap<String, Object> metaData)
   {
      this.metaData = metaData;
   }

   public EWSMailDownloader getDownloader()
   {
      return downloader;
   }

   public void setDownloader(EWSMailDownloader downloader)
   {
      this.downloader = downloader;
   }

   public EWSMailDownloadSession getSession()
   {
      return session;
   }

   public void setSession(EWSMailDownloadSession session)
   {
      this.session = session;
   }

   /**
    * A mail's subject takes priority over a folder's display name, and the result is null when
    * neither is set. A ServiceLocalException from the EWS getters is passed on to the caller.
    */
   public String getItemName() throws ServiceLocalException
   {
      String ret = null;
      if (item != null)
         ret = this.item.getSubject();
      else if (folder != null)
         ret = folder.getDisplayName();
      return ret;
   }

   public boolean isIgnore()
   {
      return ignore;
   }

   public void setIgnore(boolean ignore)
   {
      this.ignore = ignore;
   }

   public boolean isExport()
   {
      return export;
   }

   public void setExport(boolean export)
   {
      this.export = export;
   }

   public boolean isPurge()
   {
      return purge;
   }

   public void setPurge(boolean purge)
   {
      this.purge = purge;
   }

   public boolean isDownload()
   {
      return download;
   }

   public void setDownload(boolean download)
   {
      this.download = download;
   }
}
