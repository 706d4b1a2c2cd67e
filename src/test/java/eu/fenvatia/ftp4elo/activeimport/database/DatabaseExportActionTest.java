/*
 * Tests DatabaseExportAction with two dirs on the home's SQLite data source exportdb: one exports
 * an orders query, the other queries a missing table. Each row becomes a meta file named by the id
 * column, and the last value of the bookmark column is saved. The broken query must leave its dir
 * empty and count no error.
 */
package eu.fenvatia.ftp4elo.activeimport.database;

import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.importDir;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.meta;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.read;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportHome;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

/** DatabaseExportAction: one meta file per row of a query on a data source, and a failing query. */
public class DatabaseExportActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rowsBecomeMetaFilesNamedByIdAndAFailingQueryIsOnlyLogged() throws Exception {
		File out = tmp.newFolder("dbexport"), bad = tmp.newFolder("dbbad");
		// The first dir sets both idcolumn and bookmarkcolumn to id. The second has only a query
		// that fails at run time.
		XMLImportHome h = new XMLImportHome(tmp.newFolder("home"),
				importDir("dbexport", out, DatabaseExportAction.class.getName(), "<datasource>exportdb</datasource>"
						+ "<sql>select id, customer, created from orders order by id</sql><idcolumn>id</idcolumn><bookmarkcolumn>id</bookmarkcolumn>")
						+ importDir("dbbad", bad, DatabaseExportAction.class.getName(), "<datasource>exportdb</datasource><sql>select * from nosuchtable</sql>"));
		long created = 1704465000000L; // the driver keeps dates as milliseconds
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + h.db); Statement st = c.createStatement()) {
			st.execute("create table orders (id integer, customer varchar(20), created date)");
			// Row 1 carries the date and row 2 a null date. Row 2's null must not stop its meta
			// file from being written.
			st.execute("insert into orders values (1, 'ACME', " + created + "), (2, 'Bolt', null)");
		}
		h.run(2);
		h.run(3);

		XMLMetaDocument first = meta(new File(out, "1.xml"));
		// The expected date uses the same pattern in the default time zone, so the check holds in
		// any zone: 1704465000000 ms becomes a 14-digit local timestamp.
		assertEquals("ACME|" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(created)), first.getMetaKey("customer") + "|" + first.getMetaKey("created"));
		assertEquals("Bolt", meta(new File(out, "2.xml")).getMetaKey("customer"));
		// _bookmark.txt holds the bookmark column of the last exported row, which is id 2 after
		// ordering by id.
		assertEquals("2", read(new File(out, "_bookmark.txt")));
		// Index 3 is the failing dir. Its error count stays 0 and it writes nothing, so the
		// failure is only logged.
		assertEquals(0, h.importDir(3).getErrorCount());
		assertEquals("[]", Arrays.toString(bad.list()));
	}
}
