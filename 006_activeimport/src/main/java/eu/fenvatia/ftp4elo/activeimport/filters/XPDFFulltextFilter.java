/*
 * Back end that runs pdftoxml.exe on the PDF, writes its XML to a temporary file, and parses that
 * file into pages with XPDFXmlFile.fromFile. The temporary file is deleted even when the run or
 * the parsing fails. All later queries read the parsed pages, so close() has nothing to release.
 * getFulltext gives one info per rectangle, and an empty rectangle stands for the whole page.
 */
package eu.fenvatia.ftp4elo.activeimport.filters;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XPDFFulltextFilter extends FulltextFilter
{
	protected Logger 	log				= LoggerFactory.getLogger(XPDFFulltextFilter.class);
	private XPDFXmlFile	xmlFile;
	private String		pdfPassword	= null;
	private File		pdfFile		= null;

	public XPDFFulltextFilter(File pdfFile) throws Exception
	{
		this(pdfFile, null);
	}

	public XPDFFulltextFilter(File pdfFile, String password) throws Exception
	{
		this.pdfFile = pdfFile;
		this.pdfPassword = password;

		List<String> cmd = new ArrayList<String>();
		// The same temporary path is both the tool's output argument and the file parsed
		// afterwards.
		File tmpFile = File.createTempFile("pdfxml", "");

		cmd.add("pdftoxml.exe");

		if (pdfPassword != null && pdfPassword.length() > 0)
		{
			cmd.add("-upw");
			cmd.add(pdfPassword);
		}

		cmd.add(this.pdfFile.getPath());
		cmd.add(tmpFile.getPath());

		try
		{
			// Keep the password out of the log
			StringBuilder logCmd = new StringBuilder("pdftoxml.exe");
			if (pdfPassword != null && pdfPassword.length() > 0)
				logCmd.append(" -upw ****");
			logCmd.append(" \"" + this.pdfFile.getPath() + "\"");
			logCmd.append(" \"" + tmpFile.getPath() + "\"");

			log.info("Command line: " + logCmd);
			// The tool's output is echoed to stdout, and any nonzero exit code aborts
			// construction.
			int exitCode = runCommand(cmd);

			if (exitCode != 0)
				throw new Exception("Unexpected result code for pdftoxml.exe: " + exitCode);

			xmlFile = XPDFXmlFile.fromFile(tmpFile);
		}
		finally
		{
			if (tmpFile.isFile())
				tmpFile.delete();
		}
	}

	/**
	 * Merges stderr into stdout and drains that stream before waitFor, so the child cannot block
	 * on a full pipe.
	 */
	private static int runCommand(List<String> cmd) throws IOException, InterruptedException
	{
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectErrorStream(true);
		Process process = pb.start();
		InputStream in = process.getInputStream();
		try
		{
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				System.out.write(buffer, 0, read);
			System.out.flush();
		}
		finally
		{
			in.close();
		}
		return process.waitFor();
	}

	@Override
	public void close() throws IOException
	{
	}

	@Override
	public int getPageCount()
	{
		return xmlFile.getPages().size();
	}

	@Override
	public FulltextPage[] getFulltext(int startPage, int endPage) throws Exception
	{
		return getFulltext(startPage, endPage, null);
	}

	@Override
	public FulltextPage[] getFulltext(int startPage, int endPage, Rectangle2D[] rectangle) throws Exception
	{
		ArrayList<FulltextPage> ret = new ArrayList<FulltextPage>();

		// A single zero-size rectangle makes XPDFPage use every token on the page.
		if (rectangle == null || rectangle.length == 0)
			rectangle = new Rectangle2D[] { new Rectangle(0, 0, 0, 0) };

		// Page indexes are used unchanged as zero-based positions in the parsed page list, and -1
		// is not mapped here.
		for (int i = startPage; i <= endPage; i++)
		{
			XPDFPage page = xmlFile.getPages().get(i);
			FulltextPage ftPage = new FulltextPage();

			ftPage.setPageIndex(i);

			for (int i2 = 0; i2 < rectangle.length; i2++)
			{
				StringBuilder sb = page.getFulltext(rectangle[i2]);
				FulltextInfo ftInfo = new FulltextInfo();
				
				ftInfo.setIndex(i2);
				ftInfo.setData(sb);
				ftPage.getInfos().add(ftInfo);
			}
			
			ret.add(ftPage);
		}

		return ret.toArray(new FulltextPage[0]);
	}
}
