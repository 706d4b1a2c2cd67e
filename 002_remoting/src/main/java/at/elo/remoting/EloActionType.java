/*
 * Lists the kinds of action an EloAction carries; Invalid is the default value.
 */
package at.elo.remoting;

public enum EloActionType {
	Invalid, MoveObject, CreateReference, Delete, AutomationServices

}
