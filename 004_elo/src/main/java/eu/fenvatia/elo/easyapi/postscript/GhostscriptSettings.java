package eu.fenvatia.elo.easyapi.postscript;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Options of a Ghostscript run. refreshCommands() turns them into the gs argument lists that
 * {@link GhostscriptWrapper} completes with the output and input files; the constructor builds the
 * lists for the default options.
 */
public class GhostscriptSettings {

	/** The gs executable; a bare name is looked up in the PATH. */
	public static String GHOSTSCRIPT_PATH = "gs";

	/** Resolution of TIFF output in dpi. */
	private static final int TIF_RESOLUTION = 300;

	/** Cached PDF/A definition file per ICC profile directory, written once per JVM. */
	private static File pdfaDefFile = null;
	/**
	 * Set together with pdfaDefFile, so it is never null while pdfaDefFile is not.
	 */
	private static File pdfaIccProfile = null;
	/**
	 * Set on the first attempt, so a missing profile or a failing gs is not asked again on every
	 * refreshCommands.
	 */
	private static boolean pdfaDefTried = false;

	/**
	 * Replaced by setLog; GhostscriptWrapper logs through this logger as well.
	 */
	private Logger log = LoggerFactory.getLogger(GhostscriptSettings.class);

	/** Directory of the output files; null or empty writes them beside the source files. */
	private String outputDir = null;
	/** One output file per page (name_0001.pdf, name_0002.pdf ...) instead of one per source file. */
	private boolean createSingleFiles = false;
	/** Write PDF/A-2b with an sRGB output intent instead of plain PDF. */
	private boolean usePDFABMode = false;

	private List<String> pdfCommands = new ArrayList<String>();
	/** Files gs reads after the output file is set and before the input files (PDF/A definition). */
	private List<String> pdfPrologue = new ArrayList<String>();
	private List<String> tifCommands = new ArrayList<String>();

	public GhostscriptSettings() {
		refreshCommands();
	}

	/**
	 * Rebuilds the argument lists from the current options and GHOSTSCRIPT_PATH.
	 */
	public void refreshCommands() {
		// -dSAFER limits gs file access; -dBATCH, -dNOPAUSE and -dNOPROMPT keep gs from waiting
		// for input; -q drops the banner.
		List<String> base = new ArrayList<String>(Arrays.asList(GHOSTSCRIPT_PATH, "-dBATCH", "-dNOPAUSE", "-dNOPROMPT", "-dSAFER", "-q"));

		// Copies of base, so the PDF and TIFF lists never share entries.
		List<String> pdf = new ArrayList<String>(base);
		List<String> prologue = new ArrayList<String>();
		pdf.add("-sDEVICE=pdfwrite");
		if (usePDFABMode) {
			pdf.add("-dPDFA=2");
			pdf.add("-dPDFACompatibilityPolicy=1");
			pdf.add("-sColorConversionStrategy=RGB");
			// The first call may start a gs process to find the ICC profile directory.
			File def = getPdfaDefFile(log);
			if (def != null) {
				// -dSAFER would block the definition file from opening the ICC profile, so reading
				// that one file is allowed explicitly.
				pdf.add("--permit-file-read=" + pdfaIccProfile.getAbsolutePath());
				prologue.add(def.getAbsolutePath());
			} else if (log.isWarnEnabled()) {
				log.warn("No sRGB ICC profile of Ghostscript found: PDF/A output will have no output intent");
			}
		}

		List<String> tif = new ArrayList<String>(base);
		// 24 bit colour with LZW compression keeps colour and grey scans as they are.
		tif.add("-sDEVICE=tiff24nc");
		tif.add("-sCompression=lzw");
		tif.add("-r" + TIF_RESOLUTION);

		// All three lists are replaced only once complete, never changed in place.
		pdfCommands = pdf;
		pdfPrologue = prologue;
		tifCommands = tif;

		if (log.isDebugEnabled())
			log.debug("Ghostscript commands: PDF " + pdfCommands + " " + pdfPrologue + ", TIF " + tifCommands);
	}

