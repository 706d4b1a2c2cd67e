package eu.fenvatia.ftp4elo.activeimport.cold;

import eu.fenvatia.serialization.xml.XMLSerializer;

import java.io.File;
import java.util.ArrayList;

/**
 * The document types of a COLD job, read from XML by XMLSerializer:
 * <pre>
 * &lt;PatternFile&gt;&lt;docTypes&gt;
 *   &lt;DocType&gt;&lt;name&gt;Invoice&lt;/name&gt;&lt;system&gt;...&lt;/system&gt;&lt;primaryKey&gt;&lt;String&gt;InvoiceNo&lt;/String&gt;&lt;/primaryKey&gt;
 *     &lt;fields&gt;&lt;RecognitionRectangle x="0" y="0" width="300" height="100"&gt;&lt;items&gt;
 *       &lt;RegexItem&gt;&lt;name&gt;Trigger&lt;/name&gt;&lt;regex&gt;(?&lt;Trigger&gt;INVOICE)&lt;/regex&gt;&lt;/RegexItem&gt; ...
 * </pre>
 * The document types are tried in file order; the first whose trigger matches the first page wins.
 */
public class PatternFile
{
	/**
	 * The list order is the order in which document types are tried, and the first trigger match
	 * wins. Reordering the list changes which type is picked.
	 */
	protected ArrayList<DocType> docTypes = new ArrayList<DocType>();

	public static PatternFile fromFile(File file) throws Exception
	{
		return (PatternFile)XMLSerializer.deserialize(file, PatternFile.class);
	}

	public ArrayList<DocType> getDocTypes()
	{
		return docTypes;
	}
}
