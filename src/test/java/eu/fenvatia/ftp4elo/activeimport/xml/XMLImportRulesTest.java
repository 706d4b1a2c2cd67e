/*
 * Checks parts of the XML import one by one, plus a full run for error handling. Rule files are
 * loaded with XMLImportRuleDefinition and matched against metadata through a dictionary whose keys
 * are the meta names in braces; the meta file format is saved and read back; keywording is driven
 * step by step on a new repository entry through an XMLImportContext filled by hand; a JDBC data
 * service query fills the dictionary from an SQLite table; and a run over broken, waiting, stale
 * and incomplete meta files is checked for the error files it leaves behind.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.elo.ix.client.DocMaskC;
import de.elo.ix.client.EditInfoC;
import de.elo.ix.client.LockC;
import de.elo.ix.client.ObjKey;
import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXExpressionParser;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.ImportAction;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.parsers.ExpressionDictionary;

/**
 * Rule matching, the keywording transfer and the error-file branches of the XML import.
 */
public class XMLImportRulesTest {

	/**
	 * A fresh folder per test, also serving as the XMLImportHome root in the later tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Arguments alternate key and value: doc("class", "wabs") sets the key class to wabs.
	 */
	private static XMLMetaDocument doc(String... keyValues) {
		XMLMetaDocument d = new XMLMetaDocument();
		for (int i = 0; i < keyValues.length; i += 2)
			d.setMetaKey(keyValues[i], keyValues[i + 1]);
		return d;
	}

	/**
	 * Each meta entry goes into the dictionary as {key}, so rule expressions can refer to
	 * {amount}; the result is the matched rule's doc type, or null when no rule matches.
	 */
	private static String match(XMLImportRuleDefinition rdef, XMLMetaDocument d) throws Exception {
		ExpressionDictionary dic = new ExpressionDictionary();
		for (Map.Entry<String, Object> e : d.metadata().entrySet())
			dic.put("{" + e.getKey() + "}", e.getValue());
		XMLImportRule r = rdef.matchrule(d, dic);
		return r == null ? null : r.getDocType();
	}

	@Test
	public void rulesMatchByFieldInequalityOrExpressionAndASingleRuleWithoutMatchFieldTakesAll() throws Exception {
		File f = tmp.newFile("rules.xml");
		// Rule A compares a field with =, rule B starts with ! and holds an expression, rule C
		// uses the inequality <>, which has to be escaped inside XML.
		Files.write(f.toPath(), ("<importrules>"
				+ "<importrule><doctype>A</doctype><matchfield>Class=WABS</matchfield></importrule>"
				+ "<importrule><doctype>B</doctype><matchfield>!INT({amount}) &gt; 100</matchfield></importrule>"
				+ "<importrule><doctype>C</doctype><matchfield>class&lt;&gt;wabs</matchfield></importrule>"
				+ "</importrules>").getBytes(StandardCharsets.UTF_8));
		XMLImportRuleDefinition rdef = XMLImportRuleDefinition.fromXmlFile(f);
		// class wabs matches A against the mixed-case Class=WABS, even though amount 500 would
		// also satisfy B.
		assertEquals("A", match(rdef, doc("class", "wabs", "amount", "500")));
		// class X fails A, and INT of 500 is over 100, so B matches.
		assertEquals("B", match(rdef, doc("class", "X", "amount", "500")));
		// Amount 5 fails B, and class X differs from wabs, so C matches.
		assertEquals("C", match(rdef, doc("class", "X", "amount", "5")));
		// Without a class key neither A nor C match, and 5 is not over 100, so no rule is found.
		assertNull(match(rdef, doc("amount", "5")));
		File single = new File(System.getProperty("user.dir"), "res/conf/importrules.xml");
		// The shipped rules file must give Invoice for a document whose only key is unrelated to
		// any rule.
		assertEquals("Invoice", match(XMLImportRuleDefinition.fromXmlFile(single), doc("anything", "1")));
		// An XML comment before the root element is accepted, and a lone rule without a match
		// field still matches.
		Files.write(f.toPath(), "<!-- rules may start with a comment --><importrules><importrule><doctype>A</doctype></importrule></importrules>"
				.getBytes(StandardCharsets.UTF_8));
		assertEquals("A", match(XMLImportRuleDefinition.fromXmlFile(f), doc("anything", "1")));
	}

