/*
 * Tests whether a file can be opened for writing and locked exclusively at this moment. Optionally
 * it rejects empty files and first tries to clear a read-only flag. The short overloads default to
 * accepting empty files and clearing the flag.
 */
package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileLockChecker {

	protected static Logger log = LoggerFactory.getLogger(FileLockChecker.class);

	/**
	 * Test for a file if it can be locked for exclusive access
	 * 
	 * @param file A file that should be checked
	 * @return TRUE if the file could be locked, FALSE otherwise
	 */
	public static boolean checkExclusiveAccess(java.io.File file) {
		return checkExclusiveAccess(file, false, true);
	}
	
	public static boolean checkExclusiveAccess(java.io.File file, boolean controlNullByte) {
		return checkExclusiveAccess(file, controlNullByte, true);
	}	
	
	public static boolean checkExclusiveAccess(java.io.File file, boolean controlNullByte, boolean controlFileWritable) {
		boolean bRet = false;

		RandomAccessFile raf = null;

		try {
			// A missing file also has length 0, so with controlNullByte it returns false here.
			if (controlNullByte && file.length() == 0)
				return bRet;
			
			try {
				if (controlFileWritable && !file.canWrite()) {
					file.setWritable(true);
				}
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error("Cannot set writeable access for file " + file.getName(), ex);
				}
			}

			// Mode "rw" creates the file if it does not exist.
			raf = new RandomAccessFile(file, "rw");
			// tryLock returns null while another process holds a lock. The lock is released at
			// once, so true only means the file was lockable at that moment.
			FileLock lock = raf.getChannel().tryLock(0L, Long.MAX_VALUE, false);
			if (lock == null)
				return bRet;
			lock.release();

			bRet = true;
		} catch (Exception ex) {
			if (log.isInfoEnabled())
				log.info("Exclusive access check error message: ", ex);
			// Any failure, such as a lock already held in this JVM or a file that cannot be
			// opened, yields false.
			bRet = false;
		} finally {
			try {
				if (raf != null)
					raf.close();
			} catch (IOException ex) {
			}
		}

		return bRet;
	}	
}
