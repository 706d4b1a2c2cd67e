/*
 * Carries the options for one ExecHelper run: the command line, working directory, timeout in
 * seconds and extra environment. It also sets where each output line is copied, namely the result
 * buffers, a console stream, a writer and a logger. Both record flags, the buffer flag and the
 * logger flag start true.
 */
package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Settings for the ExecHelper
 */
public class ExecSettings {

    private String cmd;

    private PrintStream console;

    private PrintWriter writer;

    private File workingDirectory;

    /**
     * In seconds. Both -1 and 0 mean no limit, because execCommand passes timeout*1000 to
     * Thread.join. The no-argument constructor leaves it at 0.
     */
    private int timeout;

    private boolean recordStdOut = true;

    private boolean recordStdErr = true;

    private boolean useStringBuffers = true;

    private boolean useLogger = true;

    private Map<String, String> environment = new HashMap<String, String>();

    private Logger log = null;

    public ExecSettings() {
    }

    /**
     * This constructor assigns console directly, so useLogger stays true and a non-null console
     * gets each line in addition to the logger. env may be null, which execCommand treats as no
     * extra variables.
     */
    public ExecSettings(String cmd, PrintStream console, File workingDirectory, int timeout, Map<String, String> env, Logger log) {
        this.cmd = cmd;
        this.console = console;
        this.workingDirectory = workingDirectory;
        this.timeout = timeout;
        this.environment = env;
        this.log = log;
    }

    public Logger getLog() {
        return log;
    }

    public void setLog(Logger log) {
        this.log = log;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public PrintStream getConsole() {
        return console;
    }

    /**
     * Setting a non-null console switches the logger copy off. Calling setUseLogger(true)
     * afterwards turns it back on, and setting null leaves the flag as it was.
     */
    public void setConsole(PrintStream console) {
        this.console = console;
        if (console != null) {
            this.useLogger = false;
        }
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isRecordStdOut() {
        return recordStdOut;
    }

    public void setRecordStdOut(boolean recordStdOut) {
        this.recordStdOut = recordStdOut;
    }

    public boolean isRecordStdErr() {
        return recordStdErr;
    }

    public void setRecordStdErr(boolean recordStdErr) {
        this.recordStdErr = recordStdErr;
    }

    public boolean isUseStringBuffers() {
        return useStringBuffers;
    }

    public void setUseStringBuffers(boolean useStringBuffers) {
        this.useStringBuffers = useStringBuffers;
    }

    public boolean isUseLogger() {
        return useLogger;
    }

    public void setUseLogger(boolean useLogger) {
        this.useLogger = useLogger;
    }

    public PrintWriter getWriter() {
        return writer;
    }

    public void setWriter(PrintWriter writer) {
        this.writer = writer;
        // Same rule as setConsole: a non-null writer switches logger output off.
        if (writer != null) {
            this.useLogger = false;
        }
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }

    public void setEnvironment(Map<String, String> environment) {
        this.environment = environment;
    }
}
