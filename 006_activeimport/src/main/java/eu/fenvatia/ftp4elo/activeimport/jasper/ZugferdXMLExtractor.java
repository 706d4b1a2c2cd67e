/*
 * Loads a PDF with PDFBox and collects its embedded files into a map from file name to bytes.
 * extractXmlDataFromPDF walks the embedded-files name tree, using either its own names or one
 * level of child nodes. It hands each name map to extractFiles, which picks a stream for each
 * entry through getEmbeddedFile.
 */
package eu.fenvatia.ftp4elo.activeimport.jasper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.COSObjectable;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

public class ZugferdXMLExtractor {

	public static HashMap<String, byte[]> extractXmlDataFromPDF(byte[] pdfData) throws IOException {
		HashMap<String, byte[]> ret = new HashMap<String, byte[]>();
		
		// Try-with-resources closes the PDF and the stream even when loading or reading fails, and
		// the IOException is passed on to the caller.
		try (
			ByteArrayInputStream bis = new ByteArrayInputStream(pdfData);
			PDDocument doc = PDDocument.load(bis);
		) {
			PDDocumentNameDictionary namesDictionary = new PDDocumentNameDictionary(doc.getDocumentCatalog());
			PDEmbeddedFilesNameTreeNode efTree = namesDictionary.getEmbeddedFiles();
			if (efTree != null) {
				Map<String,COSObjectable> names = efTree.getNames();
				// The root of the name tree holds either names or kids; only the kids' own names
				// are read, not any deeper levels.
				if (names == null) {
					List<PDNameTreeNode> kids = efTree.getKids();
					for (PDNameTreeNode node : kids) {
						names = node.getNames();
						extractFiles(names, ret);
	                }
				}
				else
	            {
	                extractFiles(names, ret);
	            }
			}
		}
		
		// Returns an empty map when the PDF has no embedded files.
		return ret;
	}
	
	static private void extractFiles( Map<String,COSObjectable> names, HashMap<String, byte[]> mapData ) throws IOException
    {
        for( Map.Entry<String,COSObjectable> entry : names.entrySet() )
        {
            // Entries that are not complex file specifications are skipped.
            if( entry.getValue() instanceof PDComplexFileSpecification )
            {
                PDComplexFileSpecification fileSpec = (PDComplexFileSpecification)entry.getValue();
                String filename = fileSpec.getFile();

                PDEmbeddedFile embeddedFile = getEmbeddedFile( fileSpec );
                if( mapData != null) {
                	// Keyed by the specification's file name, so a later attachment with the same
                	// name replaces an earlier one.
                	mapData.put(filename, embeddedFile.getByteArray());
                } else {
                	extractFile( filename, embeddedFile );
                }
            }
        }
    }

	static private byte[] extractFile( String filename, PDEmbeddedFile embeddedFile  ) throws IOException
	{
	   return embeddedFile.getByteArray();
	}

    /**
     * Tries the Unicode, DOS, Mac and Unix variants and then the generic one, returning the first
     * non-null; returns null when the specification is null or holds none of them.
     */
    static private PDEmbeddedFile getEmbeddedFile( PDComplexFileSpecification fileSpec )
    {
        // search for the first available alternative of the embedded file
        PDEmbeddedFile embeddedFile = null;
        if( fileSpec != null )
        {
            embeddedFile = fileSpec.getEmbeddedFileUnicode();
            if( embeddedFile == null )
            {
                embeddedFile = fileSpec.getEmbeddedFileDos();
            }
            if( embeddedFile == null )
            {
                embeddedFile = fileSpec.getEmbeddedFileMac();
            }
            if( embeddedFile == null )
            {
                embeddedFile = fileSpec.getEmbeddedFileUnix();
            }
            if( embeddedFile == null )
            {
                embeddedFile = fileSpec.getEmbeddedFile();
            }
        }
        return embeddedFile;
    }
	
}
