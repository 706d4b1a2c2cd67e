/*
 * Starts one ELOFtpDaemonImpl for the whole class in a temporary home, and each test then observes
 * its jobs through log files, files on disk and the ImportDir objects. The home holds res/conf
 * files, input folders, shell scripts, and a repository config whose licence count setLicences
 * rewrites. server.xml defines seven enabled import dirs and a scheduled task with a backup
 * mapping. The jobs run on their own threads, so waitFor polls each condition for up to about 30
 * seconds. All tests share the one daemon and home, so the licence tier test restores 15 licences
 * at its end.
 */
package eu.fenvatia.ftp4elo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.fenvatia.elo.easyapi.ELOGlobal;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daemon's jobs, started the way Bootstrap starts it: a home with res/conf (server.xml,
 * logback.xml, sysEnvironment.json) and a stand-in repository whose licence count is a setting.
 */
public class ELOFtpDaemonTest {

	/**
	 * Set once in startDaemon; every test reads the same home, repository folder and running
	 * daemon.
	 */
	private static File home;
	private static File repository;
	private static ELOFtpDaemonImpl daemon;

	@BeforeClass
	public static void startDaemon() throws Exception {
		home = Files.createTempDirectory("ftp4elo-home").toFile();
		File conf = new File(home, "res/conf");
		conf.mkdirs();
		// The input folders of the import dirs, plus src, which is the source of the backup.
		for (String dir : new String[] {"in/programs", "in/scheduled", "in/environment", "in/idle", "src"})
			new File(home, dir).mkdirs();
		write(new File(home, "src/a.txt"), "backup me");
		// RunProgramAction runs this script with the file name, and the test expects the copy in
		// home/out, two levels above the import dir.
		write(new File(home, "process.sh"), "mkdir -p ../../out\ncp \"$1\" ../../out/\n");
		// task.sh writes task.out into its working directory, which server.xml sets to the home.
		write(new File(home, "task.sh"), "echo task ran > task.out\n");
		// The root logger passes only WARN, but eu.fenvatia and importjob log at INFO, so the
		// licence line and the action messages reach the files.
		write(new File(conf, "logback.xml"), "<configuration><appender name=\"F\" class=\"ch.qos.logback.core.FileAppender\">"
				+ "<file>" + home + "/logs/ftp4elo.log</file><encoder><pattern>%level %logger - %msg%n</pattern></encoder></appender>"
				+ "<logger name=\"eu.fenvatia\" level=\"INFO\"/><logger name=\"importjob\" level=\"INFO\"/>"
				+ "<root level=\"WARN\"><appender-ref ref=\"F\"/></root></configuration>");
		// Supplies SleepTime 321, which the environment import dir's {Environment.SleepTime}
		// timeout resolves to.
		write(new File(conf, "sysEnvironment.json"), "{\"Parameters\":[{\"Name\":\"SleepTime\",\"Value\":\"321\"}]}");
		String idle = "";
		// Four idle import dirs without actions bring the enabled count to seven, the number the
		// licence tier test relies on.
		for (int i = 0; i < 4; i++)
			idle += "<importdir><alias>idle" + i + "</alias><path>in/idle</path><actions/></importdir>";
		// programs runs process.sh on *.txt with a logging subaction and deletes the file on
		// success, then sleeps and logs a warning. scheduled uses the task scheduler with a daily
		// trigger repeating every two seconds. environment sleeps for a placeholder timeout. Task
		// t1 runs task.sh every two seconds and backs up src to backup/ through target local.
		write(new File(conf, "server.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- settings of the test -->\n<ftp4elo><ftpenabled>false</ftpenabled>"
				+ "<repositories><elo><aliasname>main</aliasname><url>http://localhost:9090/ix-Test/ix</url>"
				+ "<username>Administrator</username><password>secret</password></elo></repositories>"
				+ "<import>"
				+ "<importdir><alias>programs</alias><path>in/programs</path><interval>1</interval><actions>"
				+ "<action><classname>eu.fenvatia.ftp4elo.activeimport.RunProgramAction</classname><binarypath>/bin/sh</binarypath>"
				+ "<arguments>" + home + "/process.sh $filename</arguments><deleteonsuccess>true</deleteonsuccess>"
				+ "<filters><filter><filename>*.txt</filename><flags>runaction|runsubactions</flags></filter></filters>"
				+ "<subactions><action><classname>eu.fenvatia.ftp4elo.activeimport.loggertest.LoggerTestAction</classname><info>true</info></action></subactions></action>"
				+ "<action><classname>eu.fenvatia.ftp4elo.activeimport.SleepAction</classname><timeout>10</timeout></action>"
				+ "<action><classname>eu.fenvatia.ftp4elo.activeimport.loggertest.LoggerTestAction</classname><warning>true</warning></action>"
				+ "</actions></importdir>"
				+ "<importdir><alias>scheduled</alias><path>in/scheduled</path><enabletaskscheduler>true</enabletaskscheduler>"
				+ "<triggers><trigger><runinterval>Daily</runinterval><repeatinterval>2</repeatinterval><repeatunit>Seconds</repeatunit></trigger></triggers>"
				+ "<actions><action><classname>eu.fenvatia.ftp4elo.activeimport.loggertest.LoggerTestAction</classname><info>true</info></action></actions></importdir>"
				+ "<importdir><alias>environment</alias><path>in/environment</path><interval>1</interval><actions>"
				+ "<action><classname>eu.fenvatia.ftp4elo.activeimport.SleepAction</classname><timeout>{Environment.SleepTime}</timeout></action>"
				+ "</actions></importdir>" + idle + "</import>"
				+ "<backuptargets><target><id>local</id></target></backuptargets>"
				+ "<scheduledtask><task><name>t1</name><exefilename>/bin/sh</exefilename><arguments>" + home + "/task.sh</arguments>"
				+ "<workingdir>" + home + "</workingdir>"
				+ "<triggers><trigger><repeatinterval>2</repeatinterval><repeatunit>Seconds</repeatunit></trigger></triggers>"
				+ "<backuptargets><mapping><sourcedirs>" + home + "/src</sourcedirs><backuptargetid>local</backuptargetid>"
				+ "<destinationdirectory>" + home + "/backup/</destinationdirectory></mapping></backuptargets></task></scheduledtask>"
				+ "</ftp4elo>");

		System.setProperty("eloix.stub.root", new File(home, "eloix").getPath());
		repository = new File(home, "eloix/ix-Test");
		repository.mkdirs();
		// Start succeeds at 15 licences, and the tier logged for it is Community1.
		setLicences(15);
		System.setProperty("catalina.home", home.getPath());
		System.setProperty("ftp4elo.controlPort", "0");

		daemon = new ELOFtpDaemonImpl();
		daemon.start();
		// Waits for the one configured repository to be registered before any test runs.
		waitFor("repositories started", () -> daemon.getRepositories().size() == 1);
	}

	@AfterClass
	public static void stopDaemon() throws Exception {
		// Null if startDaemon failed before creating the daemon.
		if (daemon != null)
			daemon.stop();
		ELOGlobal.ShutdownAllConnections = false;
	}

	/** The stand-in repository's licence count is a setting of its config.json. */
	private static void setLicences(int count) throws IOException {
		// Overwrites the config with the given count and the Administrator user; the next start
		// attempt sees the new count.
		write(new File(repository, "config.json"), "{\"licenseeName\":\"Test Ltd\",\"nbOfServerLicenses\":" + count
				+ ",\"users\":[{\"id\":0,\"name\":\"Administrator\",\"password\":\"secret\"}]}");
	}

	@Test
	public void startLogsLicenceTierAndStartsImportDirThreads() throws Exception {
		// Logged during start for 15 licences.
		assertTrue(log().contains("License-SKU: Community1"));
		ImportDir programs = importDir("programs");
		assertNotNull(programs.getImportDirThread());
		// The task-scheduled import dir has no import dir thread, unlike programs, which has an
		// interval.
		assertEquals(null, importDir("scheduled").getImportDirThread());
	}

	@Test
	public void importDirRunsItsActionsOnFiles() throws Exception {
		File in = new File(home, "in/programs/doc1.txt");
		write(in, "hello");
		// Does not match the *.txt filter, so it must stay where it is.
		write(new File(home, "in/programs/other.dat"), "not matched");
		// Processed means copied to out by process.sh and then removed by deleteonsuccess.
		waitFor("file processed", () -> new File(home, "out/doc1.txt").isFile() && !in.exists());
		assertTrue(new File(home, "in/programs/other.dat").exists());

		ImportDir programs = importDir("programs");
		// The warn count rises once the warning LoggerTestAction has run.
		waitFor("warn counted", () -> programs.getWarnCount() > 0);
		// The action messages are read from the import dir's own log file, not the main one.
		String dirLog = importDirLog("programs");
		assertTrue(dirLog.contains("LoggerTest sending INFO message"));
		assertTrue(dirLog.contains("LoggerTest sending WARN message"));
	}

	@Test
	public void scheduledTaskRunsProgramAndBackup() throws Exception {
		// t1 repeats every two seconds, and its backup mapping copies src/a.txt to
		// backup/src/a.txt.
		waitFor("task program ran", () -> new File(home, "task.out").isFile());
		waitFor("backup copied", () -> new File(home, "backup/src/a.txt").isFile());
		// The finish time is non-null once the task scheduler has run the scheduled import dir.
		waitFor("scheduled import dir ran", () -> importDir("scheduled").getLastFinishTime() != null);
	}

	@Test
	public void environmentPlaceholderReachesActionParameter() throws Exception {
		// The 321 comes from sysEnvironment.json through the placeholder in the timeout parameter.
		waitFor("environment dir ran", () -> importDirLog("environment").contains("Sleeping for 321 msecs"));
	}

	@Test
	public void licenceTiersRefuseStart() throws Exception {
		// 7 enabled import dirs: 16 to 50 licences allow 6, above 100 a licence file is required
		setLicences(16);
		// Starting again on the running daemon re-checks the licences, and the refusal message
		// names the count of seven jobs.
		expectRefusal("Active import jobs (7) exceeding community license");
		setLicences(101);
		expectRefusal("Community edition is not applicable");
		// A licence file that is not a certificate does not lift the refusal above 100 licences.
		write(new File(home, "res/conf/ftp4elo.lic"), "not a certificate");
		expectRefusal("Community edition is not applicable");
		// Restores the count used at class start, because the daemon and its config are shared by
		// all tests.
		setLicences(15);
	}

	private static void expectRefusal(String message) {
		try {
			// The refusal must arrive as an exception whose message contains the expected reason;
			// returning normally fails the test.
			daemon.startInBackground();
			fail("start should be refused");
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains(message));
		}
	}

