/* Stand-in for the maker's fork of jPowerShell (com.profesorfalken.jpowershell), which is not served; jPowerShell 3.1.1
   lacks openSession(exe, workDir, env, loggerPrefix), setEnvironment and PowerShellResponse.getExitCode. */
package com.profesorfalken.jpowershell;

/** Result of one script run: output (stdout and stderr merged), exit code (null after a timeout). */
public class PowerShellResponse {
	private final boolean error;
	private final boolean timeout;
	private final String commandOutput;
	private final Integer exitCode;

	PowerShellResponse(boolean error, boolean timeout, String commandOutput, Integer exitCode) {
		this.error = error;
		this.timeout = timeout;
		this.commandOutput = commandOutput;
		this.exitCode = exitCode;
	}

	public boolean isError() {
		return error;
	}

	public boolean isTimeout() {
		return timeout;
	}

	public String getCommandOutput() {
		return commandOutput;
	}

	public Integer getExitCode() {
		return exitCode;
	}
}
