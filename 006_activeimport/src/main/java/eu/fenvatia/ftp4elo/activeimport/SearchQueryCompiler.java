/*
 * Declares a public class whose only member is an empty no-argument constructor.
 */
package eu.fenvatia.ftp4elo.activeimport;

public class SearchQueryCompiler
{
    public SearchQueryCompiler()
    {
    }
}
