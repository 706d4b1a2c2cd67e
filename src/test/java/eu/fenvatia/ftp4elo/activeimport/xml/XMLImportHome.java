package eu.fenvatia.ftp4elo.activeimport.xml;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.fenvatia.ftp4elo.ELOFtpConfig;
import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.ImportDirThreadImpl;

/**
 * An installation in a test folder, set up the way the daemon does it: conf/server.xml with the
 * import dirs "xmlimport" and "xmlexport" and the SQLite data source "exportdb", the shipped
 * import rules and the shipped stand-in repository config (res/ of the project).
 */
public class XMLImportHome {

	public final File home, conf, in, out, repo, db;
	public final ELOFtpConfig config;

	public XMLImportHome(File home) throws Exception {
		this(home, "");
	}

	/** As above, with further importdir elements (server.xml) after the two import dirs. */
	public XMLImportHome(File home, String importDirs) throws Exception {
		this.home = home;
		conf = mkdir("conf");
		in = mkdir("in");
		out = mkdir("out");
		repo = mkdir("eloix/ix-Archive");
		db = new File(home, "export.db");
		// res is resolved against the working directory, so tests must run from the project root.
		File res = new File(System.getProperty("user.dir"), "res");
		// Files.copy fails when the target exists, so home must be a fresh folder.
		Files.copy(new File(res, "conf/importrules.xml").toPath(), new File(conf, "importrules.xml").toPath());
		Files.copy(new File(res, "eloix/ix-Archive/config.json").toPath(), new File(repo, "config.json").toPath());
		// The repository URL is the file URI of repo.
		String xml = "<ftp4elo><repositories><elo><aliasname>main</aliasname><url>" + repo.toURI() + "</url>"
				+ "<username>Administrator</username><password>elo</password><enabled>true</enabled></elo></repositories>"
				+ "<import>"
				+ "<importdir><alias>xmlimport</alias><path>" + in + "</path><interval>30</interval><actions><action>"
				+ "<classname>eu.fenvatia.ftp4elo.activeimport.xml.XMLImportAction</classname>"
				+ "<importrulesfile>importrules.xml</importrulesfile><archivedir>archive</archivedir></action></actions></importdir>"
				+ "<importdir><alias>xmlexport</alias><path>" + out + "</path><interval>30</interval><actions><action>"
				+ "<classname>eu.fenvatia.ftp4elo.activeimport.xml.XMLExportAction</classname></action></actions></importdir>"
				+ importDirs + "</import>"
				+ "<datasources><datasource><name>exportdb</name><drivername>org.sqlite.JDBC</drivername>"
				+ "<jdbcurl>jdbc:sqlite:" + db + "</jdbcurl></datasource></datasources></ftp4elo>";
		File serverXml = new File(conf, "server.xml");
		Files.write(serverXml.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// These globals are static, so each new instance replaces the home of the previous one.
		ELOFtpGlobals.HomeDir = home;
		ELOFtpGlobals.ConfigDir = conf;
		new XMLImportAction().destroy(); // drops wrappers of repositories of earlier tests
		config = ELOFtpConfig.fromXmlFile(serverXml);
	}

	private File mkdir(String name) {
		File f = new File(home, name);
		f.mkdirs();
		return f;
	}

	/**
	 * The index follows the order of the importdir elements in server.xml.
	 */
	public ImportDir importDir(int index) {
		return config.importdirs().get(index);
	}

	/** Runs the actions of an import dir once, as its thread does. */
	public ImportDir run(int index) throws Exception {
		ImportDir dir = importDir(index);
		ImportDirThreadImpl.runActions(dir);
		return dir;
	}

	/** Writes a document file and a meta file for it into the import dir (null values are left out). */
	public File meta(String name, String customer, String invno, String amount, String note) throws Exception {
		Files.write(new File(in, name + ".pdf").toPath(), ("%PDF " + name).getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder("<metadocuments><metadocument><docfile>" + name + ".pdf</docfile><metadata>");
		String[][] keys = { { "customer", customer }, { "invno", invno }, { "amount", amount }, { "note", note } };
		for (String[] k : keys)
			if (k[1] != null)
				sb.append("<key name=\"" + k[0] + "\">" + k[1] + "</key>");
		File f = new File(in, name + ".xml");
		Files.write(f.toPath(), sb.append("</metadata></metadocument></metadocuments>").toString().getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** The stored objects (objects/*.json of the stand-in), in id order. */
	public List<JsonObject> objects() throws Exception {
		List<JsonObject> ret = new ArrayList<JsonObject>();
		File[] files = new File(repo, "objects").listFiles();
		if (files == null)
			return ret;
		// Files are sorted by number, so 10.json comes after 9.json. A name that is not a number
		// throws.
		java.util.Arrays.sort(files, (a, b) -> Integer.compare(id(a), id(b)));
		for (File f : files)
			try (Reader r = Files.newBufferedReader(f.toPath())) {
				ret.add(JsonParser.parseReader(r).getAsJsonObject());
			}
		return ret;
	}

	private static int id(File f) {
		return Integer.parseInt(f.getName().replace(".json", ""));
	}

	/** The stored object with this name. */
	public JsonObject object(String name) throws Exception {
		for (JsonObject o : objects())
			if (name.equals(o.getAsJsonObject("sord").get("name").getAsString()))
				return o;
		return null;
	}

	/** The stand-in repository's state beside the objects (repository.json: workflows, keywords, ...). */
	public JsonObject state() throws Exception {
		try (Reader r = Files.newBufferedReader(new File(repo, "repository.json").toPath())) {
			return JsonParser.parseReader(r).getAsJsonObject();
		}
	}

	/** The value of a mask field of a stored object. */
	public static String key(JsonObject o, String key) {
		for (com.google.gson.JsonElement k : o.getAsJsonObject("sord").getAsJsonArray("objKeys"))
			if (key.equals(k.getAsJsonObject().get("name").getAsString()))
				return k.getAsJsonObject().getAsJsonArray("data").get(0).getAsString();
		return null;
	}

	/** Rows of the export table, "invno|customer|amount|guid" each. */
	public List<String> exportRows() throws Exception {
		List<String> ret = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
				ResultSet rs = c.createStatement().executeQuery("select invno, customer, amount, guid from invoices order by invno")) {
			while (rs.next())
				ret.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
		}
		return ret;
	}
}
