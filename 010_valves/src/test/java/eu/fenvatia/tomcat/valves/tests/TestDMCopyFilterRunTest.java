package eu.fenvatia.tomcat.valves.tests;

import org.junit.Test;

/** Runs the first commit's TestDMCopyFilter program (under src/main/java): one readdoc1 request through the valve. */
public class TestDMCopyFilterRunTest {

	@Test
	public void runs() throws Exception {
		TestDMCopyFilter.main(new String[0]);
	}
}
