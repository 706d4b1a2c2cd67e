package eu.fenvatia.ftp4elo.tasks;

import java.util.ArrayList;

/**
 * Liste von TaskItems fuer die Verarbeitungs-Framework ftp4elo
 *
 */
public class TaskItemCollection extends ArrayList<TaskItem> {
	/**
	 * Plain ArrayList; insertion order and duplicates are kept.
	 */
	private static final long serialVersionUID = 7488519786667634401L;
}
