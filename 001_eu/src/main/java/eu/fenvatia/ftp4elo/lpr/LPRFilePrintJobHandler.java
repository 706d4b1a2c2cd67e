package eu.fenvatia.ftp4elo.lpr;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Writes each job to a timestamped file in the output directory. Data goes to a ".tmp" file that
 * is renamed when the job finishes.
 */
public class LPRFilePrintJobHandler implements LPRPrintJobHandler {
	private File outputDir = null;
	
	/**
	 * The constructor
	 * @param outputDir The output directory
	 */
	public LPRFilePrintJobHandler(File outputDir) {
		// Set the output directory variable
		this.outputDir = outputDir;
		// Create the output directory if it does not exist
		this.outputDir.mkdirs();
	}

	public void handleStart(LPRPrintJob printJob) throws LPRException {
		// Create a temporary name
		String extension = ".bin";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date dat = new Date();
		
		if (printJob.isPostScript()) {
			extension = ".ps";
		}
				
		// Now create the filename
		String fileName = sdf.format(dat) + extension;
		File outputFile = new File(outputDir,fileName);
		File tmpFile = new File(outputDir,fileName + ".tmp");
		
		// Create the output stream
		FileOutputStream os = null;
		printJob.setOutputStream(os);
		
		// Try to create the output stream
		try {
			// Pick a name that is not used by another job in the same second
			int counter = 1;
			// createNewFile is atomic, so jobs in the same second get distinct names, e.g.
			// "<timestamp>_1.ps", then "<timestamp>_2.ps".
			while (outputFile.exists() || !tmpFile.createNewFile()) {
				fileName = sdf.format(dat) + "_" + counter++ + extension;
				outputFile = new File(outputDir,fileName);
				tmpFile = new File(outputDir,fileName + ".tmp");
			}
			os = new FileOutputStream(tmpFile);
			printJob.setOutputStream(os);

			// Add the real filename for the handleFinish
			printJob.getExtraData().put("TmpFile",tmpFile);
			// handleFinish reads both files back by these keys.
			printJob.getExtraData().put("OutputFile",outputFile);
		} catch(Exception ex) {
			throw new LPRException("Error opening file:",ex);
		}
	}

	public void handleData(LPRPrintJob printJob, byte[] buffer,
			int offset, int read) throws LPRException {
		try {
			printJob.getOutputStream().write(buffer,offset,read);
		} catch (Exception ex) {
			throw new LPRException("IOException",ex);
		}
	}

	public void handleFinish(LPRPrintJob printJob) {
		// The HashMap for the extra data
		HashMap<String, Object> extraData = printJob.getExtraData();
		
		// Close the output stream
		try {
			printJob.getOutputStream().close();
		} catch (Exception ex) {
			// Just catch this one
		}
		
		// Get the filename
		File outputFile = (File) extraData.get("OutputFile");
		File tmpFile = (File) extraData.get("TmpFile");
		boolean deleteFiles = printJob.isDeleteFiles();
	
		// Check if we have to delete the files
		if (deleteFiles && tmpFile.isFile()) {
			// Delete the temp file
			tmpFile.delete();
		} else {
			// Rename the tmp file to the output file
			tmpFile.renameTo(outputFile);
		}
	}
}