	@Test
	public void metaFileFormatRoundTrips() throws Exception {
		File dir = tmp.newFolder("m");
		XMLMetaDocument d = doc("Customer", "ACME");
		// An array value, stored next to the plain string value.
		d.metadata().put("tags", new String[] { "a", "b" });
		d.setDocFile(new File[] { new File(dir, "scan.pdf") });
		d.setMaskId("Invoice");
		d.tables().newTable("pos").rows().newRow().setValue("art", "A1");
		File meta = new File(dir, "m.xml");
		d.saveTo(meta);
		// The saved meta file names the document only as scan.pdf, without the folder; reading it
		// back yields the full path next to the meta file again.
		assertTrue(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8).contains("<docfile>scan.pdf</docfile>"));
		XMLMetaDocument r = XMLMetaDocument.fromXmlFile(meta)[0];
		// Keys and table names are found regardless of case: customer, TAGS and POS reach entries
		// written as Customer, tags and pos.
		assertEquals("ACME", r.getMetaKey("customer"));
		// The String array comes back as one string in this joined form.
		assertEquals("¶¶a¶b", r.getMetaKey("TAGS"));
		assertEquals(new File(dir, "scan.pdf"), r.getDocFile()[0]);
		assertEquals("Invoice", r.getMaskId());
		assertEquals("A1", r.tables().get("POS").rows().get(0).getValue("art"));
		// The MD5 over the document is the same after the round trip, so nothing checked by it
		// changes when saving and loading.
		assertEquals(d.calcMD5(), r.calcMD5());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Two documents written to one stream read back as two; a null file is passed when reading
		// from a stream.
		XMLMetaDocument.saveTo(new XMLMetaDocument[] { d, doc("x", "1") }, bos);
		assertEquals(2, XMLMetaDocument.fromXmlFile(null, new ByteArrayInputStream(bos.toByteArray())).length);
	}

	@Test
	public void keywordingKeepsMaskFieldsAndFileNameAndSetsTheMetaMD5() throws Exception {
		XMLImportHome h = new XMLImportHome(tmp.getRoot());
		ELOIXConfig cfg = new ELOIXConfig();
		// The test home provides a local repository, reached through its URI with a fixed user.
		cfg.setRepositoryUrl(h.repo.toURI().toString());
		cfg.setUserName("Administrator");
		cfg.setPassword("elo");
		ELOIXWrapper w = new ELOIXWrapper(cfg);
		w.checkConnection();
		XMLImportAction action = new XMLImportAction();
		action.initLogger();
		XMLImportContext ctx = new XMLImportContext();
		ctx.IXWrapper = w;
		ctx.ExpressionParser = new ELOIXExpressionParser(w);
		ctx.ImportRule = new XMLImportRule();
		ctx.Dic = new ExpressionDictionary();
		ctx.MetaDocument = doc("customer", "ACME", "invno", "4711");
		ctx.MetaDocument.setExternalDate("20240105");
		// Creates an unsaved entry with mask Invoice under parent "0"; the mask is checked out as
		// well so fields can be resolved by name.
		ctx.EditInfo = w.getIx().ix().createDoc("0", "Invoice", null, EditInfoC.mbSordDocAtt);
		ctx.Sord = ctx.EditInfo.getSord();
		ctx.DocMask = w.getIx().ix().checkoutDocMask("Invoice", DocMaskC.mbAll, LockC.NO);
		// meta mappings: a plain key name and a field the mask lacks; the meta MD5 goes to AMOUNT
		XMLMetaMapping m = new XMLMetaMapping();
		m.setSource("customer");
		m.setDestination("CUSTOMER");
		ctx.ImportRule.metamappings().add(m);
		XMLMetaMapping unknown = new XMLMetaMapping();
		unknown.setSource("{invno}");
		unknown.setDestination("NOFIELD");
		ctx.ImportRule.metamappings().add(unknown);
		ctx.ImportRule.setCalcMetaMD5(true);
		ctx.ImportRule.setMetaMD5FieldName("AMOUNT");
		// The short name is an expression over the dictionary, which is why {invno} is put into
		// the dictionary next, not only into the meta document.
		ctx.ImportRule.setShortName("'Invoice ' + {invno}");
		ctx.Dic.put("{invno}", "4711");
		action.processMetaMappings(ctx);
		// The file-name key is added by hand with id -1; after the transfer it must carry id 51.
		ObjKey fname = new ObjKey();
		fname.setId(-1);
		fname.setName("ELO_FNAME");
		fname.setData(new String[] { "scan.pdf" });
		ObjKey[] withName = Arrays.copyOf(ctx.Sord.getObjKeys(), ctx.Sord.getObjKeys().length + 1);
		withName[withName.length - 1] = fname;
		ctx.Sord.setObjKeys(withName);
		action.transferKeywording(ctx, ctx.IndexVals, ctx.Sord, ctx.DocMask);
		action.transferBasicKeywording(ctx);
		Map<String, String> keys = new HashMap<String, String>();
		for (ObjKey k : ctx.Sord.getObjKeys())
			keys.put(k.getName() + "#" + k.getId(), k.getData() == null || k.getData().length == 0 ? "" : k.getData()[0]);
		assertEquals("ACME", keys.get("CUSTOMER#0"));
		assertEquals(ctx.MetaDocument.calcMD5(), keys.get("AMOUNT#2"));
		// The MD5 is written as 32 hexadecimal characters.
		assertEquals(32, keys.get("AMOUNT#2").length());
		assertEquals("scan.pdf", keys.get("ELO_FNAME#51"));
		// A mapping to a field the mask lacks writes no key at all.
		assertFalse(keys.keySet().stream().anyMatch(k -> k.startsWith("NOFIELD")));
		assertEquals("Invoice 4711", ctx.Sord.getName());
		assertTrue(ctx.Sord.getXDateIso().startsWith("20240105"));
		// a plain (non-expression) source reads the meta key, also without a meta mapping (business objects)
		Method single = XMLImportAction.class.getDeclaredMethod("evalSingleVal", String.class, XMLImportContext.class, XMLMetaMapping.class,
				eu.fenvatia.ftp4elo.activeimport.xml.simulation.SimulationItem.class);
		// evalSingleVal is private, so it is reached by reflection; the null arguments stand for
		// no meta mapping and no simulation item.
		single.setAccessible(true);
		assertEquals("ACME", single.invoke(action, "customer", ctx, null, null));
	}

	@Test
	public void jdbcDataServiceLooksUpByAQuotedMetaValue() throws Exception {
		XMLImportHome h = new XMLImportHome(tmp.getRoot());
		// The SQLite file of the test home; the apostrophe in the name is doubled inside the SQL
		// literal.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + h.db); Statement st = c.createStatement()) {
			st.execute("create table customers (no integer, name varchar(40))");
			st.execute("insert into customers values (7, 'O''Brien')");
		}
		ELOFtpGlobals.getQueriesDir().mkdirs();
		// The query file sits in the queries folder and puts {customer} inside quotes, so a value
		// with an apostrophe only finds its row if the substitution keeps the quoting intact.
		Files.write(new File(ELOFtpGlobals.getQueriesDir(), "customer.sql").toPath(),
				"select no from customers where name = '{customer}'".getBytes(StandardCharsets.UTF_8));
		XMLDataServiceParameter query = new XMLDataServiceParameter();
		query.setName("query");
		query.setValue("customer.sql");
		XMLImportContext ctx = new XMLImportContext();
		ctx.ImportRule = new XMLImportRule();
		ctx.ImportRule.setDataServiceSettings(new XMLDataServiceSettings());
		ctx.ImportRule.getDataServiceSettings().setUseDataService(true);
		ctx.ImportRule.getDataServiceSettings().setServiceType(DataServiceType.JDBC);
		// The data source id selects the database to query; exportdb is expected to resolve to the
		// test home's SQLite file.
		ctx.ImportRule.getDataServiceSettings().setDataSourceId("exportdb");
		ctx.ImportRule.getDataServiceSettings().getParameters().add(query);
		ctx.DataServiceURL = "jdbc";
		ctx.Dic = new ExpressionDictionary();
		ctx.Dic.put("{customer}", "O'Brien");
		ctx.MetaDocument = doc("customer", "O'Brien");
		XMLImportAction action = new XMLImportAction();
		action.initLogger();
		try {
			action.processDataServiceSettings(ctx);
			// The result column no lands in the dictionary as {no}, holding the integer 7 of the
			// matching row.
			assertEquals(7, ctx.Dic.get("{no}"));
		} finally {
			// Closing the context in finally releases the data service connection even when the
			// assertion fails.
			ctx.close();
		}
	}

	@Test
	public void errorFilesForBadMetaFilesMissingDocumentsAndRuleErrorNames() throws Exception {
		XMLImportHome h = new XMLImportHome(tmp.getRoot());
		// The rule derives the document file from the meta file name (.xml becomes .pdf), names
		// error files failed_ plus the meta file name, and throws when the customer folder value
		// is empty.
		Files.write(new File(h.conf, "errrules.xml").toPath(), ("<importrules><importrule><doctype>Invoice</doctype>"
				+ "<docfilename>REPLACE({$MetaFileName}, '.xml', '.pdf')</docfilename>"
				+ "<errfilename>'failed_' + {$MetaFileName}</errfilename>"
				+ "<structuretree><element emptyfolderbehavior=\"ThrowError\"><value>{customer}</value></element></structuretree>"
				+ "</importrule></importrules>").getBytes(StandardCharsets.UTF_8));
		ImportDir dir = h.importDir(0);
		ImportAction action = dir.actions().get(0);
		action.parameters().put("importrulesfile", "errrules.xml");
		// A meta file whose document is still missing after 3600 seconds is treated as failed
		// instead of waiting.
		action.parameters().put("maxfileage", "3600");
		// A truncated meta file, and an .err file of that name already exists, so the new error
		// file has to take another name.
		Files.write(new File(h.in, "broken.xml").toPath(), "<metadocuments><metadocument>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(h.in, "broken.xml.err").toPath(), new byte[0]);
		String noDoc = "<metadocument><metadata><key name=\"customer\">ACME</key></metadata></metadocument>";
		// waiting.xml has no PDF yet but is new, so it must stay in place.
		Files.write(new File(h.in, "waiting.xml").toPath(), noDoc.getBytes(StandardCharsets.UTF_8));
		File old = new File(h.in, "old.xml");
		Files.write(old.toPath(), noDoc.getBytes(StandardCharsets.UTF_8));
		// Two hours old, which is past the 3600-second limit, so it is expected as
		// failed_old.xml.errmissing.
		old.setLastModified(System.currentTimeMillis() - 7200 * 1000L);
		// nocust has its PDF but no customer key, so the structure element is empty and ThrowError
		// makes the import fail; the PDF itself stays in the folder.
		Files.write(new File(h.in, "nocust.xml").toPath(), "<metadocument><metadata/></metadocument>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(h.in, "nocust.pdf").toPath(), new byte[] { 1 });
		h.run(0);
		String[] names = h.in.list();
		// The listing is passed as the assertion message so a failure shows what the folder held.
		assertTrue(Arrays.toString(names), Arrays.stream(names).anyMatch(n -> n.startsWith("broken.xml.err_")));
		assertTrue(new File(h.in, "waiting.xml").isFile());
		assertTrue(new File(h.in, "failed_old.xml.errmissing").isFile());
		assertTrue(new File(h.in, "failed_nocust.xml.err").isFile());
		assertTrue(new File(h.in, "nocust.pdf").isFile());
		assertEquals(4, dir.getErrorCount());
	}
}
