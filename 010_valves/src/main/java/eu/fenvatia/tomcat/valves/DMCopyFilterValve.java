/*
 * A Tomcat valve that, on a request whose cmd parameter is readdoc or readdoc1, copies the
 * requested document's file from a configured source tree into a destination tree, and otherwise
 * only logs the request. The config is loaded lazily from configFile on the first such request and
 * then kept. Messages go to a log file opened in startInternal and closed in stopInternal. Every
 * request, handled or not, is then passed to the next valve.
 */
package eu.fenvatia.tomcat.valves;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.xml.sax.SAXException;

public class DMCopyFilterValve extends ValveBase  {
	
	private static final Logger log = Logger.getLogger(DMCopyFilterValve.class.getName());

	private String configFile = null;
	private DMCopyFilterConfig config = null;
	
	private FileWriter logFile;
	
    @Override
    protected synchronized void startInternal() throws LifecycleException {
    	super.startInternal();
    	File temp;
    	// System.getenv returns null when tmp is unset, and File with a null parent resolves the
    	// name against the working directory; FileWriter truncates any log left by an earlier
    	// start.
    	temp = new File(System.getenv("tmp"), "DMCopyFilterLog.txt");
    	try {
    		// If this fails, logFile stays null, and the later logInfo and logError calls write
    		// nothing.
    		logFile = new FileWriter(temp);
    	} catch (IOException e) {};
    }
	
