package at.elo.remoting;

/**
 * Constants for the date fields in an EloObject.
 */
public enum EloDateField {
	/**
	 * Reordering these constants changes the values of ordinal() and values().
	 */
	Default, InsertDate, ExternalDate, DeletionDate, Timestamp
}