	/**
	 * Writes the PostScript that adds the sRGB output intent PDF/A needs. The profile is the one
	 * Ghostscript ships in its ICCProfilesDir; null when it cannot be found. Tried once per JVM.
	 */
	private static synchronized File getPdfaDefFile(Logger log) {
		// Returns the earlier result, unless the written file has disappeared since; then the file
		// is written again.
		if (pdfaDefTried && (pdfaDefFile == null || pdfaDefFile.isFile()))
			return pdfaDefFile;
		pdfaDefTried = true;

		try {
			File icc = new File(queryIccProfilesDir(), "srgb.icc");
			if (!icc.isFile())
				return null;

			// Backslash and parentheses are special in PostScript strings. E.g. C:\gs\srgb.icc
			// becomes C:\\gs\\srgb.icc.
			String iccPath = icc.getAbsolutePath().replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
			String ps = "%!\n"
					+ "[/_objdef {icc_PDFA} /type /stream /OBJ pdfmark\n"
					+ "[{icc_PDFA} << /N 3 >> /PUT pdfmark\n"
					+ "[{icc_PDFA} (" + iccPath + ") (r) file /PUT pdfmark\n"
					+ "[/_objdef {OutputIntent_PDFA} /type /dict /OBJ pdfmark\n"
					+ "[{OutputIntent_PDFA} << /Type /OutputIntent /S /GTS_PDFA1 /DestOutputProfile {icc_PDFA}"
					+ " /OutputConditionIdentifier (sRGB) >> /PUT pdfmark\n"
					+ "[{Catalog} << /OutputIntents [ {OutputIntent_PDFA} ] >> /PUT pdfmark\n";

			// Removed when the JVM exits, because every later PDF/A run of this JVM reuses it.
			File def = File.createTempFile("PDFA_def", ".ps");
			def.deleteOnExit();
			Files.write(def.toPath(), ps.getBytes(StandardCharsets.ISO_8859_1));
			// The profile is stored before the file so that a non-null pdfaDefFile always comes
			// with its profile, which refreshCommands relies on.
			pdfaIccProfile = icc;
			pdfaDefFile = def;
			return def;
		} catch (Exception ex) {
			if (log.isWarnEnabled())
				log.warn("Cannot prepare PDF/A definition for Ghostscript: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * Asks gs for its ICC profile directory.
	 */
	private static String queryIccProfilesDir() throws Exception {
		// -dNODISPLAY needs no output device; the -c code prints the ICCProfilesDir user
		// parameter. Stderr is merged so one read drains both streams.
		Process p = new ProcessBuilder(GHOSTSCRIPT_PATH, "-q", "-dNODISPLAY", "-dBATCH", "-dNOPAUSE",
				"-c", "currentuserparams /ICCProfilesDir get print quit").redirectErrorStream(true).start();
		// Closed stdin keeps gs from waiting for input.
		p.getOutputStream().close();
		String out;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null)
				sb.append(line);
			out = sb.toString().trim();
		}
		// The output is read to its end before waiting, and the wait is limited to 60 seconds.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new Exception("Ghostscript did not answer");
		}
		return out;
	}

	/**
	 * Complete gs command line writing the inputs as PDF to outputFile (which may hold a %d page
	 * number format).
	 */
	public List<String> getPdfCommand(String outputFile, List<String> inputFiles) {
		// gs reads files in order after -sOutputFile: the PDF/A definition must come before the
		// inputs to affect the output. E.g. gs ... -sOutputFile=out.pdf PDFA_def.ps in.ps.
		List<String> ret = new ArrayList<String>(pdfCommands);
		ret.add("-sOutputFile=" + outputFile);
		ret.addAll(pdfPrologue);
		ret.addAll(inputFiles);
		return ret;
	}

	/**
	 * Complete gs command line writing the inputs as TIFF to outputFile.
	 */
	public List<String> getTifCommand(String outputFile, List<String> inputFiles) {
		// A copy, so tifCommands is never changed by a call.
		List<String> ret = new ArrayList<String>(tifCommands);
		ret.add("-sOutputFile=" + outputFile);
		ret.addAll(inputFiles);
		return ret;
	}

	public String getOutputDir() {
		return outputDir;
	}

	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}

	public boolean isCreateSingleFiles() {
		return createSingleFiles;
	}

	public void setCreateSingleFiles(boolean createSingleFiles) {
		this.createSingleFiles = createSingleFiles;
	}

	public boolean isUsePDFABMode() {
		return usePDFABMode;
	}

	public void setUsePDFABMode(boolean usePDFABMode) {
		this.usePDFABMode = usePDFABMode;
	}

	public Logger getLog() {
		return log;
	}

	public void setLog(Logger log) {
		if (log != null)
			this.log = log;
	}
}
