/*
 * Rewrites drive-letter paths into Cygwin form while a process-wide flag is on. The flag is
 * treated as true until it is set.
 */
package eu.fenvatia.ftp4elo.activeimport.backup;

public class CygwinTools
{
	private static Boolean cygwinEnvironment = null;
	
	public static boolean isCygwinEnvironment()
	{
		Boolean ret = cygwinEnvironment;
		if (ret==null)
			ret = true;
		return ret;
	}
	
	public static void setCygwinEnvironment(boolean value)
	{
		cygwinEnvironment = value;
	}
	
	public static String cygwinEncodeDir(String v)
	{
		if (isCygwinEnvironment())
		{	
			// For example, C:\keys\id becomes /cygdrive/C/keys/id. In Cygwin mode, v needs at
			// least two characters or substring throws.
			if (":".equals(v.substring(1,2)))
			{
				String drv = v.substring(0,1);
				String dir = v.substring(2);
				v = "/cygdrive/" + drv.toUpperCase() + dir.replace("\\", "/");
			}
		}
		return v;
	}	
}
