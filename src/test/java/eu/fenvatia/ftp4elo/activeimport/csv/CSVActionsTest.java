/*
 * Exercises two CSV actions through import dirs built by LocalJobs.importDir on an XMLImportHome.
 * One action turns semicolon-separated rows into meta files grouped by an index column. The other
 * inserts rows into a data-source table. Each test writes input files and runs the dir. It then
 * checks the output files, the table, and which inputs were consumed or renamed to .err.
 */
package eu.fenvatia.ftp4elo.activeimport.csv;

import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.importDir;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.meta;
import static eu.fenvatia.ftp4elo.activeimport.LocalJobs.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLImportHome;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

/** CSV2XMLConvertAction and CSVImportAction, run through their import dirs. */
public class CSVActionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void csvRowsBecomeMetaFilesGroupedByTheIndexColumn() throws Exception {
		File in = tmp.newFolder("csv2xml");
		// A header plus three rows: orders 1 (A1, B7) and 2 (C3) form two groups, so two meta
		// files are expected.
		write(in, "orders.csv", "order;article;qty\n1;A1;2\n1;B7;1\n2;C3;5\n");
		new XMLImportHome(tmp.newFolder("home"), importDir("csv2xml", in, CSV2XMLConvertAction.class.getName(),
				"<tablename>pos</tablename><tableindex>order</tableindex>")).run(2);

		// Files are numbered by group in input order: _0 for order 1, _1 for order 2. The first
		// row's columns become the meta keys. Every row of the group lands in the 'pos' table, so
		// row index 1 of that table is B7.
		XMLMetaDocument first = meta(new File(in, "orders.csv_0.xml"));
		assertEquals("1", first.getMetaKey("order"));
		assertEquals("A1", first.getMetaKey("article"));
		assertEquals(2, first.tables().get("pos").rows().size());
		assertEquals("B7", first.tables().get("pos").rows().get(1).keys().get("article"));
		assertEquals("C3", meta(new File(in, "orders.csv_1.xml")).getMetaKey("article"));
		assertFalse(new File(in, "orders.csv").exists());
	}

	@Test
	public void csvRowsGoIntoTheDataSourceTableAndAFailingFileBecomesErr() throws Exception {
		File in = tmp.newFolder("csvimport"), bad = tmp.newFolder("csvbad");
		write(in, "customers.csv", "no;name\n10;ACME\n11;Bolt\n");
		write(bad, "customers.csv", "no;name\n12;Cart\n");
		// '{no}' and '{name}' refer to CSV columns by header name. no is written with sqltype
		// numeric, while name has no sqltype.
		String mappings = "<tablename>customers</tablename><fieldmappings><field src=\"{no}\" dst=\"no\" sqltype=\"numeric\"/>"
				+ "<field src=\"{name}\" dst=\"name\"/></fieldmappings>";
		// Both dirs share the mapping and differ only in data source. exportdb is the home's
		// SQLite file h.db, and nosuchdb is not configured, so the second dir must fail.
		XMLImportHome h = new XMLImportHome(tmp.newFolder("home"),
				importDir("csvimport", in, CSVImportAction.class.getName(), "<datasource>exportdb</datasource>" + mappings)
						+ importDir("csvbad", bad, CSVImportAction.class.getName(), "<datasource>nosuchdb</datasource>" + mappings));
		// The table is created up front with no as its primary key. The duplicate-row step at the
		// end depends on that key.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + h.db)) {
			c.createStatement().execute("create table customers (no numeric primary key, name varchar(100))");
		}
		// Index 2 is csvimport and index 3 is csvbad, in the order the dirs were passed to the
		// constructor.
		h.run(2);
		h.run(3);

		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + h.db);
				ResultSet rs = c.createStatement().executeQuery("select no, name from customers order by no")) {
			while (rs.next())
				rows.add(rs.getInt(1) + "|" + rs.getString(2));
		}
		// Both rows arrive, ordered by no. The consumed CSV is deleted, while the one whose data
		// source is unknown is kept as customers.csv.err.
		assertEquals("[10|ACME, 11|Bolt]", rows.toString());
		assertFalse(new File(in, "customers.csv").exists());
		assertTrue(new File(bad, "customers.csv.err").isFile());

		// a row the table refuses (a customer number it holds) keeps the file as .err
		write(in, "customers.csv", "no;name\n11;Bolt\n");
		h.run(2);
		assertTrue(new File(in, "customers.csv.err").isFile());
	}
}
