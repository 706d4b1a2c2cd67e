/*
 * Holds the outcome of one process run: the exit code, which is 0 until set, the text collected
 * from the process, and an exception that execCommand rethrows instead of returning the result.
 */
package eu.fenvatia.ftp4elo.activeimport;

/**
 * class for containing the results of a process execution
 */
public class ExecResult {

    private Exception m_exception = null;
    private final StringBuffer m_errorStream = new StringBuffer();
    /**
     * StringBuffer is synchronized, so the stdout and stderr handler threads can append to it at
     * the same time.
     */
    private final StringBuffer m_outputStream = new StringBuffer();
    private int m_exitCode = 0;

    public Exception getException() {
        return this.m_exception;
    }

    public int getExitCode() {
        return this.m_exitCode;
    }

    public StringBuffer getErrorStream() {
        return this.m_errorStream;
    }

    public StringBuffer getOutputStream() {
        return this.m_outputStream;
    }

    public void setExitCode(int exitCode) {
        this.m_exitCode = exitCode;
    }

    public void setException(Exception ex) {
        this.m_exception = ex;
    }
}
