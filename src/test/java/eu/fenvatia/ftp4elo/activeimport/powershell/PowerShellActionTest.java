package eu.fenvatia.ftp4elo.activeimport.powershell;

import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.importDir;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.read;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportHome;
import eu.fenvatia.ftp4elo.environment.SysEnvironment;

/**
 * PowerShellAction with /bin/sh as its "powershell" executable (PowerShell cannot run here): the
 * script runs in the import dir with its parameters and the DDI.* variables.
 */
public class PowerShellActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scriptRunsInImportDirWithParametersAndEnvironment() throws Exception {
		File in = tmp.newFolder("ps");
		// Environment may be unset when this runs alone. It is restored in finally so later tests
		// see the earlier value.
		SysEnvironment before = ELOFtpGlobals.Environment;
		if (before == null)
			ELOFtpGlobals.Environment = new SysEnvironment();
		try {
			// sh passes no variables with dots in their names on to its children, so its own environment is read
			String script = "echo \"$1 $2 $(tr '\\0' '\\n' &lt; /proc/$$/environ | sed -n 's/^DDI.ImportDir.Alias=//p')\" &gt; result.txt";
			new XMLImportHome(tmp.newFolder("home"), importDir("ps", in, "eu.fenvatia.ftp4elo.activeimport.powershell.PowerShellAction",
					"<powershellexe>/bin/sh</powershellexe><scriptsource>" + script + "</scriptsource>"
							+ "<scriptparameters>hello 'big world'</scriptparameters><maxwait>20</maxwait>")).run(2);
			// The quotes keep 'big world' as one parameter ($2). "ps" is the import dir's alias.
			assertEquals("hello big world ps\n", read(new File(in, "result.txt")));
		} finally {
			ELOFtpGlobals.Environment = before;
		}
	}
}