	/**
	 * Finds an import dir of the running configuration by alias; an unknown alias throws, so a
	 * misspelt name fails the test.
	 */
	private static ImportDir importDir(String alias) {
		for (ImportDir dir : daemon.getFtpConfig().importdirs())
			if (alias.equals(dir.getAlias()))
				return dir;
		throw new IllegalArgumentException(alias);
	}

	private static String log() throws IOException {
		return new String(Files.readAllBytes(new File(home, "logs/ftp4elo.log").toPath()), StandardCharsets.UTF_8);
	}

	/** The import dir's own log file below the log dir: <logdir>/<logger name>/<alias>.log */
	private static String importDirLog(String alias) {
		// Searches the whole log tree for alias.log, since the subfolder is named after the
		// logger. A missing file or a read error gives an empty string, so waitFor simply keeps
		// polling.
		try (Stream<java.nio.file.Path> files = Files.walk(new File(home, "logs").toPath())) {
			File f = files.map(java.nio.file.Path::toFile).filter(x -> x.getName().equals(alias + ".log")).findFirst().orElse(null);
			return f == null ? "" : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			return "";
		}
	}

	static void write(File f, String text) throws IOException {
		// Creates the parent folders first, so files can be written into a fresh home.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 300 tries at 100 ms intervals give each condition about 30 seconds.
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(100);
		}
		// assertFalse on true always fails, reporting what timed out.
		assertFalse("timed out waiting for: " + what, true);
	}
}
