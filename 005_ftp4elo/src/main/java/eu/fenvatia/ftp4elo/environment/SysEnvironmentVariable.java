/*
 * One configured variable as read from sysEnvironment.json: a name and an untyped value, plus
 * flags and a rank. SysEnvironment uses the flags to decide registration and the rank to set
 * processing order.
 */
package eu.fenvatia.ftp4elo.environment;

public class SysEnvironmentVariable implements Comparable<SysEnvironmentVariable>
{
	/**
	 * A comma-separated stage list. SysEnvironment treats the last entry as the production stage.
	 */
	public static final String DDI_STAGENAMES_VAR = "DDI.StageNames"; 
	public static final String DDI_CURRENT_STAGE_VAR = "DDI.StageName";
	public static final String DDI_CONFIGDIR_VAR = "DDI.ConfigDir";
	public static final String DDI_HOMEDIR_VAR = "DDI.HomeDir";

	/**
	 * null lets SysEnvironment decide registration from the encrypted flag and the value prefix.
	 */
	private Boolean asVariable = null;
	private Boolean encrypted = null;
	private Boolean required = null;
	private String name = null;
	private Object value = null;
	private Integer rank = null;
	
	public Boolean getAsVariable() {
		return asVariable;
	}
	public void setAsVariable(Boolean asVariable) {
		this.asVariable = asVariable;
	}
	public Boolean getEncrypted() {
		return encrypted;
	}
	public void setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
	}
	public Boolean getRequired() {
		return required;
	}
	public void setRequired(Boolean required) {
		this.required = required;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Orders by rank, with null counted as 0, then by name ignoring case. When ranks tie, a null
	 * name throws NullPointerException.
	 */
	@Override
	public int compareTo(SysEnvironmentVariable other) 
	{
		Integer otherRank = other.getRank() != null ? other.getRank() : 0;
		Integer ownRank = this.getRank() != null ? this.getRank() : 0;
		
		int ret = 0;
		
		ret = ownRank.compareTo(otherRank);
		
		if (ret == 0)
			ret = this.getName().compareToIgnoreCase(other.getName());
		
		return ret;
	}
	
	public Integer getRank() {
		return rank;
	}
	public void setRank(Integer rank) {
		this.rank = rank;
	}
}
