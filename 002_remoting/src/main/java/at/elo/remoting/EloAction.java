/*
 * A mutable holder for a single action on repository objects: the action kind, the source and
 * destination object IDs, string parameters and a ruleset name, along with a result string and a
 * result code that are filled in afterwards.
 */
package at.elo.remoting;

public class EloAction {

	/**
	 * New instances start with actionType Invalid and resultCode Ok, and every other field starts
	 * as null.
	 */
	private EloActionType actionType = EloActionType.Invalid;
	private String sourceObjectID = null;
	private String destinationObjectID = null;
	/**
	 * The setter stores the caller's array reference and the getter returns that same reference,
	 * so a change to the array after setting it shows through here.
	 */
	private String[] parameters = null;
	private String rulesetName = null;
	private String resultString = null;
	private EloResultCode resultCode = EloResultCode.Ok;

	public String getSourceObjectID() {
		return sourceObjectID;
	}

	public void setSourceObjectID(String sourceObjectID) {
		this.sourceObjectID = sourceObjectID;
	}

	public String getDestinationObjectID() {
		return destinationObjectID;
	}

	public void setDestinationObjectID(String destinationObjectID) {
		this.destinationObjectID = destinationObjectID;
	}

	public EloActionType getActionType() {
		return actionType;
	}

	public void setActionType(EloActionType actionType) {
		this.actionType = actionType;
	}

	public String getResultString() {
		return resultString;
	}

	public void setResultString(String resultString) {
		this.resultString = resultString;
	}

	public EloResultCode getResultCode() {
		return resultCode;
	}

	public void setResultCode(EloResultCode resultCode) {
		this.resultCode = resultCode;
	}

	public String[] getParameters() {
		return parameters;
	}

	public void setParameters(String[] parameters) {
		this.parameters = parameters;
	}

	public String getRulesetName() {
		return rulesetName;
	}

	public void setRulesetName(String rulesetName) {
		this.rulesetName = rulesetName;
	}

}
