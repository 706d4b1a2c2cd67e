/*
 * Bean wrapping an EloUserInfo array; users is null when built with the no-argument constructor.
 */
package at.elo.remoting;

public class EloUserInfoHolder
{
	private EloUserInfo[] users;
	
	public EloUserInfoHolder(){}
	
	public EloUserInfoHolder(EloUserInfo[] users){
		this.users = users;
	}

	public EloUserInfo[] getUsers()
	{
		return users;
	}

	public void setUsers(EloUserInfo[] users)
	{
		this.users = users;
	}
	
	
}
