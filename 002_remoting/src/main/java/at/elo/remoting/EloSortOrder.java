/*
 * Sort orders: default, manual, by insert or external date, or alphabetic, each with an inverted
 * form.
 */
package at.elo.remoting;

public enum EloSortOrder
{
	Default,
	Manual,
	
	InsertDate,
	ExternalDate,
	
	InsertDateInverted,
	ExternalDateInverted,
	
	Alphabetic,
	AlphabeticInverted	
}
