/*
 * Checks that AutomationServiceAction, given a search on mask Invoice with CUSTOMER=ACME, passes
 * each object it finds to its XML-import sub-action. The sub-action's rules ask an in-process
 * ELOas server to run a ruleset script and write the result back. The test home first imports
 * three invoices. It then runs the automation dir and reads back the first 'objekte' map value of
 * each object.
 */
package eu.fenvatia.ftp4elo.activeimport.automationservice;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;

import de.elo.as.standin.ELOASStandInServer;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportHome;

/**
 * AutomationServiceAction against the ELO stand-in (index search for the objects) with the XML
 * import as sub-action, whose rule script asks the ELOas stand-in for the value it writes back.
 */
public class AutomationServiceActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void updatesTheFoundObjectsThroughTheSubAction() throws Exception {
		File rulesets = tmp.newFolder("asrules");
		// The ruleset returns param1 with a prefix. The expected values show that param1 arrives
		// as the object's name, so Invoice 4711 yields 'approved: Invoice 4711'.
		Files.write(new File(rulesets, "approve.js").toPath(), "'approved: ' + param1".getBytes(StandardCharsets.UTF_8));
		ELOASStandInServer as = new ELOASStandInServer(rulesets);
		// Port 0 lets the server bind any free port, and getBaseUrl() then reports it. That is why
		// the rules file is patched below. stop() in finally shuts the server down even when an
		// assertion fails.
		as.start(0);
		try {
			File auto = tmp.newFolder("automation");
			XMLImportHome h = new XMLImportHome(tmp.newFolder("home"), "<importdir><alias>automation</alias><path>" + auto
					+ "</path><interval>30</interval><actions><action><classname>" + AutomationServiceAction.class.getName()
					+ "</classname><importrulesfile>automationrules.xml</importrulesfile><searchquery><maskname>Invoice</maskname>"
					+ "<criteria><key name=\"CUSTOMER\" value=\"ACME\"/></criteria></searchquery></action></actions></importdir>");
			// The shipped rules file points at a fixed local ELOas address. Replacing it with the
			// running server's base URL makes the sub-action call this instance.
			String rules = new String(Files.readAllBytes(new File("res/conf/automationrules.xml").toPath()), StandardCharsets.UTF_8);
			Files.write(new File(h.conf, "automationrules.xml").toPath(),
					rules.replace("http://127.0.0.1:9095/as-Archive/as", as.getBaseUrl()).getBytes(StandardCharsets.UTF_8));
			// Two invoices for ACME and one for Bolt, each starting with 'open' as the value the
			// asserts read back later.
			h.meta("a", "ACME", "4711", "1250", "open");
			h.meta("b", "Bolt", "4712", "80", "open");
			h.meta("c", "ACME", "4713", "90", "open");
			// run(0) comes first, so the three invoices exist in the repository before the
			// automation dir searches for them.
			h.run(0);

			h.run(2);

			// Only 4711 and 4713 match CUSTOMER=ACME, so only they get the script's text. 4712
			// (Bolt) must keep 'open', which shows the search filtered instead of touching every
			// Invoice.
			assertEquals("approved: Invoice 4711", note(h.object("Invoice 4711")));
			assertEquals("approved: Invoice 4713", note(h.object("Invoice 4713")));
			assertEquals("open", note(h.object("Invoice 4712")));
		} finally {
			as.stop();
		}
	}

	/**
	 * Reads the value of the first entry in the object's 'objekte' map. A missing map or entry
	 * throws instead of returning null, so the test fails there.
	 */
	private static String note(JsonObject o) {
		return o.getAsJsonObject("maps").getAsJsonArray("objekte").get(0).getAsJsonObject().get("value").getAsString();
	}
}
