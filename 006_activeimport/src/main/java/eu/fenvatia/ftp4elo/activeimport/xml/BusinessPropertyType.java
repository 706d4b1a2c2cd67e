package eu.fenvatia.ftp4elo.activeimport.xml;

/*
 * Types of business properties
 */
public enum BusinessPropertyType
{
	/**
	 * The constant names shadow java.lang.Integer and String inside this enum.
	 */
	Integer,
	Date,
	Decimal,
	String,
	StringList
}
