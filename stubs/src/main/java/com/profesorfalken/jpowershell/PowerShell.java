/* Stand-in for the maker's fork of jPowerShell (com.profesorfalken.jpowershell), which is not served; jPowerShell 3.1.1
   lacks openSession(exe, workDir, env, loggerPrefix), setEnvironment and PowerShellResponse.getExitCode. */
package com.profesorfalken.jpowershell;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs scripts with a configured executable, one process per script.
 * <ul>
 * <li>An executable named powershell/pwsh (with or without .exe) gets the script as a temporary .ps1 file in the
 * temp folder: {@code exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File script.ps1 params...}.</li>
 * <li>Any other executable is taken for a POSIX shell and is fed the script on its standard input:
 * {@code exe -s params...}. So /bin/sh can stand in for PowerShell where PowerShell cannot run.</li>
 * </ul>
 * Configuration keys: maxWait (milliseconds, 0 or less waits without limit), workDir, tempFolder.
 */
public class PowerShell implements AutoCloseable {
	private static final Pattern PS_NAME = Pattern.compile("(?i)^(powershell|pwsh)(\\.exe)?$");
	private static final Pattern PARAM = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)");

	private final String executable;
	private final Logger log;
	private File workDir;
	private File tempFolder = null;
	private long maxWait = 10000;
	private final Map<String, String> environment = new HashMap<String, String>();

	private PowerShell(String executable, File workDir, String loggerPrefix) {
		this.executable = executable;
		this.workDir = workDir;
		this.log = LoggerFactory.getLogger((loggerPrefix != null ? loggerPrefix + "." : "") + "powershell");
	}

	/**
	 * Opens a session with the executable (null or empty: powershell.exe on Windows, pwsh elsewhere).
	 * @throws PowerShellNotAvailableException when the executable is not found
	 */
	public static PowerShell openSession(String executable, File workDir, Map<String, String> env, String loggerPrefix) {
		if (executable == null || executable.trim().isEmpty())
			executable = System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? "powershell.exe" : "pwsh";
		if (findExecutable(executable) == null)
			throw new PowerShellNotAvailableException("PowerShell executable not found: " + executable);
		PowerShell ps = new PowerShell(executable, workDir, loggerPrefix);
		ps.setEnvironment(env);
		return ps;
	}

	private static File findExecutable(String executable) {
		File f = new File(executable);
		if (executable.contains("/") || executable.contains("\\"))
			return f.isFile() && f.canExecute() ? f : null;
		String path = System.getenv("PATH");
		if (path == null)
			return null;
		for (String dir : path.split(File.pathSeparator)) {
			File candidate = new File(dir, executable);
			if (candidate.isFile() && candidate.canExecute())
				return candidate;
		}
		return null;
	}

	/**
	 * Only maxWait, workDir and tempFolder are read here; the waitPause and remoteMode keys of
	 * jPowerShell have no effect in this stub.
	 */
	public PowerShell configuration(Map<String, String> config) {
		if (config.get("maxWait") != null)
			maxWait = Long.parseLong(config.get("maxWait").trim());
		if (config.get("workDir") != null)
			workDir = new File(config.get("workDir"));
		if (config.get("tempFolder") != null)
			tempFolder = new File(config.get("tempFolder"));
		return this;
	}

	/** Variables added to the environment of the script processes; null values are left out. */
	public void setEnvironment(Map<String, String> env) {
		environment.clear();
		if (env != null) {
			for (Map.Entry<String, String> e : env.entrySet()) {
				if (e.getKey() != null && e.getValue() != null)
					environment.put(e.getKey(), e.getValue());
			}
		}
	}

	public PowerShellResponse executeScript(String scriptPath) {
		return executeScript(scriptPath, null);
	}

	/** A relative script path is taken from the working directory, as the process would. */
	public PowerShellResponse executeScript(String scriptPath, String params) {
		File script = new File(scriptPath);
		if (!script.isAbsolute() && workDir != null)
			script = new File(workDir, scriptPath);
		try {
			return run(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8), params);
		} catch (IOException ex) {
			return new PowerShellResponse(true, false, "Cannot read script " + scriptPath + ": " + ex.getMessage(), null);
		}
	}

	public PowerShellResponse executeScript(BufferedReader script) {
		return executeScript(script, null);
	}

	public PowerShellResponse executeScript(BufferedReader script, String params) {
		try {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = script.readLine()) != null)
				sb.append(line).append('\n');
			return run(sb.toString(), params);
		} catch (IOException ex) {
			return new PowerShellResponse(true, false, "Cannot read script: " + ex.getMessage(), null);
		}
	}

	private PowerShellResponse run(String script, String params) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(executable);
		File scriptFile = null;
		boolean isPowerShell = PS_NAME.matcher(new File(executable).getName()).matches();
		try {
			if (isPowerShell) {
				scriptFile = File.createTempFile("psscript_", ".ps1", tempFolder);
				Files.write(scriptFile.toPath(), script.getBytes(StandardCharsets.UTF_8));
				cmd.add("-NoProfile");
				cmd.add("-NonInteractive");
				cmd.add("-ExecutionPolicy");
				cmd.add("Bypass");
				cmd.add("-File");
				cmd.add(scriptFile.getAbsolutePath());
			} else {
				cmd.add("-s");
			}
			if (params != null) {
				Matcher m = PARAM.matcher(params);
				while (m.find())
					cmd.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
			}

			if (log.isDebugEnabled())
				log.debug("Running " + cmd + " in " + workDir);
			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.redirectErrorStream(true);
			if (workDir != null && workDir.isDirectory())
				pb.directory(workDir);
			pb.environment().putAll(environment);
			Process p = pb.start();

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			Thread reader = new Thread(() -> {
				try {
					p.getInputStream().transferTo(output);
				} catch (IOException ex) {
					// stream closed with the process
				}
			}, "powershell-output");
			reader.setDaemon(true);
			reader.start();

			try (OutputStream os = p.getOutputStream()) {
				if (!isPowerShell)
					os.write(script.getBytes(Charset.defaultCharset()));
			} catch (IOException ex) {
				// the process ended without reading its whole input; its exit code tells
			}

			boolean finished = true;
			if (maxWait > 0)
				finished = p.waitFor(maxWait, TimeUnit.MILLISECONDS);
			else
				p.waitFor();
			if (!finished) {
				p.destroyForcibly();
				p.waitFor(5, TimeUnit.SECONDS);
			}
			reader.join(5000);

			String out = output.toString(Charset.defaultCharset()).trim();
			if (!finished)
				return new PowerShellResponse(true, true, out, null);
			return new PowerShellResponse(p.exitValue() != 0, false, out, p.exitValue());
		} catch (IOException ex) {
			return new PowerShellResponse(true, false, "Cannot run " + executable + ": " + ex.getMessage(), null);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return new PowerShellResponse(true, false, "Interrupted", null);
		} finally {
			if (scriptFile != null)
				scriptFile.delete();
		}
	}

	/**
	 * Empty because this stub keeps no process between scripts, unlike jPowerShell, whose session
	 * holds one PowerShell process open until close().
	 */
	@Override
	public void close() {
	}
}
