/*
 * Runs an external command and collects its output. execCommand splits the command string into
 * arguments and starts the process with an optional working directory and extra environment. It
 * hands the process to a ProcessExecutor thread, which reads stdout and stderr on further threads
 * so the child never stalls on a full pipe, waits for exit and stores an ExecResult. The caller
 * joins that thread for at most the timeout and destroys the process in every case; a missing
 * result means the timeout passed and becomes an IOException.
 */
package eu.fenvatia.ftp4elo.activeimport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used for the execution of system commands that are not part of
 * the java-binary code, like "cmd.exe", "ls" (linux), "ping", "arp" and so on.
 */
public class ExecHelper {

    protected static Logger log = LoggerFactory.getLogger(ExecHelper.class);

    /**
     * Copies each line of one process stream, as it arrives, to every sink enabled in the
     * settings: the result's output buffer with CRLF line endings, the console, the writer, and
     * the settings logger or, when that is null, the class logger. It is used for stdout and
     * stderr alike, so lines from both streams end up in the same output buffer.
     */
    private static class ProcessOutputHandler extends Thread {

        private final BufferedReader reader;
        private final ExecResult res;
        private final ExecSettings settings;
        private boolean finished;

        public ProcessOutputHandler(BufferedReader reader, ExecResult res, ExecSettings settings) {
            this.reader = reader;
            this.res = res;
            this.settings = settings;
        }

