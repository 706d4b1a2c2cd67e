/*
 * Selects the appender LogbackHelper.createLoggerFor attaches: plain file, daily rolling file or
 * console.
 */
package eu.fenvatia.ftp4elo.log;

public enum AppenderType 
{
    File, RollingFile, Console
}
