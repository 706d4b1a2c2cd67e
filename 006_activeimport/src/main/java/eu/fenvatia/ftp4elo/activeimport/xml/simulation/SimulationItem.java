package eu.fenvatia.ftp4elo.activeimport.xml.simulation;

/**
 * A value the simulation computed, with the expression it came from. An exception sets the status
 * to Error; a mapping skipped by its condition gets the status Warning.
 */
public class SimulationItem extends SimulationStatusItem {
	private Object value;
	private String expression;
	private Exception exception;
	private boolean skipByCondition = false;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
		// Passing null leaves the status as it is; it does not reset it to OK.
		if (exception != null)
			status = SimulationStatus.Error;
	}

	public boolean isSkipByCondition() {
		return skipByCondition;
	}

	public void setSkipByCondition(boolean skipByCondition) {
		this.skipByCondition = skipByCondition;
		// Only OK is lowered to Warning, so an Error is never overwritten. Clearing the flag keeps
		// a Warning already set.
		if (skipByCondition && status == SimulationStatus.OK)
			status = SimulationStatus.Warning;
	}
}
