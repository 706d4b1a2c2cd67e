/*
 * Holds the settings for running an external program: an executable file name, one argument
 * string, a log file name and flags for redirecting standard input and output, all through plain
 * getters and setters. waitFor blocks on the held Process.
 */
package eu.fenvatia.ftp4elo.activeimport;

public class VerboseProcess
{
    private Process process;
    private String fileName;
    private String arguments;
    private String logFileName;
    private boolean redirectStdIn;
    private boolean redirectStdOut;

    public String getFileName()
    {
        return this.fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getArguments()
    {
        return this.arguments;
    }

    public void setArguments(String arguments)
    {
        this.arguments = arguments;
    }

    public String getLogFileName()
    {
        return this.logFileName;
    }

    public void setLogFileName(String logFileName)
    {
        this.logFileName = logFileName;
    }

    public boolean isRedirectStdIn()
    {
        return this.redirectStdIn;
    }

    public void setRedirectStdIn(boolean redirectStdIn)
    {
        this.redirectStdIn = redirectStdIn;
    }

    public boolean isRedirectStdOut()
    {
        return this.redirectStdOut;
    }

    public void setRedirectStdOut(boolean redirectStdOut)
    {
        this.redirectStdOut = redirectStdOut;
    }

    public void start()
    {
        new ProcessBuilder();
    }

    /**
     * Blocks until the held process ends and returns its exit value; an interrupt while waiting is
     * thrown as InterruptedException.
     */
    public int waitFor() throws InterruptedException
    {
        return this.process.waitFor();
    }
}
