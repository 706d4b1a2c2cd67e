package eu.fenvatia.datagateway.tests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** Runs the first commit's TestAll (under src/main/java, so surefire does not find it by itself). */
@RunWith(Suite.class)
@Suite.SuiteClasses(TestAll.class)
public class TestAllSuite {
}
