/*
 * Tests the expression parser that adds functions from expression scripts and runs event scripts
 * on top of the base parser, and the repository functions it reaches through the IX wrapper. The
 * first two tests pass a null wrapper. The third opens a wrapper whose repository URL points at a
 * temporary directory.
 */
package eu.fenvatia.elo.easyapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import eu.fenvatia.parsers.ExpressionDictionary;

public class ELOIXExpressionParserTest {

	private static final Logger logger = LoggerFactory.getLogger(ELOIXExpressionParserTest.class);

	@Test
	public void expressionScriptsAddFunctions() throws Exception {
		ELOIXExpressionParser p = new ELOIXExpressionParser(null);
		// upper is defined here as well, yet UPPER(...) below yields A+B, so a built-in function
		// with the same name wins over the script one.
		p.addScriptCode("function Net(gross, rate) { return Math.round(gross / (1 + rate / 100)); }\n"
				+ "function parts(s) { return s.split('-'); }\n"
				+ "function due() { return new Date(2024, 0, 31); }\n"
				+ "function upper(s) { return 'not the built-in'; }");
		ExpressionDictionary dic = new ExpressionDictionary();
		dic.put("{gross}", "119");
		// names ignore case, whole numbers come back as Integer, arrays and dates as Java values
		assertEquals(100, p.eval("!NET({gross}, 19)", dic));
		assertEquals("A+B", p.eval("UPPER(JOIN(parts('a-b'), '+'))", dic));
		assertArrayEquals(new String[] { "x", "y" }, (String[]) p.eval("!parts('x-y')", dic));
		// Month 0 is January for a script Date, so the formatted month comes out as 01.
		assertEquals("2024-01-31", p.eval("FORMAT(due(), 'yyyy-MM-dd')", dic));
		// A call to a name that neither a built-in nor a script defines must fail with
		// ParseException in this parser.
		try {
			p.eval("!unknownFn(1)", dic);
			fail("unknown function");
		} catch (ParseException ex) {
		}
		// the base parser does not know them
		assertEquals("parts('a')", new eu.fenvatia.parsers.ExpressionParser().eval("parts('a')", dic));
	}

	@Test
	public void eventScriptFunctionsGetTheirParameter() throws Exception {
		ELOIXExpressionParser p = new ELOIXExpressionParser(null);
		// no script: events are ignored
		p.callEventMethod("sessionStart", null, logger);
		// Calling an event before any script is loaded must not create a script.
		assertNull(p.getScript());

		List<String> calls = new ArrayList<String>();
		// session is set before addScript and ctx after it; both are seen when the events run, so
		// variables may be set in either order.
		p.setScriptVariable("session", "S1");
		p.addScript("/* events */\r\nfunction sessionStart() { ctx.add('start ' + session); }\n"
				+ "function afterCreateUpdateStructure(eleCtx) { ctx.add(eleCtx + ' ' + typeof log.info); }\n"
				+ "function beforeProcessStructures() { throw 'stop'; }");
		p.setScriptVariable("ctx", calls);
		p.callEventMethod("sessionStart", null, logger);
		// The second argument arrives as the function's parameter, and log inside the script has
		// an info function.
		p.callEventMethod("afterCreateUpdateStructure", "ele1", logger);
		// The script has no afterProcessStructures function, so this call adds nothing to calls.
		p.callEventMethod("afterProcessStructures", null, logger);
		assertEquals(Arrays.asList("start S1", "ele1 function"), calls);
		try {
			// A value thrown by the script surfaces as IllegalStateException.
			p.callEventMethod("beforeProcessStructures", null, logger);
			fail("script error");
		} catch (IllegalStateException ex) {
		}
		// After close no event function runs any more, so calls still holds its two entries.
		p.close();
		p.callEventMethod("sessionStart", null, logger);
		assertEquals(2, calls.size());
	}

	@Test
	public void repositoryFunctionsUseTheIxWrapper() throws Exception {
		File repo = Files.createTempDirectory("eloix").toFile();
		ELOIXConfig cfg = new ELOIXConfig();
		cfg.setRepositoryUrl(repo.toURI().toString());
		cfg.setUserName("Administrator");
		cfg.setPassword("");
		ELOIXWrapper wrapper = new ELOIXWrapper(cfg);
		wrapper.checkConnection();
		try {
			ELOIXExpressionParser p = new ELOIXExpressionParser(wrapper);
			ExpressionDictionary dic = new ExpressionDictionary();
			dic.put("<user>", "administrator");
			// USERID resolves the dictionary's <user> value to id 0; an unknown name yields -1 and
			// FINDSORD with no hit yields an empty string.
			assertEquals(0, p.eval("!USERID(<user>)", dic));
			assertEquals(-1, p.eval("!userid('nobody')", dic));
			assertEquals("", p.eval("!FINDSORD('INVOICE', '4711')", dic));
		} finally {
			// logout runs in finally so the session ends even when an assertion fails.
			wrapper.logout();
		}
	}
}
