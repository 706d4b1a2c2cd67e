/*
 * Declares a public class that has no fields, methods or constructors.
 */
package eu.fenvatia.ftp4elo.tasks;

public class TaskItemRunner {
}
