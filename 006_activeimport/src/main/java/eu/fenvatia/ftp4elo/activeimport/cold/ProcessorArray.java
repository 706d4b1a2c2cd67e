/*
 * Builds one Processor per profile file in the configuration folder, pairing each profile with its
 * pattern file. runBackground builds the processors and starts each one's watch, and
 * stopBackground stops them.
 */
package eu.fenvatia.ftp4elo.activeimport.cold;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessorArray {

	protected String configPath = null;
	protected ArrayList<Processor> processors = new ArrayList<Processor>();
	protected Logger logger = LoggerFactory.getLogger(ProcessorArray.class);

	private void initArray()
	{
		File f = null;
		Processor processor = null;
		File[] files = (configPath != null) ? new File(configPath).listFiles() : null;
		if (files == null)
			files = new File[0];
		
		// One entry per file found in the configuration folder; none while configPath is unset.
		for (int i = 0; i < files.length; i++)
		{
			try
			{
				File patternFileName = new File(files[i].getName());
				Profile profile = Profile.fromFile(files[i]);
		
				if ((profile.getPatternFileName() != null) && (!profile.getPatternFileName().isEmpty()))
					patternFileName = new File(profile.getPatternFileName());
				else
					patternFileName = new File(patternFileName.getName().replace("profile", "pattern"));
		
				if (!patternFileName.isAbsolute())
					patternFileName = new File(files[i].getParent(), patternFileName.getName());
		
				if (!patternFileName.isFile())
				{
					logger.info("Missing pattern file " + patternFileName); 
					logger.info("Omitting setup for processor");
					continue;
				}
		
				f = patternFileName;
				PatternFile patternFile = PatternFile.fromFile(f);
		
				processor = new Processor(profile, patternFile);
				processors.add(processor);
			}
			catch (Exception ex)
			{
				logger.error("Error initializing processor by profile file: " + files[i].getName() + "\r\n", ex);
			}
		}

	}
	
	public void runSequential()
	{
		this.initArray();
	}
	
	public void runBackground()
	{
		this.initArray();

		for (Processor processor : processors)
		{
			processor.startWatch();
		}
	}

	public void stopBackground()
	{
		for (Processor processor : this.processors)
		{
			processor.stopWatch();
		}
	}
}
