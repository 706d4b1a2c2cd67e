/*
 * Plain bean for one ACL entry; the structure generator adds it to a new folder only when its
 * condition holds and the evaluated user or group is non-blank.
 */
package eu.fenvatia.elo.easyapi;

/**
 * One ACL entry of a structure element; it applies only when its condition holds.
 */
public class ELOStructureElementAclItem {

	/**
	 * Null or blank means the entry always applies; otherwise it is an expression converted to a
	 * boolean.
	 */
	private String condition = null;
	/**
	 * An expression evaluated against the dictionary, not a literal name.
	 */
	private String userOrGroupId = null;
	/**
	 * Passed unevaluated, with the evaluated name, to toAclItem.
	 */
	private String rights = null;
	private String itemType = null;

	public ELOStructureElementAclItem() {
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getUserOrGroupId() {
		return userOrGroupId;
	}

	public void setUserOrGroupId(String userOrGroupId) {
		this.userOrGroupId = userOrGroupId;
	}

	public String getRights() {
		return rights;
	}

	public void setRights(String rights) {
		this.rights = rights;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
}
