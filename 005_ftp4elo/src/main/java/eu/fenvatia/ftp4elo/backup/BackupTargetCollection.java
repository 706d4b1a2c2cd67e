/*
 * Lists backup targets. getById returns the first target whose id equals the argument exactly,
 * case-sensitive, or null if none does.
 */
package eu.fenvatia.ftp4elo.backup;

import java.util.ArrayList;

public class BackupTargetCollection extends ArrayList<BackupTarget>
{
	
	public BackupTarget getById(String targetId)
	{
		BackupTarget ret = null;
		
		for (BackupTarget bt: this)
		{
			if (bt.getId().compareTo(targetId)==0)
			{
				ret = bt;
				break;
			}
		}
		
		return ret;
	}
}
