/*
 * Empty class with no fields or methods.
 */
package at.elo.remoting;

public class EloWorkflowAction
{
	
	
	
}
