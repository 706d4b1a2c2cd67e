/*
 * Starts ELOFtpDaemonImpl in a temporary home whose repository config has more than 100 server
 * licences but no licence file, so the licence check refuses the start. The test waits for the
 * refusal message in the log, then asks the one scheduled import dir to run at once. After a pause
 * it checks that the import dir never finished. System properties point the daemon at the home and
 * at the folder holding the repository config.
 */
package eu.fenvatia.ftp4elo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static eu.fenvatia.ftp4elo.ELOFtpDaemonTest.write;

import eu.fenvatia.elo.easyapi.ELOGlobal;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A start that the licence refuses: the task runner runs none of the import dirs. */
public class ELOFtpDaemonRefusedTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void refusedStartRunsNoScheduledImportDir() throws Exception {
		File home = tmp.getRoot();
		new File(home, "in/scheduled").mkdirs();
		// Logback writes bare messages to logs/ftp4elo.log below the home, and that is the file
		// the test polls.
		write(new File(home, "res/conf/logback.xml"), "<configuration><appender name=\"F\" class=\"ch.qos.logback.core.FileAppender\">"
				+ "<file>" + home + "/logs/ftp4elo.log</file><encoder><pattern>%msg%n</pattern></encoder></appender>"
				+ "<root level=\"INFO\"><appender-ref ref=\"F\"/></root></configuration>");
		// FTP is off. There is one repository and one task-scheduled import dir that repeats every
		// second with a logging action.
		write(new File(home, "res/conf/server.xml"), "<ftp4elo><ftpenabled>false</ftpenabled>"
				+ "<repositories><elo><aliasname>main</aliasname><url>http://localhost:9090/ix-Test/ix</url>"
				+ "<username>Administrator</username><password>secret</password></elo></repositories><import>"
				+ "<importdir><alias>scheduled</alias><path>in/scheduled</path><enabletaskscheduler>true</enabletaskscheduler>"
				+ "<triggers><trigger><repeatinterval>1</repeatinterval><repeatunit>Seconds</repeatunit></trigger></triggers>"
				+ "<actions><action><classname>eu.fenvatia.ftp4elo.activeimport.loggertest.LoggerTestAction</classname><info>true</info></action></actions>"
				+ "</importdir></import></ftp4elo>");
		// above 100 licences a licence file is required, and there is none
		write(new File(home, "eloix/ix-Test/config.json"), "{\"licenseeName\":\"Test Ltd\",\"nbOfServerLicenses\":101,"
				+ "\"users\":[{\"id\":0,\"name\":\"Administrator\",\"password\":\"secret\"}]}");
		// Set before the daemon starts. The folder holds ix-Test/config.json, matching the ix-Test
		// segment of the repository URL.
		System.setProperty("eloix.stub.root", new File(home, "eloix").getPath());
		System.setProperty("catalina.home", home.getPath());
		System.setProperty("ftp4elo.controlPort", "0");

		ELOFtpDaemonImpl daemon = new ELOFtpDaemonImpl();
		try {
			daemon.start();
			File log = new File(home, "logs/ftp4elo.log");
			// Polls up to 100 times at 100 ms intervals, about 10 seconds, and stops early once
			// the refusal message appears; otherwise it falls through to the assertion below.
			for (int i = 0; i < 100 && !(log.isFile() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
					.contains("Community edition is not applicable")); i++)
				Thread.sleep(100);
			ImportDir scheduled = daemon.getFtpConfig().importdirs().get(0);
			// as /remotecontrol/runjob asks for it
			scheduled.setRunImmediately(true);
			Thread.sleep(3000);
			assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("Community edition is not applicable"));
			// No finish time means the import dir never ran.
			assertNull(scheduled.getLastFinishTime());
		} finally {
			daemon.stop();
			// Resets the static flag once the daemon has stopped, so later tests in the same JVM
			// start with it false.
			ELOGlobal.ShutdownAllConnections = false;
		}
	}
}
