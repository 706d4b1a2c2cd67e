/*
 * Principal kinds; Any is the default in EloUserInfo.
 */
package at.elo.remoting;

public enum EloUserType
{
	Any, 
	User,
	Group
}
