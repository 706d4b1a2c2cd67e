package eu.fenvatia.elo.easyapi.plugins.parameters;

/**
 * Request for the IX plug-in to carry the document versions of one object over to another.
 */
public class UpdateDocVersionParameters {

	/**
	 * Both stay null until set: the object whose versions are carried over, then the one that
	 * receives them.
	 */
	private String objectId = null;
	private String newObjectId = null;

	public UpdateDocVersionParameters() {
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getNewObjectId() {
		return newObjectId;
	}

	public void setNewObjectId(String newObjectId) {
		this.newObjectId = newObjectId;
	}
}
