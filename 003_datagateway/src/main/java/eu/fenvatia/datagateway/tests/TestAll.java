/*
 * JUnit tests that exercise request parsing, loading workspaces and configs from a directory, and
 * building SQL from queries. They print results to standard output and make no assertions, so they
 * fail only on an exception. The tests share no state.
 */
package eu.fenvatia.datagateway.tests;

import eu.fenvatia.datagateway.Config;
import eu.fenvatia.datagateway.MainContext;
import eu.fenvatia.datagateway.Query;
import eu.fenvatia.datagateway.Workspace;
import eu.fenvatia.datagateway.requests.ExecQueryRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class TestAll {
    @Test
    public void testExecQueryRequest() {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("workspace", "ddi");
        data.put("config", "RTH");
        data.put("query", "query");
        data.put("schemaObject", "true");
        // Each request field arrives as text, including the flag, passed here as the string
        // "true".
        ExecQueryRequest erq = new ExecQueryRequest(data);
        System.out.println(erq.getWorkspace());
        System.out.println(erq.isSchemaObject());
    }

    @Test
    public void testDDIConfig() throws Exception {
        // The checks run only when this local directory exists; otherwise the test prints a
        // message and still passes.
        File ddiConfigDir = new File("c:\\Testdaten\\FTP4ELO\\SampleConfigWithQueries");
        if(ddiConfigDir.isDirectory()) {
            MainContext mc = new MainContext(ddiConfigDir);
            // init is called before workspaces() is read, so the workspaces come from the
            // directory's contents.
            mc.init();
            if(mc.workspaces().size() > 0) {
                Workspace ws = mc.workspaces().get("ddi");
                String queryName = "Q_Test";
                System.out.println("Config-Count: " + ws.configs().size());
                System.out.println("Query-Count: " + ws.queries().size());
                Query query = ws.queries().get(queryName);
                ws.queries().getByAltName("jesus");
                if (query != null) {
                    HashMap<String, String[]> hm = new HashMap<String, String[]>();
                    hm.put("test", new String[]{ "teststring" });
                    // Each parameter name maps to an array of values; an empty list is passed as
                    // the third argument.
                    String sql = query.buildSql(hm, ws.configs().get("elo"), new ArrayList<String>());
                    System.out.println(sql);
                } else {
                    System.out.println("Query " + queryName + " not found");
                }
            }
            else {
                System.out.println("Cannot find any workspaces");
            }
        }
        else {
            System.out.println("Cannot find DDI config dir");
        }
    }

    @Test
    public void testQuery() {
        String sql = "SELECT * FROM [%IDX1%$Test] WHERE x = '%IDX2%'";
        Config config = new Config();
        Query query = new Query();
        // Quoting is turned off on the config before the SQL is built, so the printed result
        // depends on this setting.
        config.setAddQuotes(false);
        query.setSql(sql);
        String[] paramNames = query.getParamNames();
        HashMap<String, String[]> hmParams = new HashMap<String, String[]>();
        // Each parameter name gets one value, "TEST" followed by its index: the first name gets
        // TEST0, the second TEST1.
        for(int i = 0; i < paramNames.length; i++) {
            hmParams.put(paramNames[i], new String[]{ "TEST" + i});
        }
        String finalSql = query.buildSql(hmParams, config, new ArrayList<String>());
        System.out.println(finalSql);
    }
}
