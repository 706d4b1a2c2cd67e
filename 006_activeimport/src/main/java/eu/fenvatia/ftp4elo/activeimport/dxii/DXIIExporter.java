/*
 * Writes each repository document as its own stack into an exchange directory. A stack is a
 * uniquely named sub folder holding the document as <guid>.pdf plus an XML stack description, and
 * a trigger file next to that folder. exportSingleSord drives a fixed order: createSubFolder,
 * createXmlFile, download and copy, the IMAGE entry, then closeStack, which appends attributes,
 * closes the XML and creates the trigger file. The counters, writers and current folder are
 * instance state shared by these steps, so overlapping exports on one exporter would mix them. The
 * config is read at each step, so a value changed between calls, such as the mandatory value,
 * applies to the next document.
 */
package eu.fenvatia.ftp4elo.activeimport.dxii;

import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DXIIExporter {
	
	/**
	 * Counters of the current stack. The IMAGE entry uses their values, and closeStack resets
	 * docCounter and imageCounter to 0. stackCounter keeps growing across stacks.
	 */
	private int docCounter = 0;
	private int imageCounter = 0;
	private int stackCounter = 0;
	private File triggerFile = null;
	private DXIIExporterConfig config;
	private BufferedWriter buffWriter = null;
	private FileWriter fileWriter = null;
	private String subFolderName = null;
	
	private File subFolderPath = null;
	private Date receiptDate = null;
	private boolean isStackOpen = false;
	
	private ELOIXWrapper ixWrapper;
	
	protected static Logger log = LoggerFactory.getLogger(DXIIExporter.class);
	
	public DXIIExporter(DXIIExporterConfig config, ELOIXWrapper ixWrapper) {
		this.config = config;
		this.ixWrapper = ixWrapper;
	}
	
	
	private void closeXmlFile() throws IOException {

		// The closing tag is written before flushing, which ends the STACK element opened in
		// createXmlFile.
		buffWriter.write("</STACK>");
		buffWriter.flush();
		if (fileWriter != null) {
			fileWriter.close();
		}
		if (buffWriter != null) {
			buffWriter.close();
		}
	}
	
	// creates the sub folder which will be used as SF_Import sub folder; the stack counter is appended if config.stackPerDocument is set
	private void createSubFolder() throws IOException {

		String docXtractorDir = config.getExchangeDir();
		
		String eloUserName = ixWrapper.getActiveUserName();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss"); 
		Date today = new Date();
		
		// Name parts are joined in a fixed order. For example, user admin, stack per document off,
		// mandatory "AB", suffix "-x" and archive "Arc" give SFB_admin_<yyyyMMdd_HHmmss>_ab-x_Arc.
		// The suffix gets no separator of its own.
		subFolderName = "SFB_" + eloUserName + "_" + sdf.format(today);
		
		if (config.isStackPerDocument()) {
				
			subFolderName = subFolderName + "_" + Integer.toString(stackCounter);
		}
		
		if (config.getMandatory() != null && config.getMandatory().length() > 0) {
			subFolderName = subFolderName + "_" +  config.getMandatory().toLowerCase();
		}
		
		if (config.getMandatorySuffix() != null && config.getMandatorySuffix().length() > 0 ) {
			subFolderName = subFolderName + config.getMandatorySuffix().toLowerCase(); 
		}
		
		if (config.isAppendArchiveName()) {
			subFolderName = subFolderName + "_" + ixWrapper.getArcName();
		}
		
		subFolderPath = new File(docXtractorDir, subFolderName);
		
		// The timestamp has a resolution of one second: a second stack of the same second gets a
		// number appended instead of failing the export.
		String baseName = subFolderName;
		// If the folder or its trigger file already exists, _1, _2 and so on are tried against the
		// unchanged base name, so a clash gives ..._Arc_1 and not ..._Arc_1_2.
		for (int n = 1; subFolderPath.exists() || new File(subFolderPath.getPath() + "." + config.getTriggerFileExt()).exists(); n++) {
			subFolderName = baseName + "_" + n;
			subFolderPath = new File(docXtractorDir, subFolderName);
		}
		
		if (!subFolderPath.mkdirs()) {
			throw new IOException("Cannot create exchange directory sub folder " + subFolderPath.toString());
		}
		
		// Counted only after the folder exists, so a failed mkdirs does not use up a number.
		stackCounter++;
	}
	
	
	// creates the XML file and writes its header. The remaining contents will be written later on.
	public void createXmlFile() throws IOException {
		
		File xmlFile = new File(subFolderPath, config.getXmlFileName());

		fileWriter = new FileWriter(xmlFile);
		buffWriter = new BufferedWriter(fileWriter);
		
		buffWriter.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?>");
		buffWriter.write("\r\n");
		buffWriter.write("<!DOCTYPE STACK SYSTEM \"" + config.getDocXtractorPath() + "\\System\\Config\\DTD\\sfx_import.dtd\">");
		buffWriter.write("\r\n");

		// StackID repeats the final folder name, including any collision number.
		buffWriter.write("<STACK Category=\"" + config.getCategory() + "\" LocationType=\"File\"" +
				" Priority=\"5\"" +
				" StackID=\"" + subFolderName + "\"" +
				" SubSystem=\"" + config.getSubSystem() +
				"\""
				);
		buffWriter.write(">");
		buffWriter.write("\r\n");
		
	}
	
	// creates the trigger file in the directory above -- but only if more than 0 documents were exported
	private void createTriggerFile() throws IOException {
		// The trigger file sits next to the folder and is created empty. With the default
		// extension its name is <folder path>.SF_IMPORT_START.
		if (docCounter > 0) {
			triggerFile = new File(subFolderPath.getPath() + "." + config.getTriggerFileExt());
			triggerFile.createNewFile();
		}
		else {
			// nothing to be imported, we simply remove the folder we created
			FileUtils.deleteDirectory(subFolderPath);
		}
	}
	
	// writes attributes to stack
	private void writeStackAttributes() throws IOException {

		HashMap<String, String> attributes = new HashMap<String, String>();
		
		if (config.getMandatory() != null && config.getMandatory().length() > 0) {
			String mand = config.getMandatory();
			
			if (config.getMandatorySuffix() != null && config.getMandatorySuffix().length() > 0) {
				mand += config.getMandatorySuffix().toLowerCase();
			}
			
			// The suffix is lowercased first, but the whole value is then uppercased: mandatory
			// "ab" with suffix "-x" gives AB-X.
			attributes.put("$RecipientNo", mand.toUpperCase());
		}

		if (receiptDate != null) {
			
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
			attributes.put("$DateOfReceipt", fmt.format(receiptDate));
		}
		
		if (attributes.size() > 0) {
			
			buffWriter.write("<ATTRIBUTES>");
			
			// HashMap keeps no fixed order, so $RecipientNo and $DateOfReceipt may be written in
			// either order.
			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				buffWriter.write("<KeyValuePair Key=\"" + entry.getKey() + "\" Value=\"" + entry.getValue() + "\""+"/>");
			}
			
			buffWriter.write("</ATTRIBUTES>");
		}
	}

	
	// exports one document from ELO
	public String exportSingleSord(String guid) throws Exception {
		
		// Checks the entry out by GUID without a lock, using the lean member set plus one extra
		// flag, then hands it to the Sord overload.
		return exportSingleSord(this.ixWrapper.getIx().ix().checkoutSord(guid, new SordZ(0x40000000000000L | SordC.mbLean.getBset()), LockC.NO));
	}
	
	// exports one document from ELO
	public String exportSingleSord(Sord sord) throws Exception {
		
		this.createSubFolder();

		this.createXmlFile();
		
		// The document is fetched into a local cache file and copied. The stack folder therefore
		// holds its own copy, named after the GUID with a .pdf extension.
		File cacheFile = this.ixWrapper.downloadDocument(sord.getGuid());
		
		File newFile = new File(subFolderPath, sord.getGuid() + ".pdf");
		
		FileUtils.copyFile(cacheFile, newFile);
		
		buffWriter.write("<IMAGE DocID=\"" + docCounter + "\" ImageID=\"" + imageCounter + "\" LocationID=\""+ newFile.getName()+"\"/>");
		buffWriter.write("\r\n");
		
		// Incremented before closeStack, which is what makes closeStack create the trigger file.
		docCounter++;
		closeStack();
		return subFolderName;
	}
	

	// closes the stack in SFX XML
	private void closeStack() throws IOException {
			// Attributes go after the IMAGE line and before the closing STACK tag.
			writeStackAttributes();
			
			closeXmlFile();
			
			if (docCounter > 0) {
				createTriggerFile();
			}
			
			imageCounter = 0;
			docCounter = 0;
			isStackOpen = false;
	}

}
