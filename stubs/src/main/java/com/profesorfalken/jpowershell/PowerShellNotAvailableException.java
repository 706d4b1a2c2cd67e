/* Stand-in for the maker's fork of jPowerShell (com.profesorfalken.jpowershell), which is not served; jPowerShell 3.1.1
   lacks openSession(exe, workDir, env, loggerPrefix), setEnvironment and PowerShellResponse.getExitCode. */
package com.profesorfalken.jpowershell;

/** The configured PowerShell executable cannot be found. */
public class PowerShellNotAvailableException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PowerShellNotAvailableException(String message) {
		super(message);
	}
}
