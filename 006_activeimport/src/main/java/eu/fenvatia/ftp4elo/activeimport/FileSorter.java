package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Sort helpers for file lists.
 */
public class FileSorter {

	/**
	 * Sorts the files in place by their last-modified time, oldest first; files with the same time
	 * are sorted by path. The times are read once before sorting, so files that change meanwhile
	 * cannot upset the sort.
	 */
	public static void sortByLastModified(File[] files) {
		if (files == null || files.length < 2) {
			return;
		}
		// The times are read once, so the comparator stays consistent even if a file is touched
		// during the sort.
		final HashMap<File, Long> times = new HashMap<File, Long>();
		for (File file : files) {
			// lastModified gives 0 for a missing file, so such files sort first.
			times.put(file, file.lastModified());
		}
		// Ties fall back to File's natural order, which compares the abstract paths.
		Arrays.sort(files, Comparator.comparingLong((File f) -> times.get(f)).thenComparing(Comparator.naturalOrder()));
	}
}
