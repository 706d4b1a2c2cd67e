/*
 * List type for XPDFPage items; it adds nothing to ArrayList.
 */
package eu.fenvatia.ftp4elo.activeimport.filters;

import java.util.ArrayList;

public class XPDFPageCollection extends ArrayList<XPDFPage>
{
}
