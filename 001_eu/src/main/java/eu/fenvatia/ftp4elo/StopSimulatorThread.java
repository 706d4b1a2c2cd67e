/*
 * Starts a thread that waits 20 seconds and then calls Main.main with "stop", reaching Main's
 * stored daemon; any exception is dropped.
 */
package eu.fenvatia.ftp4elo;

public class StopSimulatorThread extends Thread {
  public static void startOne()
  {
    StopSimulatorThread ss = new StopSimulatorThread();
    ss.start();
  }
  
  public void run()
  {
    try 
    { 
      Thread.sleep(20000);
      Main.main(new String[]{"stop"});
    }
    catch (Exception e)
    {
      
    }
  }
}
