package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;

/** Small helpers for the tests of the import actions that work on local files. */
public class LocalJobs {

	/** An importdir element of server.xml with one action; params are its parameter elements as XML. */
	public static String importDir(String alias, File path, String className, String params) {
		// Values go in unescaped, so alias, path and params must already be valid XML text.
		return "<importdir><alias>" + alias + "</alias><path>" + path + "</path><interval>30</interval><actions><action><classname>"
				+ className + "</classname>" + params + "</action></actions></importdir>";
	}

	/**
	 * Writes text as UTF-8 and overwrites an existing file. Missing parent folders are created, so
	 * names like "sub/c.txt" work.
	 */
	public static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The single entry of a meta file. */
	public static XMLMetaDocument meta(File f) throws Exception {
		XMLMetaDocument[] docs = XMLMetaDocument.fromXmlFile(f);
		// Zero or several entries fail the test, naming the file and the count.
		if (docs.length != 1)
			throw new AssertionError(f + " has " + docs.length + " entries");
		return docs[0];
	}
}
