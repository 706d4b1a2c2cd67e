/*
 * Describes one backup rule: source directories, a destination directory, and the target they go
 * to. The target is identified only by its id string, not held as an object.
 */
package eu.fenvatia.ftp4elo.backup;

public class BackupTargetMapping
{
	private String sourceDirectories;
	private String backupTargetId;
	private String destinationDirectory;
	
	public String getSourceDirectories()
	{
		return sourceDirectories;
	}
	
	public void setSourceDirectories(String sourceDirectories)
	{
		this.sourceDirectories = sourceDirectories;
	}
	
	public String getBackupTargetId()
	{
		return backupTargetId;
	}

	public void setBackupTargetId(String backupTargetId)
	{
		this.backupTargetId = backupTargetId;
	}

	public String getDestinationDirectory()
	{
		return destinationDirectory;
	}

	public void setDestinationDirectory(String destinationDir)
	{
		this.destinationDirectory = destinationDir;
	}

}
