/*
 * Paging step of a search; EloServiceFakeImpl treats all but First alike.
 */
package at.elo.remoting;

public enum EloSearchAction {
	First,
	Next,
	Previous,
	Destroy;
}
