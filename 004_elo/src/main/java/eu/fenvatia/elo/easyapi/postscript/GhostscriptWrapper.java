package eu.fenvatia.elo.easyapi.postscript;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.slf4j.Logger;

/**
 * Runs the Ghostscript executable to convert files to PDF or TIFF and to merge pages into one PDF.
 * Failures are logged and reported by the return values; no method throws.
 */
public class GhostscriptWrapper {

	/**
	 * Read on every call, so a later refreshCommands or setLog on the settings affects later runs.
	 */
	private final GhostscriptSettings settings;

	public GhostscriptWrapper(GhostscriptSettings settings) {
		this.settings = settings;
	}

	public static GhostscriptWrapper newInstance() {
		return new GhostscriptWrapper(new GhostscriptSettings());
	}

	public static GhostscriptWrapper newInstance(GhostscriptSettings settings) {
		return new GhostscriptWrapper(settings);
	}

	private Logger log() {
		return settings.getLog();
	}

	/**
	 * Converts every file of dir matching one of the patterns (e.g. "*.ps|*.gs") to PDF.
	 * @return the number of files converted
	 */
	public int convertToPDF(File dir, boolean deleteSrc, String patterns) {
		return convertAll(dir, deleteSrc, patterns, true, ".pdf");
	}

	/**
	 * Converts every file of dir matching one of the patterns (e.g. "*.pdf") to TIFF; all pages
	 * of a file go into one multi-page TIFF unless single files are asked for.
	 * @return the number of files converted
	 */
	public int convertToTIF(File dir, boolean deleteSrc, String patterns) {
		return convertAll(dir, deleteSrc, patterns, false, ".tif");
	}

