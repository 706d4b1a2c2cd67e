/*
 * Holds a file name and a pipe-separated flag string such as runaction|runsubactions. supportsFlag
 * tests whether a given flag is one of its entries.
 */
package eu.fenvatia.ftp4elo.activeimport;

public class ImportFilter {
	public static final String FLAGS_NONE = "none";
	public static final String FLAGS_RUNACTION = "runaction";
	public static final String FLAGS_RUNSUBACTIONS = "runsubactions";
	
	private String m_fileName="";
	private String m_flags= FLAGS_NONE;
	
	public boolean supportsFlag(String flag)
	{
		boolean ret = false;
		
		// Each entry is compared with the argument whole and ignoring case, so RUNACTION matches
		// runaction but run does not. The argument must be non-null.
		String[] flags = m_flags.split("\\|");
		
		for (String flgs: flags)
		{
			if (flgs.compareToIgnoreCase(flag)==0) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	public String getFlags() {
		return m_flags;
	}
	
	public void setFlags(String value)
	{
		m_flags = value;
	}
	
	public String getFileName() {
		return m_fileName;
	}
	public void setFileName(String value)
	{
		m_fileName = value;
	}
	
}
