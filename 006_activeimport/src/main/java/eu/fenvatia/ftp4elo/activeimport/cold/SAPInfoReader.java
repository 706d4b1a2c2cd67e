package eu.fenvatia.ftp4elo.activeimport.cold;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads key=value pairs from the %SAPinfoStart ... %SAPinfoEnd block of a file into a map.
 */
public class SAPInfoReader
{
	private HashMap<String,String> infoData;
	
	
	public SAPInfoReader(File file) throws IOException
	{
		infoData = new HashMap<String, String>();
		FileInputStream fis = new FileInputStream(file);
		init(fis);
		fis.close();
	}
	
	public SAPInfoReader(String fileName) throws IOException
	{
		this(new File(fileName));
	}
	
	public HashMap getInfoData()
	{
		return infoData;
	}

	private void init(FileInputStream stm) throws IOException
	{
		StringBuilder sbuilder = new StringBuilder();
		long lastPos;

		long msecs = System.currentTimeMillis();
		byte []bybuffer = new byte[4096];
		
		
		// the info block is at the end of the file, so read it backwards
		stm.skip(stm.getChannel().size());
		lastPos = stm.getChannel().position();
		while (lastPos != 0)
		{
			// The chunk ends where the previous one began, so the first chunk of the file is not
			// read twice when it is shorter than the buffer.
			long chunkEnd = lastPos;
			
			// The first chunk of the file may be shorter than the buffer, so the position is
			// clamped to 0, which also ends the loop.
			if (lastPos - bybuffer.length < 0)
			{
				stm.getChannel().position(0);
			}
			else
			{
				stm.getChannel().position(lastPos - bybuffer.length);
			}
			
			lastPos = stm.getChannel().position();
			
			int read = stm.read(bybuffer, 0, (int)(chunkEnd - lastPos));

			int pos = -1;
			// Chunks are prepended, so the accumulated text keeps the order of the file.
			// Chunks are decoded with the default
			// charset.
			sbuilder.insert(0, new String(bybuffer,0,read));
			
			if ((pos = sbuilder.toString().indexOf("%SAPinfoStart")) >= 0)
			{
			    String[] lines;

			    int pos2;
			    String strin;
				strin = sbuilder.toString();
	            // Assumes the end marker follows the start marker in the accumulated text. If it
	            // is missing, pos2 is -1 and substring throws.
	            pos2 = strin.indexOf("%SAPinfoEnd",pos+1);
			    strin = strin.substring(pos,pos2 + "%SAPinfoEnd".length());
			    lines = strin.split("\n");

			    // Skips the first and last lines, which are the marker lines. For example,
			    // "%KEY=(value)" is stored as KEY -> "value".
			    for(int i=1; i<lines.length-1; i++)
			    {
			    	String keyName;
					String keyValue;
					lines[i] = lines[i].trim();
			    	// The line is split on the first "=" only, so the value may contain "=". Lines
			    	// without "=" are ignored.
			    	String [] parts = lines[i].split("=", 2);
			    	if (parts.length == 2)
			    	{
			    		keyName = parts[0];
			    		keyValue = parts[1];
			    		if (keyName.startsWith("%"))
			    		{
			    			keyName = keyName.substring(1);
			    		}
			    		
			    		if (keyValue.startsWith("(") && keyValue.endsWith(")"))
			    		{
			    			keyValue = keyValue.substring(1,keyValue.length()-1);                   
			    		}
			    		keyValue = keyValue.trim();
			    			
			    		infoData.put(keyName, keyValue);
			    	}
			    }
			    break;
			}

		}

		
		msecs = System.currentTimeMillis() - msecs;

	}
}
