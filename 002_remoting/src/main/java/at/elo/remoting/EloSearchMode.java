/*
 * Search modes; EloSearchDataHolder starts with Default.
 */
package at.elo.remoting;

public enum EloSearchMode {
	Default,
	And,
	Or,
	OneTerm;
}