	/**
	 * Merges the pages (PDF or PostScript files, in the given order) into the target PDF, as PDF/A
	 * when the settings ask for it. An existing target is replaced.
	 * @return false when Ghostscript fails
	 */
	public boolean clipPages(File[] pages, File target) {
		if (pages == null || pages.length == 0) {
			if (log().isErrorEnabled())
				log().error("No pages to merge into " + target);
			return false;
		}

		File tmpDir = null;
		try {
			// Absolute first: a bare name such as "out.pdf" would otherwise have no parent
			// directory.
			File targetDir = target.getAbsoluteFile().getParentFile();
			if (!targetDir.isDirectory())
				targetDir.mkdirs();
			// The temporary folder lies in the target directory, so the final move stays on one
			// file system; its name starts with ".".
			tmpDir = Files.createTempDirectory(targetDir.toPath(), ".gs").toFile();
			File tmpFile = new File(tmpDir, "merged.pdf");

			List<String> inputs = new ArrayList<String>();
			for (File page : pages)
				inputs.add(page.getAbsolutePath());
			List<String> cmd = settings.getPdfCommand(tmpFile.getAbsolutePath(), inputs);

			// An empty output counts as failure even when gs ended with 0.
			if (!runGhostscript(cmd) || !tmpFile.isFile() || tmpFile.length() == 0)
				return false;

			// An existing target is replaced only after gs produced output, so a failed merge
			// leaves it untouched.
			Files.move(tmpFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			if (log().isInfoEnabled())
				log().info("Merged " + pages.length + " file(s) into " + target);
			return true;
		} catch (Exception ex) {
			if (log().isErrorEnabled())
				log().error("Error merging pages into " + target + ": ", ex);
			return false;
		} finally {
			// Removes the folder and any partial output after success and failure; a null folder
			// is ignored.
			FileUtils.deleteQuietly(tmpDir);
		}
	}

	/**
	 * Runs the conversion for each matching file. The output is written into a hidden temporary
	 * folder of the output directory first and moved into place when gs succeeded, so that no
	 * other reader of the directory sees a half written file. A source is deleted only after its
	 * conversion succeeded.
	 */
	private int convertAll(File dir, boolean deleteSrc, String patterns, boolean toPdf, String ext) {
		int ret = 0;
		File[] files = listMatching(dir, patterns);
		if (files.length == 0)
			return 0;

		File outDir = dir;
		if (settings.getOutputDir() != null && !settings.getOutputDir().isEmpty())
			outDir = new File(settings.getOutputDir());
		if (!outDir.isDirectory() && !outDir.mkdirs()) {
			if (log().isErrorEnabled())
				log().error("Cannot create output directory " + outDir);
			return 0;
		}

		for (File src : files) {
			File tmpDir = null;
			try {
				// One folder per source, so listFiles below sees only the pages of this
				// conversion.
				tmpDir = Files.createTempDirectory(outDir.toPath(), ".gs").toFile();
				// gs reads "%" in the output name as a format character.
				String base = baseName(src.getName()).replace("%", "%%");
				// E.g. scan.pdf with single files gives scan_0001.tif, scan_0002.tif ...: gs fills
				// %04d with the page number.
				String outName = settings.isCreateSingleFiles() ? base + "_%04d" + ext : base + ext;

				String outFile = new File(tmpDir, outName).getAbsolutePath();
				List<String> inputs = Arrays.asList(src.getAbsolutePath());
				List<String> cmd = toPdf ? settings.getPdfCommand(outFile, inputs) : settings.getTifCommand(outFile, inputs);

				if (log().isInfoEnabled())
					log().info("Converting " + src + " to " + ext.substring(1).toUpperCase());

				File[] outputs;
				// listFiles gives null when the folder cannot be read; that counts as failure too.
				if (!runGhostscript(cmd) || (outputs = tmpDir.listFiles()) == null || outputs.length == 0) {
					if (log().isErrorEnabled())
						log().error("Conversion of " + src + " failed");
					continue;
				}

				boolean srcReplaced = false;
				// Moved in name order; the zero padding keeps name order equal to page order up to
				// page 9999.
				Arrays.sort(outputs);
				for (File out : outputs) {
					File dest = new File(outDir, out.getName());
					// Converting a.pdf to a.pdf in the same folder overwrites the source, which
					// then must not be deleted.
					if (dest.getAbsoluteFile().equals(src.getAbsoluteFile()))
						srcReplaced = true;
					Files.move(out.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
					if (log().isDebugEnabled())
						log().debug("Written " + dest);
				}
				// Counted once the outputs are in place, whether or not the source can be deleted
				// later.
				ret++;

				if (deleteSrc && !srcReplaced && !src.delete() && log().isWarnEnabled())
					log().warn("Cannot delete source file " + src);
			} catch (Exception ex) {
				if (log().isErrorEnabled())
					log().error("Error converting " + src + ": ", ex);
			} finally {
				FileUtils.deleteQuietly(tmpDir);
			}
		}
		return ret;
	}

	/**
	 * Files of dir (not of its sub folders) matching one of the wildcard patterns separated by
	 * "|", ";" or ","; case is ignored. Sorted by name.
	 */
	static File[] listMatching(File dir, String patterns) {
		List<String> wildcards = new ArrayList<String>();
		// Null or blank patterns match every file.
		if (patterns == null || patterns.trim().isEmpty())
			patterns = "*";
		// E.g. "*.ps|*.gs;*.eps" gives three wildcards; empty pieces such as in "a||b" are
		// dropped.
		for (String p : patterns.split("[|;,]")) {
			p = p.trim();
			if (!p.isEmpty())
				wildcards.add(p);
		}

		List<File> ret = new ArrayList<File>();
		File[] all = dir.listFiles();
		if (all != null) {
			for (File f : all) {
				// Sub folders are skipped.
				if (!f.isFile())
					continue;
				for (String wildcard : wildcards) {
					if (FilenameUtils.wildcardMatch(f.getName(), wildcard, IOCase.INSENSITIVE)) {
						ret.add(f);
						break;
					}
				}
			}
		}
		File[] arr = ret.toArray(new File[0]);
		// Sorted so the files are converted in a fixed order.
		Arrays.sort(arr);
		return arr;
	}

	/**
	 * Runs gs and logs its output; true on exit code 0 unless gs reported an unreadable input.
	 */
	private boolean runGhostscript(List<String> cmd) throws IOException, InterruptedException {
		if (log().isDebugEnabled())
			log().debug("Running " + cmd);

		ProcessBuilder pb = new ProcessBuilder(cmd);
		// Merged so that reading one stream drains both and gs cannot block on a full pipe.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		// Closed stdin keeps gs from waiting for input.
		p.getOutputStream().close();

		StringBuilder output = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.defaultCharset()))) {
			String line;
			while ((line = r.readLine()) != null) {
				output.append(line).append('\n');
				if (log().isDebugEnabled())
					log().debug("gs: " + line);
			}
		}
		// Waits without time limit, after the output has been read to its end.
		int rc = p.waitFor();
		if (rc != 0) {
			if (log().isErrorEnabled())
				log().error("Ghostscript ended with exit code " + rc + ": " + output.toString().trim());
			return false;
		}
		// gs ends with 0 on a PDF it cannot read at all and writes an empty page instead.
		if (output.indexOf("No pages will be processed") >= 0) {
			if (log().isErrorEnabled())
				log().error("Ghostscript could not read its input: " + output.toString().trim());
			return false;
		}
		return true;
	}

	private static String baseName(String name) {
		int idx = name.lastIndexOf('.');
		// idx > 0 keeps names that start with a dot whole: ".ps" stays ".ps", "a.b.ps" gives
		// "a.b".
		return idx > 0 ? name.substring(0, idx) : name;
	}
}