    @Override
    protected synchronized void stopInternal() throws LifecycleException {
        super.stopInternal();
        if (logFile!=null)
        	try {
        		logFile.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
    }	

	private class FileCompleteFilter implements FilenameFilter {
		private String baseName;
		
		public FileCompleteFilter(String baseName) {
			super();
			this.baseName = baseName;
		}

		@Override
		public boolean accept(File dir, String name) {
			return (name.toLowerCase().startsWith(baseName.toLowerCase()));
		}
		
	}

	
	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException {
		String cmd = request.getParameter("cmd");
		if (cmd != null && (cmd.compareTo("readdoc")==0 || 
				cmd.compareTo("readdoc1")==0)) {
			logInfo("Catched readdoc command");
			try {
				readConfig();
				doFilterReadDoc(request, response);
			} catch (Exception ex) {
				logError("Error while handling valve: " + ex.toString());
			}
		} else {
        	if (request.getMethod().equalsIgnoreCase("GET")) {
    			logInfo("Request-URL: " + request.getRequestURI());
    			logInfo("QueryString: " + request.getQueryString());
        	}
        	else
	        	if (request.getMethod().equalsIgnoreCase("POST")) {
	        		for (Map.Entry<String,String[]> entry : request.getParameterMap().entrySet()) {
	        			if (entry.getValue()==null)
	        				continue;
	        			if (entry.getValue().length<=0)
	        				continue;
	        			// POST parameters go to the java.util.logging logger, not to the log file,
	        			// and only the first value of each is logged.
	        			log.info("Param: " + entry.getKey() + " -> " + entry.getValue()[0]);
	        		}
	        	}
		}
        getNext().invoke(request, response);
	}
	
	private void logInfo(String msg) {
		if (logFile == null) return;
		try {
			logFile.append("INFO: " +msg+"\r\n");
			logFile.flush();
		} catch (IOException e) {
		}
	}
	
	private void logError(String msg) {
		if (logFile == null) return;
		try {
			logFile.append("ERROR: " +msg+"\r\n");
			logFile.flush();
		} catch (IOException e) {
		}
	}
	
	private void readConfig() throws ParserConfigurationException, SAXException, IOException {
		// The result is cached and never reset, so this instance does not see later edits to the
		// file, and a missing file caches an empty config; configFile must be set before the first
		// readdoc request.
		if (config==null)
			config = DMCopyFilterConfig.fromFile(new File(configFile));
	}
	
	private File completeFile(File file, String prefix) {
		File pd = file.getParentFile();
		File ret = null;
		
		if (pd.isDirectory()) {
			// Returns the first entry whose name starts with prefix plus the file's name, ignoring
			// case. listFiles order is unspecified, so with several matches the pick is arbitrary,
			// and a missing parent directory gives null.
			File[] files = pd.listFiles(new FileCompleteFilter(prefix+ file.getName()));
			if (files.length>0) ret = files[0];
		}
		return ret;
	}
	
	private void copyFile(File fileSrc, File fileDst) throws IOException, FileNotFoundException {
		FileInputStream in = null;
		FileOutputStream out = null;
		try
		{ 
			// The destination is opened first, so it already exists, truncated, when the source
			// cannot be opened; the caller deletes it on any exception.
			out = new FileOutputStream(fileDst);
			in = new FileInputStream(fileSrc);
			byte[] buf=new byte[65536];
			int len;
			
			while ((len=in.read(buf))>0) {
				out.write(buf, 0, len);
			}
		}
		finally
		{
			if (out!=null) out.close();
			if (in!=null) in.close();
		}
	}
	
	// builds "<dir prefix><hex dir offset>\<hex doc id>" relative to a document root
	private String calcDocPath(DMCopyFilterPath path, int docId) {
		
		// Take docId 16544 (0x40a0) with no prefix: dirSize 1024 gives offset 16*4 = 64, so
		// UPR00040 and 000040a0, while dirSize 4096 gives offset dirIndex 4 and prefix UP, so
		// UP000004. The hex offset is zero-padded to make the directory name eight characters. A
		// dirSize of zero throws ArithmeticException at the integer division.
		int dirIndex = (int)Math.floor((double)docId/path.getDirSize());
		String prefix = "UP";
		if (path.getDirSize() == 1024) prefix = "UPR";
		if (path.getDirPrefix()!=null && path.getDirPrefix().length()>0) prefix = path.getDirPrefix();
		logInfo("Using default dir prefix " +prefix);
		int offset = (docId/path.getDirSize())*4;
		if (path.getDirSize() == 4096) offset = dirIndex;
		String docName = String.format("%08x", docId);
		String dirName = prefix + String.format("%0"+Integer.toString(8-prefix.length())+"x", offset);
		return dirName + File.separator + docName;
	}
	
	public void doFilterReadDoc(Request request, Response response) throws IOException, ServletException {

		String mode = request.getParameter("mode");
		logInfo("Readdoc operation detected");
		
		String docId = request.getParameter("id");
		logInfo("DocId := "+docId);
		
		String prefix = "";
		boolean localFileExists = false;
		
		// The ft prefix joins the file-name lookup only when mode is ft, in any case, and
		// copyFTFiles is on; otherwise the plain document file is matched.
		if (mode!=null)
			if (mode.compareToIgnoreCase("ft")==0)
				if (config.isCopyFTFiles())
					prefix = "ft";
	
		// Without refreshFiles, an existing destination file under any path rule ends the request
		// with no copy; with it, this check is skipped and the copy loop compares modification
		// times instead.
		if (!config.isRefreshFiles()) {	
			for (int i=0;i<config.getPaths().size(); i++) {
				DMCopyFilterPath p = config.getPaths().get(i);
				String docPath = calcDocPath(p, Integer.parseInt(docId));
				File docFileDst = completeFile(new File(p.getDstDocPath(), docPath), prefix);
				if (docFileDst!=null)
					if (docFileDst.isFile()) {
						localFileExists = true;
						logInfo("Local file "+docFileDst.toString()+" does already exist");
						break;	
					}
			}
		}
		
		if (!localFileExists)
		for (int i=0;i<config.getPaths().size(); i++) {
			DMCopyFilterPath p = config.getPaths().get(i);
			String srcDocPath = p.getSrcDocPath();
			String docPath = calcDocPath(p, Integer.parseInt(docId));		
			File docFile = new File(srcDocPath, docPath);
			File docFileDstPath = docFile.getParentFile();
			File docFileSrc = null;
			docFileSrc = completeFile(docFile, prefix);
			
			// Rules whose source has no matching file are skipped; the first rule that has one is
			// the only one copied from, since the loop returns after it.
			if (docFileSrc == null)
				continue;
			if (!docFileSrc.isFile())
				continue;

			// The destination directory is the first segment of docPath, split on the separator
			// built by calcDocPath.
			docFileDstPath = new File(p.getDstDocPath(), docPath.substring(0, docPath.indexOf(File.separator)));
			File docFileDst = new File(docFileDstPath, docFileSrc.getName());
				
			if (!docFileDst.getParentFile().isDirectory()) {
				docFileDst.getParentFile().mkdirs();
			}
			
			boolean needsUpdate = false;
			
			if (!docFileDst.isFile() || (config.isRefreshFiles() && docFileDst.lastModified() != docFileSrc.lastModified())) {
				needsUpdate = true;
			}
			
			if (needsUpdate) {
				logInfo("DMCopyFilterValve Copy file " + docFileSrc + " --> " + docFileDst);
				try {
					copyFile(docFileSrc, docFileDst);
					// Copying the source's modification time lets the refreshFiles comparison
					// treat an unchanged file as up to date next time.
					docFileDst.setLastModified(docFileSrc.lastModified());
				} catch (Exception ex) {
					// Removes a partial or empty destination, so a later request copies it again
					// instead of finding it present.
					docFileDst.delete();
					logError("Error copying file " + docFileSrc.getName());
					logError(ex.toString());
				}
			} else {
				logInfo("No update needed");
			}
			
			return;
		}	
		

	}

	public String getConfigFile() {
		return configFile;
	}

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

}
