package eu.fenvatia.elo.easyapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import de.elo.as.standin.ELOASStandInServer;

public class ELOASScriptTest {

	@Test
	public void executeRuleRunsRulesetOnTheServer() throws Exception {
		File dir = Files.createTempDirectory("eloas").toFile();
		// The script joins its three parameters and the user id with '|', so each value shows in
		// its own slot.
		Files.write(new File(dir, "Echo.js").toPath(),
				"param1 + '|' + param2 + '|' + param3 + '|' + userId".getBytes(StandardCharsets.UTF_8));
		ELOASStandInServer server = new ELOASStandInServer(dir);
		int port = server.start(0);
		try {
			// the as URL derived from the IX URL reaches the server; parameters keep their numbers
			// and their text (encoding), empty ones are not sent
			ELOASScript script = new ELOASScript("http://127.0.0.1:" + port + "/ix-Archive/ix");
			assertEquals("Müller & Co||a=b?|7", script.executeRule("Echo", new String[] { "Müller & Co", "", "a=b?" }, "7"));
			try {
				script.executeRule("Missing", new String[0], "7");
				fail("unknown ruleset");
			} catch (IOException ex) {
				assertTrue(ex.getMessage(), ex.getMessage().contains("404"));
			}
			// the setting wins over the IX URL
			System.setProperty("eloas.url", server.getBaseUrl());
			// Nothing listens on port 1, so an answer can only come through eloas.url. Parameters
			// not given come back empty, and a null user id arrives as "null".
			assertEquals("x|||null", new ELOASScript("http://127.0.0.1:1/ix-Other/ix").executeRule("Echo", new String[] { "x" }, null));
		} finally {
			// System properties are JVM-wide, so this one is cleared even on failure to keep it
			// out of other tests.
			System.clearProperty("eloas.url");
			server.stop();
		}
	}
}
