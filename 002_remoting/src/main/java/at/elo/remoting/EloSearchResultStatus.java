/*
 * Search outcome; EloServiceFakeImpl returns MoreResults after First, Finished otherwise.
 */
package at.elo.remoting;

public enum EloSearchResultStatus {
	NoResults,
	MoreResults, 
	Finished;
}
