/* Stand-in for com.github.martincooper.datatable (java-datatable), which is not served by Maven Central and whose
   API differs from the calls of ExcelHelper; only the members ExcelHelper calls. */
package com.github.martincooper.datatable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A named table with columns (their types are not checked); rows() is a plain mutable list of value arrays in column order. */
public class DataTable {
	private final String name;
	private final List<String> columnNames;
	private final List<Object[]> rows = new ArrayList<Object[]>();

	DataTable(String name, List<String> columnNames) {
		this.name = name;
		this.columnNames = Collections.unmodifiableList(new ArrayList<String>(columnNames));
	}

	public String getName() {
		return name;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public List<Object[]> rows() {
		return rows;
	}
}
