/*
 * Declares a public class with no fields or methods.
 */
package eu.fenvatia.ftp4elo.activeimport;

public class URLDownloader
{
}
