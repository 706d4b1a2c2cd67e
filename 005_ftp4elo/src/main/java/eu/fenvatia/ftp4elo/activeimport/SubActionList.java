/*
 * An ArrayList of ImportAction objects that adds no behavior.
 */
package eu.fenvatia.ftp4elo.activeimport;

import java.util.ArrayList;

public class SubActionList extends ArrayList<ImportAction> {
}
