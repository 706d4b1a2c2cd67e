package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * Keywording helper for SAP imports, handed to scripts through the import context
 * (ctx.SAPKeywording). It only keeps its context: no caller uses more.
 */
public class SAPKeywordingBuilder {
	/**
	 * Final: a builder stays bound to one import context for its whole life.
	 */
	private final XMLImportContext ctx;

	public SAPKeywordingBuilder(XMLImportContext ctx) {
		this.ctx = ctx;
	}

	public XMLImportContext getContext() {
		return ctx;
	}
}
