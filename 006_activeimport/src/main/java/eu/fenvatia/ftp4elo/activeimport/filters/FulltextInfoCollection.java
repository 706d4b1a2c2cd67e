/*
 * List type for the FulltextInfo entries of one page; it adds nothing to ArrayList.
 */
package eu.fenvatia.ftp4elo.activeimport.filters;

import java.util.ArrayList;

public class FulltextInfoCollection extends ArrayList<FulltextInfo>
{
}
