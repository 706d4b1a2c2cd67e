package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

public abstract class ActionBaseX implements Action {
  // tool functions for actions
  
  public boolean getBool(ImportAction action, String name, boolean def)
  {
    boolean ret = false;
    
    // The value counts as true only for "1" or "true", ignoring case. The def argument is never
    // used, so a missing parameter yields false.
    if (action.hasParameter(name) && 
        (((action.parameters().get(name).compareToIgnoreCase("1")) == 0) ||
         (((action.parameters().get(name).compareToIgnoreCase("true")) == 0))))
      ret = true;
    return ret;
  }

  /**
   * Returns true only if a shared lock over the whole file can be taken and released. Any failure
   * to open or lock, such as another process holding an exclusive lock, gives false.
   */
  public boolean checkExclusiveAccess(File file)
  {
    boolean ret = false;

    FileInputStream fis = null;
    FileLock lock = null;
     
    // try to open the file and get a shared lock on it
    try 
    { 
      fis = new FileInputStream(file);
    
      // if can't open the input stream and get a lock an exception is thrown
      lock = fis.getChannel().tryLock(0, Long.MAX_VALUE, true);
      if (lock == null)
        return ret;
      
      // release lock immediately
      lock.release();
      ret = true;
    }
    catch (Exception ex)
    {
      // there was an exception upon open or locking just tell 
      // the caller of this method that the file is not ready
      ex.toString();
      ret = false;
    }
    finally
    {
      // regardless of what happened - close the input stream
      if (fis != null)
      { 
        try { fis.close(); 
              fis = null; } catch (IOException ioex) { }
      }
    }
    
    // otherwise we are done
    return ret;
 }
}
