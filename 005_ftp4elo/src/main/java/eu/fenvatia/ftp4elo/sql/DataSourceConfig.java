package eu.fenvatia.ftp4elo.sql;

import eu.fenvatia.elo.easyapi.ELOJdbcConfig;

/**
 * Einstellungen fuer Datenquelle mit Erweiterungen fuer Quellen, bei denen die Inhalte ueber einen SQL Kommando importiert werden sollen
 *
 */
public class DataSourceConfig extends ELOJdbcConfig {
	/**
	 * optionale Bezeichnung fuer die Datenquelle
	 */
	private String name = null;

	/**
	 * Optionale Angabe des Character, mit dem Tabellennamen eingeschlossen werden muessen
	 */
	private String quotePrefix = null;

	/**
	 * Optionale Angabe des Character, mit dem Tabellennamen abgeschlossen werden muessen
	 */
	private String quoteSuffix = null;

	private String language = null;

	/**
	 * optional kann nach der Verbindung mit der Datenquelle ein Script ausgefuehrt werden
	 */
	private String initSqlScript = null;

	/**
	 * Generiert einen Tabellennamen mit den eingestellten Quote-Zeichen
	 *
	 * @param tableName
	 * @return formatierter Tabellenname
	 */
	public String escapeTableName( final String tableName ) {
		// Builds prefix + name + suffix, e.g. with a SQL Server driver "Orders" becomes
		// "[Orders]", otherwise it stays "Orders".
		String ret = "";
		// getQuotePrefix never returns null, so length() is safe here.
		if( getQuotePrefix().length() > 0 ) {
			ret += getQuotePrefix();
		}

		ret += tableName;

		if( getQuoteSuffix().length() > 0 ) {
			ret += getQuoteSuffix();
		}

		return ret;
	}

	public String getName() {
		return name;
	}

	/**
	 * optionale Bezeichnung fuer die Datenquelle
	 */
	public void setName( final String name ) {
		this.name = name;
	}

	/**
	 * Optionale Angabe des Character, mit dem Tabellennamen eingeschlossen werden muessen
	 */
	public String getQuotePrefix() {
		// A null or empty setting falls back to "[" when the driver name contains "sqlserver" in
		// any case, else to "". Setting "" therefore cannot remove the brackets for SQL Server.
		String ret = this.quotePrefix;
		if( ret == null || ret.length() == 0 ) {
			if( this.getDriverName() != null && this.getDriverName().toLowerCase().contains( "sqlserver" ) ) {
				ret = "[";
			} else {
				ret = "";
			}
		}

		return ret;
	}

	public void setQuotePrefix( final String quotes ) {
		this.quotePrefix = quotes;
	}

	/**
	 * Optionale Angabe des Character, mit dem Tabellennamen abgeschlossen werden muessen
	 */
	public String getQuoteSuffix() {
		// Same fallback as the prefix, with "]" for SQL Server drivers.
		String ret = this.quoteSuffix;
		if( ret == null || ret.length() == 0 ) {
			if( this.getDriverName() != null && this.getDriverName().toLowerCase().contains( "sqlserver" ) ) {
				ret = "]";
			} else {
				ret = "";
			}
		}

		return ret;
	}

	public void setQuoteSuffix( final String quoteSuffix ) {
		this.quoteSuffix = quoteSuffix;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage( final String language ) {
		this.language = language;
	}

	/**
	 * optional kann nach der Verbindung mit der Datenquelle ein Script ausgefuehrt werden
	 */
	public String getInitSqlScript() {
		return initSqlScript;
	}

	public void setInitSqlScript( final String initSqlScript ) {
		this.initSqlScript = initSqlScript;
	}
}
