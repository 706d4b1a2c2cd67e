/*
 * Mutable bean describing one user or group by name, NT name, GUID, numeric id, memberOfIdList and
 * EloUserType.
 */
package at.elo.remoting;

public class EloUserInfo
{
	private String name = null;
	private String ntName = null;
	private String guid = null;
	/**
	 * Stays -1 until setId is called.
	 */
	private int id = -1;
	/**
	 * Null until set; the getter returns the stored array itself.
	 */
	private String[] memberOfIdList = null;
	/**
	 * Defaults to Any until setType is called.
	 */
	private EloUserType type = EloUserType.Any;
	
	public EloUserInfo()
	{
		
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getNtName()
	{
		return ntName;
	}

	public void setNtName(String ntName)
	{
		this.ntName = ntName;
	}

	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String[] getMemberOfIdList()
	{
		return memberOfIdList;
	}

	public void setMemberOfIdList(String[] memberOfIdList)
	{
		this.memberOfIdList = memberOfIdList;
	}

	public EloUserType getType()
	{
		return type;
	}

	public void setType(EloUserType type)
	{
		this.type = type;
	}
	
	
}
