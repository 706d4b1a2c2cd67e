/*
 * An ArrayList of BackupTargetMapping objects that adds no behavior.
 */
package eu.fenvatia.ftp4elo.backup;

import java.util.ArrayList;

public class BackupTargetMappingCollection extends ArrayList<BackupTargetMapping>
{
}
