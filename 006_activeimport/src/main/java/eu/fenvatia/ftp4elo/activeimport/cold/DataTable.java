package eu.fenvatia.ftp4elo.activeimport.cold;

/**
 * Placeholder for the table type that Processor.processFileInternal declares as an unused local;
 * it has no members because nothing uses it.
 */
public class DataTable
{
}
