/* Stand-in for com.github.martincooper.datatable (java-datatable), which is not served by Maven Central and whose
   API differs from the calls of ExcelHelper; only the members ExcelHelper calls. */
package com.github.martincooper.datatable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Collects the columns of a DataTable; build() fails on a repeated column name. */
public class DataTableBuilder {
	private final List<String> names = new ArrayList<String>();

	/** The table name is not kept. */
	public static DataTableBuilder create(String tableName) {
		return new DataTableBuilder();
	}

	/** Adds a column; type and initial values are not kept (rows are added to the built table). */
	public DataTableBuilder withColumn(Class<?> type, String name, Object[] values) {
		names.add(name);
		return this;
	}

	public Optional<DataTable> build() {
		for (int i = 0; i < names.size(); i++) {
			if (names.indexOf(names.get(i)) != i)
				throw new IllegalArgumentException("Column name " + names.get(i) + " is used twice");
		}
		return Optional.of(new DataTable());
	}
}
