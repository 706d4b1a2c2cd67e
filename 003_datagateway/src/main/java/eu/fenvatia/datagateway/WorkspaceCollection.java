/*
 * Workspaces keyed case-insensitively, so lookups ignore the case of the workspace name.
 */
package eu.fenvatia.datagateway;

import java.util.TreeMap;

public class WorkspaceCollection extends TreeMap<String, Workspace>  {
	private static final long serialVersionUID = -7824505170352699611L;

	public WorkspaceCollection() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
