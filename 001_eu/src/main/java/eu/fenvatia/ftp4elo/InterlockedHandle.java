/*
 * Provides a handle that turns invalid after a timeout, counted by its own background thread.
 * createLock builds the handle and starts that thread. run adds 10 to the elapsed count after each
 * 10 ms sleep and clears the valid flag once the count exceeds the timeout, and isValid reads the
 * flag under the same lock.
 */
package eu.fenvatia.ftp4elo;

import java.util.HashMap;

/**
 * Handle over a set of keys that becomes invalid once its timeout has elapsed.
 *
 */
public class InterlockedHandle implements Runnable {
  private static final HashMap	HANDLE_MAP = new HashMap();
  private static final Object	SYNC_MAP = new Object();
  
  private	Object[]	keys;
  private	Thread		thread;
  private	boolean		valid = true;
  private	int		timeElapsed;
  private	int		timeout;
  private	Object		syncObject;

  public void run()
  {
    final long STEPPING = 10;
    while (true)
    {
      try
      {
        Thread.sleep(STEPPING);
        synchronized (syncObject)
        {
          timeElapsed += STEPPING;
          // The comparison is strict: with a timeout of 25 the counts 10 and 20 pass and the third
          // step, at 30, invalidates the handle; a timeout of 0 ends after the first step.
          if (timeElapsed > timeout)
          {
            valid = false;
            return;
          }
        }
      }
      catch (InterruptedException ie)
      {
        
      }
    }
  }
  
  /**
   * The thread is created here; createLock starts it.
   */
  private InterlockedHandle(int timeoutVal, Object[] keysVal)
  {
    keys = keysVal;
    timeout = timeoutVal;
    syncObject = new Object();
    thread = new Thread(this);
  }
  
  public static InterlockedHandle createLock(int timeoutVal, Object[] keysVal)
  {
    InterlockedHandle ret = new InterlockedHandle(timeoutVal, keysVal);
    ret.keys = keysVal;
    ret.timeout = timeoutVal;
    ret.thread.start();
    
    return ret;
  }
  
  public void destroy()
  {
  }
  
  public boolean isValid()
  {
    boolean ret = false;
    synchronized (syncObject)
    {
      ret = valid;
    }
    return ret;
  }
  
}
