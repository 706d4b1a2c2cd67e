package eu.fenvatia.ftp4elo.activeimport;

import org.slf4j.Logger;

/**
 * Interface for objects that handle actions of ActiveImport jobs
 */
public interface Action {

    /**
     * Called during deinit process of the action
     */
    void destroy();

    /**
     * Execute the action code.
     *
     * @param dir The underlying import directory
     * @param importAction The underlying actionprops
     * @return false in case of errors, otherwise true
     */
    boolean execute(ImportDir dir, ImportAction importAction);

    /**
     * Set the logger for all actions to use.
     */
    void setLogger(Logger actionLogger);
}
