package eu.fenvatia.ftp4elo.activeimport.xml;

/**
 * Replaces the user of one workflow node; the fail user is taken when the user does not exist.
 */
public class XMLWorkflowChange {
	/**
	 * A primitive, so an unset node id cannot be told apart from node 0.
	 */
	private int nodeId;
	private String user;
	private String failUser;

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getFailUser() {
		return failUser;
	}

	public void setFailUser(String failUser) {
		this.failUser = failUser;
	}
}
