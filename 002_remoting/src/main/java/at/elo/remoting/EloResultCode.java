/*
 * Three result levels that a remoting call's outcome can take.
 */
package at.elo.remoting;

public enum EloResultCode {

	/**
	 * Declaration order fixes the ordinals: Ok is 0, Warning 1, Error 2.
	 */
	Ok, Warning, Error;
	
}
