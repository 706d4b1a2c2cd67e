package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtils {
	
	/**
	 * Byte order marks checked by detectFileEncodingWithBOM.
	 */
	public static final byte[] UTF8_BOM = {(byte)0xef, (byte)0xbb, (byte)0xbf};
	public static final byte[] UTF16_BE = {(byte)0xfe, (byte)0xff};
	public static final byte[] UTF16_LE = {(byte)0xff, (byte)0xfe};
	public static final byte[] UTF32_BE = {(byte)0x00, (byte)0x00, (byte)0xfe, (byte)0xff};
	/**
	 * This pattern begins with the UTF-16 big-endian mark, which is tested first and always
	 * matches before it.
	 */
	public static final byte[] UTF32_LE = {(byte)0xfe, (byte)0xff, (byte)0x00, (byte)0x00};
	
	/**
	 * Returns null when there is no known mark or the file has fewer bytes than a mark.
	 */
	public static String detectFileEncodingWithBOM(File file) throws FileNotFoundException, IOException {
		String charsetName = null;
		InputStream is = null;

		try {
			is = new FileInputStream(file);
			byte[] dt = new byte[4];
			int readed = is.read(dt, 0, dt.length);
			
			// Order matters: the first matching mark wins, so UTF-16LE matches before UTF-32LE,
			// whose mark shares its first two bytes.
			final byte[][] MARKS = {UTF8_BOM,UTF16_BE,UTF16_LE,UTF32_BE,UTF32_LE};
			final String[] ENCODINGS = {"UTF-8","UTF-16BE","UTF-16LE","UTF-32BE","UTF-32LE"};
			
			for(int iMark=0;iMark<MARKS.length;iMark++) {
				if(readed>=MARKS[iMark].length) {
					boolean bMatch=true;
					for(int i=0;i<MARKS[iMark].length;i++) {
						if(MARKS[iMark][i]!=dt[i]) {
							bMatch=false;
							break;
						}
					}
					if(bMatch) {
						charsetName = ENCODINGS[iMark];
						break;
					}
				}
			}
	
		} finally {
			if(is!=null) {
				try {
					is.close();
				} finally {
					is = null;
				}
			}
		}
		
		return charsetName;
	}	
    
    public static String escapeFileName(String fileName) {
        // Replaces characters not allowed in file names, plus quote, braces, percent and comma,
        // with "_"; the "|" inside the class is matched as a literal character too.
        return fileName.replaceAll("[\\/|\\\\|\\*|\\:|\\||\"|'|\\<|\\>|\\{|\\}|\\?|\\%|,]", "_");
    }
    
    /**
     * Recursively searches for files of a specified type within a directory,
     * sorted by last modification time, newest first.
     * @param path The directory path to start searching in.
     * @param fileExtension The file extension to search for (e.g., ".txt").
     * @return A List<File> containing all found files.
     * @throws IOException If an I/O error occurs while walking the file tree.
     */
    public static List<File> findFiles(Path path, String fileExtension) throws IOException {
    	if (!Files.isDirectory(path)) {
    		throw new IllegalArgumentException("Path must be a directory!");
    	}
    	
    	List<File> result;
    	
    	try (Stream<Path> walk = Files.walk(path)) {
    		// Extension matching is case-sensitive; ".PDF" does not match ".pdf".
    		result = walk.filter(p -> !Files.isDirectory(p))
                    .map(p -> p.toFile())
                    .filter(f -> f.getName().endsWith(fileExtension))
                    .collect(Collectors.toList());
    	
    		// Sorted newest first by modification time; missing files give 0 and sort last.
    		Collections.sort(result, Comparator.comparingLong(File::lastModified).reversed());	
    	}
    	
    	return result;
    }    
}
