/*
 * List type for XPDFFragment items, holding a page's fragments or a text's tokens.
 */
package eu.fenvatia.ftp4elo.activeimport.filters;

import java.util.ArrayList;

public class XPDFFragmentCollection extends ArrayList<XPDFFragment>
{
}
