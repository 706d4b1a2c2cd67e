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

    /**
     * Set up the action's own logger (without an import directory).
     */
    void initLogger();

    /**
     * Boolean parameter of the action, or the default if the parameter is not set.
     */
    boolean getBool(ImportAction importAction, String name, boolean bDefault);

    /**
     * Integer parameter of the action, or the default if the parameter is not set or not a number.
     */
    int getInteger(ImportAction importAction, String name, int iDefault);

    /**
     * String parameter of the action, or the default if the parameter is not set or empty.
     */
    String getString(ImportAction importAction, String name, String sDefault);
}
