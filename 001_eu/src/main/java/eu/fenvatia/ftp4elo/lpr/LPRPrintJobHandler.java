/*
 * Callbacks that a client connection drives for a job: start, data chunks, then finish.
 */
package eu.fenvatia.ftp4elo.lpr;

public interface LPRPrintJobHandler {
	public void handleStart(LPRPrintJob printJob) throws LPRException;
	public void handleData(LPRPrintJob printJob,byte[] buffer,int offset, int read) throws LPRException;
	public void handleFinish(LPRPrintJob printJob);
}
