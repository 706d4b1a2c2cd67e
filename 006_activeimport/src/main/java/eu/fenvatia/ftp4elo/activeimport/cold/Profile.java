/*
 * Holds the settings of one import profile: spool directories, a filter, a zip file filter, a
 * pattern file name, an integer interval and a set of boolean switches. A profile is built by
 * deserializing XML through XMLSerializer, from a path, a File or a stream, or is filled through
 * its setters. setMasterDir derives the five spool directories from one root. mkdirs then creates
 * the output, error, archive and temp directories; it does not create the input directory.
 */
package eu.fenvatia.ftp4elo.activeimport.cold;

import eu.fenvatia.serialization.xml.XMLSerializer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class Profile
{

	/**
	 * Every string setting starts as an empty string rather than null, and mkdirs skips empty
	 * directory settings, so an unset directory is never created.
	 */
	protected String archiveDir = "";
	protected boolean clipPages = false;
	protected boolean convertToPDFA = false;
	protected String errorDir = "";
	protected boolean fullText = false;
	protected String filter = "";
	protected String inputDir = "";
	protected String outputDir = "";
	protected String tempDir = "";
	protected String patternFileName = "";
	/**
	 * Defaults to 60; writeMetaFile is the only boolean switch that starts as true.
	 */
	protected int interval = 60;
	protected boolean unclipPages = false;
	protected boolean writeCSVFile = false;
	protected boolean writeMetaFile = true;
	protected String zipFileFilter = "";

	/**
	 * The String overload only wraps the name in a File, so both path forms read the same XML.
	 */
	public static Profile fromFile(String fileName) throws Exception
	{
		return fromFile(new File(fileName));
	}
	
	public static Profile fromFile(File file) throws Exception
	{
		return (Profile)XMLSerializer.deserialize(file,Profile.class);
	}
	
	public static Profile fromStream(InputStream is) throws Exception
	{
		return (Profile)XMLSerializer.deserialize(is,Profile.class);
	}

	public String getArchiveDir()
	{
		return archiveDir;
	}

	public void setArchiveDir(String archiveDir)
	{
		this.archiveDir = archiveDir;
	}

	public String getErrorDir()
	{
		return errorDir;
	}

	public void setErrorDir(String errorDir)
	{
		this.errorDir = errorDir;
	}

	public boolean isFullText()
	{
		return fullText;
	}

	public void setFullText(boolean fullText)
	{
		this.fullText = fullText;
	}

	public String getFilter()
	{
		return filter;
	}

	public void setFilter(String filter)
	{
		this.filter = filter;
	}

	public String getInputDir()
	{
		return inputDir;
	}

	public void setInputDir(String inputDir)
	{
		this.inputDir = inputDir;
	}

	public String getOutputDir()
	{
		return outputDir;
	}

	public void setOutputDir(String outputDir)
	{
		this.outputDir = outputDir;
	}

	public String getPatternFileName()
	{
		return patternFileName;
	}

	public void setPatternFileName(String patternFileName)
	{
		this.patternFileName = patternFileName;
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public String getZipFileFilter()
	{
		return zipFileFilter;
	}

	public void setZipFileFilter(String zipFileFilter)
	{
		this.zipFileFilter = zipFileFilter;
	}
	
	

	public boolean isWriteCSVFile()
	{
		return writeCSVFile;
	}

	public void setWriteCSVFile(boolean writeCSVFile)
	{
		this.writeCSVFile = writeCSVFile;
	}

	public boolean isWriteMetaFile()
	{
		return writeMetaFile;
	}

	public void setWriteMetaFile(boolean writeMetaFile)
	{
		this.writeMetaFile = writeMetaFile;
	}
	
	

	/**
	 * Overwrites the input, output, error, archive and temp directories with fixed subfolders of
	 * masterDir; on a system using / as separator, masterDir /data gives /data/SpoolInput,
	 * /data/SpoolOutput, /data/SpoolError, /data/SpoolArchive and /data/SpoolTemp. No other
	 * setting changes.
	 */
	public void setMasterDir(String masterDir)
	{
		inputDir = new File(masterDir,"SpoolInput").getPath();
		outputDir= new File(masterDir,"SpoolOutput").getPath();
		errorDir= new File(masterDir,"SpoolError").getPath();
		archiveDir= new File(masterDir,"SpoolArchive").getPath();
		tempDir= new File(masterDir,"SpoolTemp").getPath();
	}

	/**
	 * Creates each missing directory together with its missing parents, skipping null or empty
	 * settings and directories that already exist. A path that exists as a plain file is not a
	 * directory, so mkdirs fails on it and it counts as a failure. Failures are collected so that
	 * every directory is attempted before a single exception is thrown.
	 */
	public void mkdirs() throws Exception
	{
	    ArrayList<String> failDirs = new ArrayList<String>(); 
		for (String dir:new String[]{outputDir, errorDir, archiveDir,tempDir})
		{
			if (dir == null || dir.length() == 0)
			{
				continue;
			}
			File fil = new File(dir);
			if (!fil.isDirectory())
			{
				if (!fil.mkdirs())
				{
					// Only the last path element is recorded, not the full path.
					failDirs.add(fil.getName());
				}
			}
		}
        if (failDirs.size()>0)
        {
            throw new Exception("Could not create the following dirs: ");
        }
	}

	public String getTempDir()
	{
		return tempDir;
	}

	public void setTempDir(String tempDir)
	{
		this.tempDir = tempDir;
	}

	public boolean isClipPages()
	{
		return this.clipPages;
	}

	public void setClipPages(boolean clipPages)
	{
		this.clipPages = clipPages;
	}

	public boolean isUnclipPages() {
		return unclipPages;
	}

	public void setUnclipPages(boolean unclipPages) {
		this.unclipPages = unclipPages;
	}

	public boolean isConvertToPDFA() 
	{
		return convertToPDFA;
	}

	public void setConvertToPDFA(boolean convertToPDFA) 
	{
		this.convertToPDFA = convertToPDFA;
	}
	

}
