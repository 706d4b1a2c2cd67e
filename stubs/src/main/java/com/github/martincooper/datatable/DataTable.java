/* Stand-in for com.github.martincooper.datatable (java-datatable), which is not served by Maven Central and whose
   API differs from the calls of ExcelHelper; only the members ExcelHelper calls. */
package com.github.martincooper.datatable;

import java.util.ArrayList;
import java.util.List;

/** A table built by DataTableBuilder; rows() is a plain mutable list of value arrays in column order. */
public class DataTable {
	private final List<Object[]> rows = new ArrayList<Object[]>();

	public List<Object[]> rows() {
		return rows;
	}
}