        public void run() {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (settings.isUseStringBuffers()) {
                        res.getOutputStream().append(line).append("\r\n");
                    }
                    if (settings.getConsole() != null) {
                        settings.getConsole().println(line);
                    }
                    if (settings.getWriter() != null) {
                        settings.getWriter().println(line);
                    }
                    if (settings.isUseLogger()) {
                        if (settings.getLog() != null) {
                            settings.getLog().info(line);
                        } else {
                            log.info(line);
                        }
                    }
                }
            } catch (IOException ioex) {
            }
            // A read error ends copying, and finished is still set so the executor stops waiting
            // for this handler.
            finished = true;
        }

        public boolean isFinished() {
            return finished;
        }
    }

    /**
     * Reads and drops a process stream on a daemon thread so the child cannot block on a full pipe.
     */
    private static void drainQuietly(final BufferedReader reader) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    while (reader.readLine() != null) {
                    }
                } catch (IOException ioex) {
                }
            }
        };
        // Marked daemon so that a drain thread still blocked on the stream does not keep the JVM
        // alive.
        t.setDaemon(true);
        t.start();
    }

    private static class ProcessExecutor extends Thread {

        private Process process = null;
        private ExecSettings settings = null;
        private ExecResult result = null;

        public ProcessExecutor(Process p, ExecSettings settings) {
            this.process = p;
            this.settings = settings;
        }

        public ExecResult getResult() {
            return this.result;
        }

        @Override
        public void run() {
            BufferedReader input = null;
            BufferedReader error = null;;
            try {
                ExecResult res = new ExecResult();

                input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                error = new BufferedReader(new InputStreamReader(process.getErrorStream()));

                ProcessOutputHandler stdOutHandler = null;
                ProcessOutputHandler stdErrHandler = null;
                // Each stream is either recorded by a handler or drained without keeping the data.
                // Both must be read, because a child writing to an unread pipe blocks and waitFor
                // would never return.
                if (settings.isRecordStdOut()) {
                    stdOutHandler = new ProcessOutputHandler(input, res, settings);
                    stdOutHandler.start();
                } else {
                    drainQuietly(input);
                }
                if (settings.isRecordStdErr()) {
                    stdErrHandler = new ProcessOutputHandler(error, res, settings);
                    stdErrHandler.start();
                } else {
                    drainQuietly(error);
                }

                process.waitFor();

                // After exit, gives the handlers up to 10000 ms, in 10 ms steps, to read the
                // remaining buffered output. Handlers still running after that are interrupted,
                // and whatever they have appended so far stays in the result.
                if (stdOutHandler != null || stdErrHandler != null) {
                    int totalTime = 0;
                    int maxTime = 10000;
                    boolean keepGoing = true;
                    while (true) {
                        keepGoing = false;
                        // stderr is checked only once stdout is done; because the loop repeats,
                        // both handlers are still covered.
                        if (stdOutHandler != null && !stdOutHandler.isFinished()) {
                            keepGoing = true;
                        } else if (stdErrHandler != null && !stdErrHandler.isFinished()) {
                            keepGoing = true;
                        }
                        if (keepGoing) {
                            try {
                                Thread.sleep(10);
                                totalTime += 10;
                            } catch (InterruptedException i) {
                            }
                            if (totalTime >= maxTime) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    // deinit handlers
                    if (stdOutHandler != null && !stdOutHandler.isFinished()) {
                        try {
                            stdOutHandler.interrupt();
                        } catch (Exception ex) {
                        }
                    }
                    if (stdErrHandler != null && !stdErrHandler.isFinished()) {
                        try {
                            stdErrHandler.interrupt();
                        } catch (Exception ex) {
                        }
                    }
                }

                res.setExitCode(process.exitValue());

                this.result = res;
            } catch (Exception ex) {
                this.result = new ExecResult();
                this.result.setException(ex);
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception ex) {
                }
                try {
                    if (error != null) {
                        error.close();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Splits a command line into arguments: each run of characters without whitespace or quotes,
     * or the text inside a pair of double or single quotes with the quotes dropped. For example,
     * cmd /c "dir x" 'a b' gives cmd, /c, dir x and a b. Quotes cannot be escaped, and a"b c"
     * yields a and b c as two separate arguments.
     */
    public static List<String> crackCommandLine(String cmd) {
        List<String> matchList = new ArrayList<>();
        Pattern regex = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");
        Matcher regexMatcher = regex.matcher(cmd);

        while (regexMatcher.find()) {
            if (regexMatcher.group(1) != null) {
                matchList.add(regexMatcher.group(1));
            } else if (regexMatcher.group(2) != null) {
                matchList.add(regexMatcher.group(2));
            } else {
                matchList.add(regexMatcher.group());
            }
        }
        return matchList;
    }

    /**
     * The shorter overloads fill in no working directory, a timeout of -1 (no limit), no extra
     * environment and no logger.
     */
    public static ExecResult execCommand(String cmd, PrintStream console) throws Exception, InterruptedException {
        return ExecHelper.execCommand(cmd, console, null);
    }

    public static ExecResult execCommand(String cmd, PrintStream console, File workingDirectory) throws Exception, InterruptedException {
        return ExecHelper.execCommand(cmd, console, workingDirectory, -1);
    }

    public static ExecResult execCommand(String cmd, PrintStream console, File workingDirectory, int timeout) throws Exception, InterruptedException {
        return ExecHelper.execCommand(cmd, console, workingDirectory, timeout, null);
    }

    public static ExecResult execCommand(String cmd, PrintStream console, File workingDirectory, int timeout, Map<String, String> env) throws Exception, InterruptedException {
        return ExecHelper.execCommand(new ExecSettings(cmd, console, workingDirectory, timeout, env, null));
    }

    public static ExecResult execCommand(String cmd, PrintStream console, File workingDirectory, int timeout, Map<String, String> env, Logger logger) throws Exception, InterruptedException {
        return ExecHelper.execCommand(new ExecSettings(cmd, console, workingDirectory, timeout, env, logger));
    }

    public static ExecResult execCommand(ExecSettings settings) throws Exception, InterruptedException {
        List<String> cmdData = crackCommandLine(settings.getCmd());
        ProcessBuilder pb = new ProcessBuilder(cmdData);
        ExecResult res = null;

        if (settings.getWorkingDirectory() != null) {
            pb.directory(settings.getWorkingDirectory());
        }
        // Entries of the settings environment are added to the environment inherited by the child
        // and replace variables of the same name.
        if (settings.getEnvironment() != null && settings.getEnvironment().size() > 0) {
            for (Map.Entry<String, String> entry : settings.getEnvironment().entrySet()) {
                pb.environment().put(entry.getKey(), entry.getValue());
            }
        }

        Process p = pb.start();
        ProcessExecutor exec = new ProcessExecutor(p, settings);
        try {
            // Start the subthread
            exec.start();

            // Join, and limit if necessary (timeout is given in seconds)
            if (settings.getTimeout() == -1) {
                exec.join();
            } else {
                // A timeout of 30 waits 30000 ms. A timeout of 0 becomes join(0), which waits
                // without limit just like -1.
                exec.join(settings.getTimeout() * 1000);
            }

            // Check results
            res = exec.getResult();
            // A null result means the executor thread did not finish within the timeout; the
            // finally block then destroys the process.
            if (res == null) {
                throw new IOException("Timeout for running process has been exceeded (" + settings.getTimeout() + " seconds). Killing process.");
            } else if (res.getException() != null) {
                throw res.getException();
            }

        } catch (InterruptedException ex) {
            // If the caller is interrupted, the executor thread is interrupted too, and the
            // process is destroyed before the exception is rethrown.
            exec.interrupt();
            throw ex;
        } finally {
            // Runs on every path, including after a normal exit.
            p.destroy();
        }

        return res;
    }
}
