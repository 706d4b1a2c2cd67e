package eu.fenvatia.ftp4elo.tasks;

import java.util.ArrayList;

/**
 * Liste von TaskItemTrigger-Objekten, welche die geplanten Ausführungszeiten definieren
 *
 */
public class TaskItemTriggerCollection extends ArrayList<TaskItemTrigger> {
	/**
	 * Plain ArrayList; insertion order is kept and duplicate triggers are allowed.
	 */
	private static final long serialVersionUID = 2058803776949903659L;
}
