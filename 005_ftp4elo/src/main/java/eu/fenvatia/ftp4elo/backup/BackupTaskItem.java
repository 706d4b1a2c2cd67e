/*
 * A TaskItem subtype whose constructor only calls the superclass constructor.
 */
package eu.fenvatia.ftp4elo.backup;

import eu.fenvatia.ftp4elo.tasks.TaskItem;

public class BackupTaskItem extends TaskItem {
	
	public BackupTaskItem()
	{
		super();
	}

}
