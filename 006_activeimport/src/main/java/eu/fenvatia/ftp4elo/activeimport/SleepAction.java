/*
 * Runs as an import action that blocks the calling thread for a configured number of milliseconds
 * and then reports success.
 */
package eu.fenvatia.ftp4elo.activeimport;

public class SleepAction extends ActionBase
{
    public SleepAction()
    {
    }

    public void destroy()
    {
    }

    @Override
    public boolean execute(ImportDir importDir, ImportAction action)
    {
        initLogger(importDir);

        int timeout=1000;
        String stimeout=action.getString("timeout");
        // Timeout defaults to 1000 ms when absent or empty; non-numeric text throws
        // NumberFormatException out of execute. An interrupt ends the sleep early and the method
        // still returns true.
        if((stimeout!=null)&&(stimeout.length()>0)) timeout=Integer.parseInt(stimeout);

        try
        {
            if(logger.isInfoEnabled()) logger.info("Sleeping for " + timeout + " msecs");
            Thread.sleep(timeout);
        }
        catch(InterruptedException ex){}

        return true;
    }
}
