package eu.fenvatia.ftp4elo.activeimport;

/**
 * The worker that runs the actions of one import dir at its interval (see ImportDirThreadImpl).
 */
public interface ImportDirThread {

	/**
	 * @return TRUE while the actions of the import dir are running
	 */
	boolean isBusy();

	/**
	 * Runs the actions now instead of waiting for the end of the interval.
	 */
	void runNow();
}
